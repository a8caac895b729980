package com.renlenia.app.field

/** Сверяет заявленные размеры страниц с фактическими: число страниц должно совпадать,
 * а страницы с заданным масштабом должны сохранить размер. */
object FieldPdfImport {
    /**
     * Throws when the page count differs. A page listed in scaledPages must keep its exact
     * declared size, while the other pages may change. The actual sizes are returned.
     */
    fun reconcile(declared: List<FieldSize>, actual: List<FieldSize>, scaledPages: Set<Int>): List<FieldSize> {
        require(declared.size == actual.size) { "Число страниц не соответствует карточке" }
        declared.indices.forEach { index ->
            require(declared[index] == actual[index] || index !in scaledPages) {
                "Размер страницы с масштабом изменился: проверьте исходный PDF"
            }
        }
        return actual
    }
}
