/*
 * Builds and shares the plain-text report of a calculation and maps input validation issues to
 * message resources. calculationReport joins one line per part: the tool title, each field as its
 * label and shown value, the result rows, the method, the version, the sources and the
 * sources-checked note. sendReport hands that text to the system share chooser. formatNumber gives
 * the decimal-comma number format.
 */
package com.renlenia.app.toolkit

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import com.renlenia.app.R
import com.renlenia.app.calc.Issue
import com.renlenia.app.export.ExportIdentity
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** До шести знаков после запятой, десятичная запятая, без разделения разрядов: 1234.5 → "1234,5". */
fun formatNumber(value: Double): String =
    DecimalFormat("0.######", DecimalFormatSymbols(Locale("ru", "RU"))).apply { isGroupingUsed = false }.format(value)

/** Текст отчёта: название, вводы с подписями полей, результаты, метод, версия и источники. */
fun calculationReport(context: Context, tool: ToolDefinition, values: Map<String, String>, rows: List<Pair<String, String>>): String = buildList {
    add(context.getString(tool.title))
    tool.fields(values).forEach { field ->
        val value = values[field.key].orEmpty()
        // The kind checks come before the blank check: a Choice with no matching option prints its
        // raw value as is, and a Toggle prints yes only for exactly "true", so "false" or no value
        // both print no; other fields print not set when blank and trimmed text otherwise.
        val shown = when {
            field is ToolField.Choice -> field.options.firstOrNull { it.first == value }?.let { context.getString(it.second) } ?: value
            field is ToolField.Toggle -> context.getString(if (value == "true") R.string.tk_yes else R.string.tk_no)
            value.isBlank() -> context.getString(R.string.tk_not_set)
            else -> value.trim()
        }
        // The field label is a format resource filled from field.args.
        add(context.getString(field.label, *field.args.toTypedArray()) + ": " + shown)
    }
    rows.forEach { (label, value) -> add("$label: $value") }
    add(context.getString(tool.method))
    add(context.getString(R.string.tk_version) + ": " + tool.version)
    // Each source becomes one "name: address" line, with both parts read from string resources.
    tool.sources.forEach { (name, url) -> add(context.getString(name) + ": " + context.getString(url)) }
    add(context.getString(tool.sourcesChecked))
}.joinToString("\n")

/** Отправляет текст через системный выбор приложения; без получателя показывает ошибку. */
fun sendReport(context: Context, scope: CoroutineScope, snackbar: SnackbarHostState, text: String) {
    try {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, ExportIdentity.text(text))
        }
        // The chooser title comes from tk_share. Both caught errors show the same snackbar through
        // scope, because showSnackbar suspends and this function does not.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.tk_share)))
    } catch (_: ActivityNotFoundException) {
        scope.launch { snackbar.showSnackbar(context.getString(R.string.tk_share_error)) }
    } catch (_: SecurityException) {
        scope.launch { snackbar.showSnackbar(context.getString(R.string.tk_share_error)) }
    }
}

/** Текст ошибки проверки ввода. */
fun Issue.message(): Int = when (this) {
    // The when has no else branch, so adding an Issue value fails to compile until it gets a
    // message here.
    Issue.REQUIRED -> R.string.tk_required
    Issue.NUMBER -> R.string.tk_number
    Issue.POSITIVE -> R.string.tk_positive
    Issue.NON_NEGATIVE -> R.string.tk_nonnegative
    Issue.INTEGER -> R.string.tk_integer
    Issue.WALL -> R.string.tk_wall
    Issue.SURFACE -> R.string.tk_surface
    Issue.HOURS -> R.string.tk_hours
    Issue.RANGE -> R.string.tk_range
    Issue.WELD_DIAMETER -> R.string.weld_diameter_error
    Issue.WELD_WALL -> R.string.weld_wall_error
    Issue.WELD_SCOPE -> R.string.weld_scope_error
    Issue.METAL_RADIUS -> R.string.metal_radius_error
    Issue.METAL_ENDS -> R.string.metal_ends_error
    Issue.GEO_ANGLE -> R.string.geo_angle_error
    Issue.GEO_UNITS -> R.string.geo_units_error
    Issue.GEO_MITER -> R.string.geo_miter_error
    Issue.INCOME_DAYS -> R.string.income_days_error
    Issue.INCOME_MONTH -> R.string.income_month_error
}
