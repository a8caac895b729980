/*
 * Converts a workshop project (stock sheet, parts with outline points and assembly positions, and
 * an optional cut layout) to a JSON string and back. encode runs the engine's project check,
 * builds the JSON tree and rejects output over the size cap. decode reverses this: it bounds input
 * size and element counts while parsing, reruns the same check on the rebuilt project and, for
 * schema 2, cross-checks the layout against the flat parts before attaching it with copy. Limit
 * violations in both directions are reported through require, which throws
 * IllegalArgumentException rather than returning partial data.
 */
package com.renlenia.app.workshop

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Compact portable project codec. */
object WorkshopCodec {
    /**
     * Byte limit on the string's default-charset encoding, applied to encode's output and to
     * decode's input.
     */
    const val MAX_BYTES = 2_000_000

    @Throws(JSONException::class)
    fun encode(p: WorkshopProject): String {
        // The engine check runs before any JSON is built.
        WorkshopEngine.check(p)
        // Stock width and height go under keys "a" and "b", and the shape is stored as its
        // lowercase enum name; decode reads these same keys back.
        val json = JSONObject()
            .put("schema", 2)
            .put("id", p.id)
            .put("name", p.name)
            .put("stock", JSONObject()
                .put("a", p.stock.width)
                .put("b", p.stock.height)
                .put("kerf", p.stock.kerf)
                .put("margin", p.stock.margin))
            .put("parts", JSONArray().also { arr -> p.parts.forEach { d ->
                arr.put(JSONObject()
                    .put("id", d.id).put("name", d.name).put("shape", d.shape.name.lowercase(Locale.ROOT))
                    .put("a", d.a).put("b", d.b).put("c", d.c).put("t", d.t)
                    .put("length", d.length).put("qty", d.qty).put("rotate", d.rotate)
                    .put("points", JSONArray().also { pa -> d.points.forEach { q -> pa.put(JSONArray().put(q.x).put(q.y)) } })
                    .put("model", JSONArray().also { ma -> d.positions.forEach { q -> ma.put(JSONObject().put("x", q.x).put("y", q.y).put("z", q.z).put("rx", q.rx).put("ry", q.ry).put("rz", q.rz)) } })
                ) } })
        // With no plan the "layout" key is left out, and decode then returns a null layout.
        p.layout?.let { plan -> json.put("layout", JSONObject()
            .put("sheets", JSONArray().also { a -> plan.sheets.forEach { a.put(JSONObject().put("index", it.index).put("t", it.thickness)) } })
            .put("placements", JSONArray().also { a -> plan.placements.forEach { a.put(JSONObject().put("partId", it.partId).put("instance", it.instance).put("sheet", it.sheet).put("x", it.x).put("y", it.y).put("r", it.rotation)) } })
            .put("unplaced", JSONArray().also { a -> plan.unplaced.forEach { a.put(JSONArray().put(it.first).put(it.second)) } })) }
        return json.toString().also {
            // The size is checked only after the full string is built, so an oversized project is
            // serialized and then rejected.
            require(it.toByteArray().size <= MAX_BYTES) { "Проект слишком большой" }
        }
    }

    fun decode(text: String): WorkshopProject {
        // Raw input size is checked before parsing, so oversized text is rejected without building
        // a JSON tree.
        require(text.toByteArray().size <= MAX_BYTES) { "Проект больше 2 МБ" }
        var j = JSONObject(text)
        // Accepts either the bare project object or one wrapped under a "project" key.
        if (j.has("project")) j = j.getJSONObject("project")
        val schema = j.getInt("schema")
        // Schema 1 parses the same way, but its layout is ignored.
        require(schema in 1..2) { "Неподдерживаемая версия проекта" }
        val st = j.getJSONObject("stock"); val arr = j.getJSONArray("parts")
        require(arr.length() <= 100) { "Слишком много деталей" }
        val list = (0 until arr.length()).map { k ->
            val d = arr.getJSONObject(k)
            // Shape names are uppercased to match enum constants; an unknown name makes valueOf
            // throw.
            val shape = PartShape.valueOf(if (d.getString("shape") == "plate") "PLATE" else d.getString("shape").uppercase(Locale.ROOT))
            val pArr = d.optJSONArray("points") ?: JSONArray()
            val mArr = d.optJSONArray("model") ?: JSONArray()
            require(pArr.length() <= 60 && mArr.length() <= 200) { "Слишком много точек или экземпляров" }
            val qValue = d.getDouble("qty")
            // The quantity is read as a double and truncated, then compared back: 2.5 becomes 2
            // and is rejected, while 3.0 passes as 3.
            val qty = qValue.toInt()
            require(qValue == qty.toDouble()) { "Количество должно быть целым" }
            // A missing name falls back to the shape label; a, b, c and length default to 0 and
            // rotate to true, while t is required.
            WorkshopPart(d.getString("id"), d.optString("name", shape.label), shape,
                d.optDouble("a", 0.0), d.optDouble("b", 0.0), d.optDouble("c", 0.0),
                d.getDouble("t"), d.optDouble("length", 0.0), qty,
                d.optBoolean("rotate", true),
                points = (0 until pArr.length()).map { q -> pArr.getJSONArray(q).let { p -> WPoint(p.getDouble(0), p.getDouble(1)) } },
                positions = (0 until mArr.length()).map { q -> mArr.getJSONObject(q).let { m -> AssemblyPosition(m.optDouble("x", 0.0), m.optDouble("y", 0.0), m.optDouble("z", 0.0), m.optDouble("rx", 0.0), m.optDouble("ry", 0.0), m.optDouble("rz", 0.0)) } })
        }
        val project = WorkshopProject(j.getString("id"), j.optString("name", "Проект"),
            WorkshopStock(st.getDouble("a"), st.getDouble("b"), st.getDouble("kerf"), st.getDouble("margin")), list)
        require(project.id.length <= 100 && project.name.length <= 100) { "Слишком длинное название" }
        WorkshopEngine.check(project)
        val layout = if (schema == 2 && !j.isNull("layout") && j.has("layout")) {
            val lo = j.getJSONObject("layout")
            val sheetArr = lo.getJSONArray("sheets"); val placementArr = lo.getJSONArray("placements"); val unplacedArr = lo.getJSONArray("unplaced")
            require(sheetArr.length() <= 200 && placementArr.length() <= 200 && unplacedArr.length() <= 200) { "Слишком большая раскладка" }
            val plan = CutPlan(
                (0 until sheetArr.length()).map { i -> sheetArr.getJSONObject(i).let { CutSheet(it.getInt("index"), it.getDouble("t")) } },
                (0 until placementArr.length()).map { i -> placementArr.getJSONObject(i).let { CutPlacement(it.getString("partId"), it.getInt("instance"), it.getInt("sheet"), it.getDouble("x"), it.getDouble("y"), it.getInt("r")) } },
                (0 until unplacedArr.length()).map { i -> unplacedArr.getJSONArray(i).let { it.getString(0) to it.getInt(1) } })
            // Every instance of every flat part must appear exactly once, placed or unplaced
            val flat = project.parts.filter { it.shape.flat }
            // Expected instance pairs per flat part: qty 3 on part "x" gives ("x",0), ("x",1),
            // ("x",2).
            val expected = flat.flatMap { p -> (0 until p.qty).map { p.id to it } }
            val actual = plan.placements.map { it.partId to it.instance } + plan.unplaced
            // Checking size and set equality together rejects a duplicated pair: ("x",0) twice
            // instead of ("x",0), ("x",1) keeps the size but changes the set.
            require(actual.size == expected.size && actual.toSet() == expected.toSet()) { "Неполная раскладка" }
            require(plan.sheets.map { it.index }.distinct().size == plan.sheets.size) { "Неполная раскладка" }
            // Sheet indices must be exactly 0 to n-1; three sheets indexed 0, 2 and 3 fail.
            require(plan.sheets.map { it.index }.toSet() == plan.sheets.indices.toSet()) { "Некорректные листы в раскладке" }
            // Each sheet needs a finite positive thickness and at least one placement on it, so an
            // empty sheet is rejected.
            require(plan.sheets.all { it.thickness.isFinite() && it.thickness > 0 && plan.placements.any { p -> p.sheet == it.index } }) { "Некорректные листы в раскладке" }
            // Each placement is checked against the whole plan by the engine's validMove.
            require(plan.placements.all { WorkshopEngine.validMove(project, plan, it) }) { "В раскладке пересечение или детали вне листа" }
            plan
        } else null
        // The layout is attached through copy; it is null for schema 1 or when no layout was
        // stored.
        return project.copy(layout = layout)
    }
}
