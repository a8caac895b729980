package com.renlenia.app.tables

import android.util.Xml
import com.renlenia.app.field.FieldMedia
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

object TableData {
    private const val MAX_BYTES = 33_554_432

    fun read(input: InputStream, name: String): TableBook {
        val bytes = limited(input, MAX_BYTES)
        val zip = bytes.size >= 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()
        val ole = bytes.size >= 4 && bytes[0] == 0xD0.toByte() && bytes[1] == 0xCF.toByte()
        require(!ole && !(name.endsWith(".xls", true) && !zip)) {
            "Формат .xls не поддерживается. Сохраните файл как .xlsx или CSV"
        }
        return if (zip || name.endsWith(".xlsx", true)) xlsx(bytes)
        else TableBook(listOf(text(bytes, name.substringBeforeLast('.').ifBlank { "CSV" })))
    }

    /** Reads the whole stream, failing when it holds more than [max] bytes. */
    fun limited(input: InputStream, max: Int): ByteArray = FieldMedia.readBytes(input, max)

    private fun xlsx(bytes: ByteArray): TableBook {
        val parts = mutableMapOf<String, ByteArray>()
        var total = 0
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val part = limited(zip, MAX_BYTES - total)
                total += part.size
                parts[entry.name.removePrefix("/")] = part
            }
        }
        val workbook = requireNotNull(parts["xl/workbook.xml"]) { "Файл не похож на книгу Excel .xlsx" }
        val targets = mutableMapOf<String, String>()
        parts["xl/_rels/workbook.xml.rels"]?.let { rels ->
            parse(rels) { p -> if (p.name == "Relationship") targets[p.attr("Id")] = p.attr("Target") }
        }
        val strings = mutableListOf<String>()
        parts["xl/sharedStrings.xml"]?.let { shared ->
            var text: StringBuilder? = null
            var phonetic = false
            parse(shared, { p -> if (p.name == "si") strings += text.toString(); if (p.name == "rPh") phonetic = false }) { p ->
                when (p.name) {
                    "si" -> text = StringBuilder()
                    "rPh" -> phonetic = true
                    "t" -> if (!phonetic) text?.append(p.nextText())
                }
            }
        }
        val sheets = mutableListOf<Pair<String, String>>()
        parse(workbook) { p -> if (p.name == "sheet") sheets += p.attr("name") to p.attr("id") }
        require(sheets.isNotEmpty()) { "В книге нет листов" }
        return TableBook(sheets.map { (name, id) ->
            val target = targets[id].orEmpty()
            val path = if (target.startsWith("/")) target.removePrefix("/") else "xl/$target"
            sheet(name, requireNotNull(parts[path]) { "Лист «$name» не найден в файле" }, strings)
        })
    }

    private fun sheet(name: String, bytes: ByteArray, strings: List<String>): TableSheet {
        val rows = mutableListOf<TableRow>()
        val formulas = mutableSetOf<Pair<Int, Int>>()
        var cells = mutableListOf<String>()
        var number = 0
        var column = 0
        var type = ""
        var value = ""
        var formula = false
        parse(bytes, { p ->
            when (p.name) {
                "row" -> rows += TableRow(number, cells)
                "c" -> {
                    val text = when (type) {
                        "s" -> value.toIntOrNull()?.let { strings.getOrNull(it) }.orEmpty()
                        "n", "" -> value.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: value
                        else -> value
                    }
                    while (cells.size < column) cells += ""
                    cells += text
                    if (formula) formulas += number to column
                }
            }
        }) { p ->
            when (p.name) {
                "row" -> {
                    number = p.attr("r").toIntOrNull() ?: (number + 1)
                    cells = mutableListOf()
                }
                "c" -> {
                    val ref = p.attr("r").takeWhile(Char::isLetter)
                    column = if (ref.isEmpty()) cells.size else ref.fold(0) { n, c -> n * 26 + (c.uppercaseChar() - 'A' + 1) } - 1
                    type = p.attr("t")
                    value = ""
                    formula = false
                }
                "f" -> formula = true
                "v" -> value = p.nextText()
                "t" -> if (type == "inlineStr") value += p.nextText()
            }
        }
        return TableSheet(name, rows, formulas)
    }

    private fun text(bytes: ByteArray, name: String): TableSheet {
        val content = decode(bytes).removePrefix("\uFEFF")
        val lines = content.lineSequence().filter(String::isNotBlank).take(20).toList()
        // The separator is the candidate found most often in the first lines, outside quotes.
        val separator = listOf(';', '\t', ',', '|').maxBy { s -> lines.sumOf { line -> split(line, s).size - 1 } }
            .takeIf { s -> lines.any { split(it, s).size > 1 } }
        val rows = mutableListOf<TableRow>()
        var cells = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < content.length) {
            val ch = content[i]
            when {
                quoted && ch == '"' && content.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                ch == '"' && (quoted || cell.isEmpty()) -> quoted = !quoted
                quoted -> cell.append(ch)
                ch == separator -> { cells += cell.toString(); cell.clear() }
                ch == '\r' || ch == '\n' -> {
                    if (ch == '\r' && content.getOrNull(i + 1) == '\n') i++
                    cells += cell.toString(); cell.clear()
                    rows += TableRow(rows.size + 1, cells)
                    cells = mutableListOf()
                }
                else -> cell.append(ch)
            }
            i++
        }
        if (cell.isNotEmpty() || cells.isNotEmpty()) rows += TableRow(rows.size + 1, cells + cell.toString())
        return TableSheet(name, rows)
    }

    private fun split(line: String, separator: Char): List<String> {
        var quoted = false
        val parts = mutableListOf(StringBuilder())
        line.forEach { ch ->
            if (ch == '"') quoted = !quoted
            if (ch == separator && !quoted) parts += StringBuilder() else parts.last().append(ch)
        }
        return parts.map { it.toString() }
    }

    // UTF-8 and UTF-16 with a byte order mark, strict UTF-8, otherwise Windows-1251.
    private fun decode(bytes: ByteArray): String {
        val head = bytes.take(3).map { it.toInt() and 0xFF }
        if (head.size >= 2 && head[0] == 0xFF && head[1] == 0xFE) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        if (head.size >= 2 && head[0] == 0xFE && head[1] == 0xFF) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        return try {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
        } catch (error: CharacterCodingException) {
            String(bytes, Charset.forName("windows-1251"))
        }
    }

    private fun parse(bytes: ByteArray, end: (XmlPullParser) -> Unit = {}, start: (XmlPullParser) -> Unit) {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(ByteArrayInputStream(bytes), null)
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> start(parser)
                XmlPullParser.END_TAG -> end(parser)
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    private fun XmlPullParser.attr(name: String): String =
        (0 until attributeCount).firstOrNull { getAttributeName(it) == name }?.let { getAttributeValue(it) }.orEmpty()
}
