/*
 * Turns a spreadsheet bill of materials into BomRow entries in three steps. First, columns guesses
 * which header cells hold each field and source reads the data rows below. Next, suggestions and
 * draft match each row to catalog items and prefill a row. Finally, confirmed runs validate on
 * every included staged row. normalize is shared by header matching, unit parsing and name
 * matching, so its rules shape all three steps.
 */
package com.renlenia.app.bom

import com.renlenia.app.tables.SimpleXlsx
import com.renlenia.app.tables.TableRow
import com.renlenia.app.tables.TableSheet

object MaterialImport{
 /**
  * Example: "Труба 57×3,5" becomes "труба 57x3.5". Both the multiplication sign and Cyrillic "х"
  * become Latin x, and decimal commas become dots.
  */
 fun normalize(s:String)=s.lowercase().replace('ё','е').replace('×','x').replace('х','x').replace(',', '.').replace(Regex("\\s+")," ").trim()
 /**
  * Cells are normalized, then leading and trailing ':' and '*' are trimmed, so "Количество*:"
  * still matches. Returns -1 when nothing matches.
  */
 private fun columns(row:TableRow,vararg names:String):Int=row.cells.indexOfFirst{normalize(it).trim(':','*') in names}
 /**
  * Header aliases are written after normalize, so "длина, м" is matched as "длина. м". Name falls
  * back to column 0. Quantity falls back to column 1, or 0 for a one-cell header, which source
  * then rejects as the same column. catalogId gets no fallback and stays -1.
  */
 fun columns(header:TableRow)=MaterialColumns(
  columns(header,"наименование","название","материал","наименование и размер","материал и размер","позиция","name").takeIf{it>=0}?:0,
  columns(header,"количество","кол-во","кол.","количество материала","объем","объем работ","quantity").takeIf{it>=0}?:minOf(1,header.cells.lastIndex),
  columns(header,"ед.","ед. изм.","ед.изм.","единица","единица измерения","единицы","unit").takeIf{it>=0}?:-1,
  columns(header,"код каталога"),
  columns(header,"длина. м","длина. м/шт","длина одной штуки. м","длина заготовки. м").takeIf{it>=0}?:-1,
  columns(header,"ширина. м","ширина заготовки. м").takeIf{it>=0}?:-1)
 /**
  * Spaces are removed and trailing dots trimmed first, so "пог. м." matches "пог.м". Unknown text
  * gives null.
  */
 fun unit(s:String)=when(normalize(s).replace(" ","").trimEnd('.')){
  "m","м","пм","м.п","п.м","пог.м"->AmountUnit.M;"t","т","тн","ton","тонн","тонны"->AmountUnit.T
  "kg","кг"->AmountUnit.KG;"m2","м2","м²","кв.м"->AmountUnit.M2;"m3","м3","м³","куб.м"->AmountUnit.M3
  "pc","шт","pcs","штук","штуки"->AmountUnit.PC;else->null}
 /**
  * Only rows after the header that have a non-blank cell are kept, and each keeps its sheet row
  * number for messages.
  */
 fun source(sheet:TableSheet,header:Int,columns:MaterialColumns):List<MaterialSourceRow>{
  require(header in sheet.rows.indices){"Выберите строку заголовков"}
  require(columns.name>=0&&columns.quantity>=0&&columns.name!=columns.quantity){"Наименование и количество должны быть в разных столбцах"}
  val used=listOf(columns.name,columns.quantity,columns.unit,columns.catalogId,columns.length,columns.width).filter{it>=0}
  require(used.distinct().size==used.size){"Один столбец выбран для разных полей"}
  val rows=sheet.rows.drop(header+1).filter{it.cells.any(String::isNotBlank)}.map{row->
   // first mapped column of this row that holds a formula instead of a value
   val formula=listOf(columns.name,columns.quantity,columns.unit,columns.catalogId,columns.length,columns.width).firstOrNull{column->column>=0&&sheet.formula(row.number,column)}
   MaterialSourceRow(row.number,row.cell(columns.name),row.cell(columns.quantity),row.cell(columns.unit),row.cell(columns.catalogId),
    row.cell(columns.length),row.cell(columns.width),formula?.let{"Строка ${row.number}: формула в ${SimpleXlsx.column(it)}. Замените её значением в Excel или введите количество вручную."})}
  require(rows.isNotEmpty()){"После заголовков нет данных"}
  // The limit is checked after blank rows are dropped, so only rows with data count.
  require(rows.size<=1000){"Не более 1000 позиций за импорт"}
  return rows }
 fun suggestions(source:MaterialSourceRow,catalog:List<MaterialItem>):List<MaterialItem>{
  // A catalog id that exists wins outright. An unknown id falls through to name matching.
  if(source.catalogId.isNotBlank()) catalog.firstOrNull{it.id==source.catalogId}?.let{return listOf(it)}
  val name=normalize(source.name)
  return catalog.filter{normalize(it.title)==name}.ifEmpty{
   // For "труба 57x3.5" this finds "57x3.5", so the search text is "труба 57x3.5". A name with no
   // digits yields no suggestions.
   val code=Regex("""\d+(?:\.\d+)?(?: ?x ?\d+(?:\.\d+)?)*""").find(name)?.value?.replace(" ","")?:return emptyList()
   val kind=when{name.contains("труб")->"труба";name.contains("лист")->"лист";name.contains("угол")->"уголок";name.contains("швел")->"швеллер";else->""}
   CatalogFile.search(catalog,"$kind $code") }.take(5)
 }
 fun draft(source:MaterialSourceRow,item:MaterialItem):BomRow?{
  if(source.issue!=null||source.name.isBlank()) return null
  // A row with a formula issue, a blank name, an unparseable quantity or an unknown unit gets no
  // draft.
  val quantity=runCatching{BomCsv.number(source.quantity)}.getOrNull()?:return null
  val unit=unit(source.unit)?:return null
  // Blank or unparseable length and width become null instead of rejecting the draft.
  fun number(value:String?)=value?.ifBlank{null}?.let{runCatching{BomCsv.number(it)}.getOrNull()}
  return BomRow(item.id,quantity,unit,number(source.length),number(source.width),label=source.name)
 }
 fun validate(source:MaterialSourceRow,row:BomRow,item:MaterialItem):BomRow{
  require(row.catalogId==item.id){"Материал не совпадает с выбранным"}
  require(row.quantity.isFinite()&&row.quantity>0){"Количество: должно быть больше нуля"}
  // Without an explicit basis, the item's first basis decides whether a length is required.
  require(!BomUiModel.needsLength(item,row.unit,row.basis?:item.bases.firstOrNull())||row.length!=null){"Длина одной заготовки, м: заполните поле"}
  require(!BomUiModel.needsWidth(item,row.unit,row.basis?:item.bases.firstOrNull())||row.width!=null){"Ширина одной заготовки, м: заполните поле"}
  require(!item.volumeBased||row.densitySnapshot!=null){"Выберите плотность и источник"}
  require(BomEngine.calculate(item,row).kg!=null){"Масса не определена: уточните размеры / плотность / базу расчёта"}
  require(source.name.length<=180){"Наименование: не более 180 символов"}
  // The label falls back to the catalog title when the source name is blank.
  return row.copy(label=source.name.ifBlank{item.title}) }
 fun confirmed(rows:List<MaterialStagedRow>,catalog:Map<String,MaterialItem>,existingCount:Int):List<BomRow>{
  val selected=rows.filter(MaterialStagedRow::included)
  require(selected.isNotEmpty()){"Выберите строки для добавления"}
  // The limit counts rows already in the list plus the newly selected ones.
  require(existingCount+selected.size<=1000){"В ведомости не более 1000 строк"}
  // An included row with nothing resolved fails with its source line number.
  return selected.map{row->validate(row.source,requireNotNull(row.resolved){"Строка ${row.source.line}: выберите материал и подтвердите количество"},requireNotNull(catalog[row.resolved.catalogId]){"Материал отсутствует в справочнике"})}
 }
}
