/*
 * Renders the density inputs for one material item in a Compose form. A picker offers density
 * sources. Depending on the chosen source, the form then shows either free-entry fields or a
 * read-only description of a reference value, followed by a help section. The caller owns all
 * state: choice, value, max, the upper-bound flag and source come in as parameters, and every edit
 * goes back out through its callback. Choices travel as code strings such as "PASSPORT", while the
 * picker shows the labels, which are mapped back to codes through the options list.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.renlenia.app.design.Disclosure
import com.renlenia.app.design.Picker
import com.renlenia.app.design.numericKeyboard

@Composable
fun DensityControls(
    item: MaterialItem,
    choice: String,
    onChoice: (String) -> Unit,
    value: String,
    onValue: (String) -> Unit,
    max: String,
    onMax: (String) -> Unit,
    upper: Boolean,
    onUpper: (Boolean) -> Unit,
    source: String,
    onSource: (String) -> Unit,
) {
    val catalog = DensityReference.catalog(item)
    // Holds code-to-label pairs in display order. "NONE", "PASSPORT" and "ASSUMPTION" are always
    // present. "CATALOG" appears only when catalog(item) is non-null, "STEEL_REFERENCE" only when
    // densityConfirmation is set, and "CONCRETE_CLASS" only for one specific item id.
    val options = buildList {
        add("NONE" to "Выберите плотность")
        catalog?.let { add("CATALOG" to "Из карточки: ${it.band.show()} кг/м³") }
        if (item.densityConfirmation) add("STEEL_REFERENCE" to "Сталь для расчёта: 7850 кг/м³")
        add("PASSPORT" to "Из документа на материал")
        if (item.id == "renlenia-concrete-hardened-density-v1") {
            add("CONCRETE_CLASS" to "Оценка по классу тяжёлого бетона")
        }
        add("ASSUMPTION" to "Моё допущение")
    }
    Picker(
        label = "Плотность",
        value = options.firstOrNull { it.first == choice }?.second ?: options.first().second,
        options = options.map { it.second },
        onValue = { selected -> onChoice(options.first { it.second == selected }.first) },
    )
    // Only these two sources take a typed value. Every other choice gets its density from a
    // reference.
    if (choice in listOf("PASSPORT", "ASSUMPTION")) {
        // When upper is set, the single value is labelled as a ceiling ("not more than") rather
        // than an exact density.
        NumberField(
            value = value,
            label = if (upper) "Плотность не более, кг/м³" else "Плотность, кг/м³",
            testId = "material_density_value",
            onValue = onValue,
        )
        OutlinedTextField(
            value = source,
            onValueChange = { onSource(it.take(1500)) },
            label = {
                Text(
                    if (choice == "ASSUMPTION") {
                        "Основание допущения"
                    } else {
                        "Документ / поставщик"
                    },
                )
            },
            maxLines = 3,
            modifier = Modifier.fillMaxWidth().testTag("material_density_source"),
        )
        Disclosure("Диапазон плотности") {
            CheckRow(
                checked = upper,
                label = "Известна только верхняя граница",
                testId = "material_density_upper",
                onChecked = onUpper,
            )
            // Hiding the max field does not clear the max value. The caller still holds whatever
            // was typed before upper was checked.
            if (!upper) {
                NumberField(
                    value = max,
                    label = "Верхнее значение, кг/м³",
                    close = true, testId = "material_density_max",
                    onValue = onMax,
                )
            }
        }
    } else {
        // "NONE" and any unrecognised code fall to null, so nothing is shown beneath the picker.
        val snapshot = when (choice) {
            "CATALOG" -> DensityReference.catalog(item)
            "STEEL_REFERENCE" -> DensityReference.steel
            "CONCRETE_CLASS" -> DensityReference.concreteClass
            else -> null
        }
        snapshot?.let { Text(it.description, style = MaterialTheme.typography.bodySmall) }
    }
    // The help text comes from the first matching branch. An item that has both
    // densityConfirmation and a non-null density therefore gets the steel text, not the catalog
    // text.
    Disclosure("Откуда взять плотность") {
        Text(
            when {
                item.id == "renlenia-concrete-mix-density-v1" ->
                    "Ищите среднюю плотность именно этой смеси в документах поставки или протоколе испытания. " +
                        "Если в паспорте её нет, запросите у поставщика. Класс В25/В30 не задаёт плотность. " +
                        "Значение затвердевшего бетона не подставляется за плотность свежей смеси."
                item.id == "renlenia-concrete-hardened-density-v1" ->
                    "Это оценка затвердевшего тяжёлого бетона по внешним границам класса, а не плотность партии или бетонной смеси. " +
                        "Нормативная нижняя граница 2000 кг/м³ не включена; показанный расчётный интервал консервативно включает обе внешние границы. " +
                        "Марка прочности не определяет точную плотность. Для точного пересчёта выберите значение из документа. " +
                        "Арматура отдельно не добавляется."
                item.densityConfirmation ->
                    "7850 кг/м³ — выбранное справочное значение для теоретического расчёта стали. " +
                        "Если у материала другая плотность, введите её с источником. " +
                        "Опубликованные массы труб, крепежа и готовых изделий этим значением не заменяются."
                item.density != null ->
                    "Плотность и её границы взяты из карточки выбранного изделия. " +
                        "Новый документ можно указать отдельно; исходное значение в справочнике не изменяется."
                else -> item.note
            },
        )
        Text(
            "Выбранная плотность и источник сохраняются вместе с позицией и попадают в PDF, Excel и CSV.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Number input; close = true ends the form with Done instead of moving on with Next. */
@Composable
fun NumberField(value: String, label: String, close: Boolean = false, testId: String, onValue: (String) -> Unit) {
    // Typed text is passed to onValue unchanged, with no filtering. The Decimal keyboard type only
    // selects the soft keyboard layout.
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = if (close) ImeAction.Done else ImeAction.Next),
        modifier = Modifier.fillMaxWidth().numericKeyboard().testTag(testId),
    )
}

@Composable
fun CheckRow(checked: Boolean, onChecked: (Boolean) -> Unit, label: String, testId: String) {
    // The whole row is the toggle target, with the checkbox role for accessibility. The 48 dp
    // minimum height gives a full-size touch target.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(checked, role = Role.Checkbox, onValueChange = onChecked).testTag(testId),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange makes the checkbox display-only, so a tap is handled once by the
        // row's toggleable and never toggles twice.
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, Modifier.padding(start = 8.dp))
    }
}
