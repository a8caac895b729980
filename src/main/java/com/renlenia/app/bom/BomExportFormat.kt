/*
 * Pairs each export format with the file extension and MIME type used when naming and sharing the
 * file.
 */
package com.renlenia.app.bom

enum class BomExportFormat(
    val extension: String,
    val mime: String
) {
    PDF("pdf", "application/pdf"),
    XLSX(
        "xlsx",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    )
}
