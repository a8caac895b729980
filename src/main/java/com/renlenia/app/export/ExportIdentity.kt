/*
 * Builds names and files for exported documents and marks exported text with a signature line.
 * fileName turns a kind and an optional title into a filesystem-friendly name ending in a
 * timestamp, using part to clean each piece. newFile creates that name inside a folder and adds a
 * counter when the name is taken. text appends MADE_WITH to a report unless it is already there.
 */
package com.renlenia.app.export

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ExportIdentity {
    const val MADE_WITH = "Сделано в Меролад"
    const val CSV_SIGNATURE = "# $MADE_WITH"
    const val CARD_README = ""

    private fun part(raw: String): String {
        // Any run of characters other than letters, digits, dot, underscore or hyphen counts as a
        // separator, so "Site plan: A/B" first becomes "Site plan A B" and then "Site_plan_A_B".
        val space = Regex("[^\\p{L}\\p{N}._-]+")
        val safe = space.replace(
            space.replace(raw, " ").trim(),
            "_"
        ).trim('.', '_')
        val out = StringBuilder()
        var used = 0
        var index = 0
        // keeps whole code points while the UTF-8 size stays within 96 bytes
        while (index < safe.length) {
            val symbol = Character.codePointAt(safe, index)
            val piece = String(Character.toChars(symbol))
            val size = piece.toByteArray(Charsets.UTF_8).size
            if (used + size > 96) break
            out.append(piece)
            used += size
            index += Character.charCount(symbol)
        }
        // Trimming again covers a cut that ended on a separator, and an empty result falls back to
        // a fixed name.
        return out.toString().trimEnd('.', '_').ifBlank { "Документ" }
    }

    fun fileName(
        kind: String,
        title: String = "",
        extension: String,
        created: Long = System.currentTimeMillis()
    ): String {
        require(Regex("[a-z0-9]{1,8}").matches(extension)) { "Недопустимый формат файла" }
        val k = part(kind)
        // When the title begins with the kind, it is shortened: kind "Report" with title "Report
        // Beam 3" gives "Report_Beam_3_" followed by the time.
        val same = title.trim().startsWith(kind.trim()+" ", true)
        val subject = if (same) title.trim().drop(kind.trim().length).trim() else title.trim()
        val name = if (subject.isEmpty() || subject.equals(kind.trim(), true)) "" else "_"+part(subject)
        // The timestamp only goes down to seconds, so two exports in the same second get equal
        // names, and newFile resolves that clash.
        val time = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(Date(created))
        return "${k}${name}_${time}.${extension}"
    }

    fun newFile(
        folder: File,
        kind: String,
        title: String = "",
        extension: String,
        created: Long = System.currentTimeMillis()
    ): File {
        // mkdirs returns false for a folder that already exists, hence the isDirectory fallback.
        check(folder.mkdirs() || folder.isDirectory) { "Не удалось создать папку выгрузки" }
        val name = fileName(kind, title, extension, created)
        val base = name.removeSuffix(".$extension")
        repeat(10000) { i ->
            val next = if (i == 0) name else "${base}_${i + 1}.$extension"
            val file = File(folder, next)
            // createNewFile succeeds only when nothing exists at the path, so earlier exports are
            // never overwritten; the loop tries the name, then base_2 through base_10000.
            if (file.createNewFile()) return file
        }
        throw IllegalStateException("Не удалось создать новый файл выгрузки")
    }

    fun text(report: String): String =
        if (report.lineSequence().any { it.trim() == MADE_WITH })
            report else report.trimEnd()+"\n\n$MADE_WITH"
}
