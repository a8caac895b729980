/*
 * Turns pipe calculation data into display text. pipeNumber formats every decimal with Russian
 * locale symbols, the enum extensions map modes and issues to string resource ids, and pipeReport
 * reads the form's input and a finished result and joins one labelled line per value with
 * newlines.
 */
package com.renlenia.app.pipe

import android.content.Context
import com.renlenia.app.R
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs

/**
 * Nonzero values below one millionth in magnitude switch to scientific notation so they do not
 * round to 0: 0.0000005 gives 5,000000e-07, while 0.0 takes the decimal branch and prints 0.
 */
fun pipeNumber(value: Double): String = if (value != 0.0 && abs(value) < 1.0E-6) {
    String.format(Locale("ru", "RU"), "%.6e", value)
} else {
    // Keeps up to six fraction digits and drops trailing zeros, with grouping off, so 12500.5
    // prints as 12500,5 without separators.
    DecimalFormat("0.######", DecimalFormatSymbols(Locale("ru", "RU"))).apply { isGroupingUsed = false }.format(value)
}

/**
 * Returns a string resource id, not text; callers resolve it through a Context.
 */
fun PipeMode.label(): Int = when (this) {
    PipeMode.LENGTH -> R.string.renlenia_pipe_mode_m
    PipeMode.KILOGRAMS -> R.string.renlenia_pipe_mode_kg
    PipeMode.TONNES -> R.string.renlenia_pipe_mode_t
    PipeMode.PIECES -> R.string.renlenia_pipe_mode_pieces
}

fun PipeMode.quantityLabel(): Int = when (this) {
    PipeMode.LENGTH -> R.string.renlenia_pipe_length_label
    PipeMode.KILOGRAMS -> R.string.renlenia_pipe_mass_kg_label
    PipeMode.TONNES -> R.string.renlenia_pipe_mass_t_label
    PipeMode.PIECES -> R.string.renlenia_pipe_pieces_label
}

/**
 * The when is exhaustive, so adding a PipeIssue value stops compilation until it gets a message
 * here.
 */
fun PipeIssue.message(): Int = when (this) {
    PipeIssue.REQUIRED -> R.string.renlenia_pipe_error_required
    PipeIssue.INVALID_NUMBER -> R.string.renlenia_pipe_error_number
    PipeIssue.POSITIVE -> R.string.renlenia_pipe_error_positive
    PipeIssue.NON_NEGATIVE -> R.string.renlenia_pipe_error_nonnegative
    PipeIssue.WALL_TOO_THICK -> R.string.renlenia_pipe_error_wall
    PipeIssue.COUNT_RANGE -> R.string.renlenia_pipe_error_count
    PipeIssue.TOO_MANY_ENDS -> R.string.renlenia_pipe_error_ends
    PipeIssue.NUMERIC_RANGE -> R.string.renlenia_pipe_error_range
}

/**
 * Entered values come from form.input() and computed ones from result, so both must describe the
 * same calculation; the add order is the report's line order.
 */
fun pipeReport(context: Context, form: PipeForm, result: PipeResult): String {
    val input = form.input()
    return buildList {
        add(context.text(R.string.renlenia_pipe_report_title))
        add(context.line(R.string.renlenia_pipe_diameter, input.outerDiameterMm))
        add(context.line(R.string.renlenia_pipe_wall, input.wallMm))
        add(context.line(R.string.renlenia_pipe_density, input.densityKgM3))
        // A blank density source falls back to the localized user-value label.
        add(context.text(R.string.renlenia_pipe_density_source) + ": " + input.densitySource.ifBlank { context.text(R.string.renlenia_pipe_user_value) })
        // The caption follows the form's mode, so it matches the unit the quantity was entered in.
        add(context.text(form.mode.quantityLabel()) + ": " + pipeNumber(input.quantity))
        add(context.line(R.string.renlenia_pipe_piece_length, input.pieceLengthM))
        add(context.line(R.string.renlenia_pipe_length_label, result.lengthM))
        add(context.line(R.string.renlenia_pipe_mass_kg_label, result.massKg))
        // Tonnes are derived here from kilograms, so 2500 kg prints as 2,5.
        add(context.line(R.string.renlenia_pipe_mass_t_label, result.massKg / 1_000.0))
        add(context.line(R.string.renlenia_pipe_per_meter, result.massPerMeterKg))
        add(context.line(R.string.renlenia_pipe_outer_area, result.outerAreaM2))
        add(context.line(R.string.renlenia_pipe_inner_area, result.innerAreaM2))
        add(context.text(R.string.renlenia_pipe_outer) + ": " + context.text(if (input.includeOuter) R.string.renlenia_pipe_yes else R.string.renlenia_pipe_no))
        add(context.text(R.string.renlenia_pipe_inner) + ": " + context.text(if (input.includeInner) R.string.renlenia_pipe_yes else R.string.renlenia_pipe_no))
        // Open ends and the piece counts below are concatenated directly rather than formatted by
        // pipeNumber.
        add(context.text(R.string.renlenia_pipe_ends) + ": " + input.openEnds)
        add(context.line(R.string.renlenia_pipe_ends_area, result.endsAreaM2))
        add(context.line(R.string.renlenia_pipe_selected_area, result.selectedAreaM2))
        add(context.text(R.string.renlenia_pipe_whole) + ": " + result.wholePieces)
        add(context.line(R.string.renlenia_pipe_remainder, result.remainderLengthM))
        add(context.line(R.string.renlenia_pipe_remainder_mass, result.remainderMassKg))
        add(context.text(R.string.renlenia_pipe_buy) + ": " + result.purchasePieces)
        add(context.line(R.string.renlenia_pipe_extra, result.purchaseExtraLengthM))
        add(context.text(R.string.renlenia_pipe_model_notice))
        // The formula version is a fixed literal, not read from the result.
        add(context.text(R.string.renlenia_pipe_formula_version) + ": pipe-1.0")
        add(context.text(R.string.renlenia_pipe_source_openstax_url))
        add(context.text(R.string.renlenia_pipe_source_nist_url))
    }.joinToString("\n")
}

/**
 * Every numeric report line shares this shape: localized caption, colon, then the value formatted
 * by pipeNumber.
 */
private fun Context.line(id: Int, value: Double): String = "${text(id)}: ${pipeNumber(value)}"

private fun Context.text(id: Int): String = getString(id)
