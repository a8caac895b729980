/*
 * Shared Compose building blocks that give the app's screens one look, plus a mapping from tool
 * keys to icons. LocalToolBack carries the return action down the tree, and ToolHeading reads it
 * to decide whether to show a back arrow and how much side padding to use. Headings and tab bars
 * cap their width at 720 dp, and several rows and tabs keep a 48 dp minimum height for touch. Only
 * Picker and Disclosure keep state of their own.
 */
package com.renlenia.app.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.renlenia.app.R

/**
 * Back arrow drawn from the app's own drawable and labelled with the shared back string;
 * ToolHeading uses the Material ArrowBack icon instead.
 */
@Composable
fun RenleniaBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier,
    ) {
        Icon(
            painterResource(R.drawable.renlenia_arrow_back),
            contentDescription = stringResource(R.string.ui_back),
        )
    }
}

/**
 * Действие возврата из инструмента на домашний экран меню. null — кнопка в заголовке не показывается,
 * а горизонтальный отступ заголовка становится шире.
 */
val LocalToolBack = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * Several keys share one icon, for example workshop reuses the geometry drawable and timesheet
 * reuses the bom one; any unmatched key falls back to the reference icon.
 */
fun toolIcon(key: String): Int = when (key) {
    "units" -> R.drawable.renlenia_tool_units
    "geometry" -> R.drawable.renlenia_tool_geometry
    "pipe" -> R.drawable.renlenia_tool_pipe
    "welding" -> R.drawable.renlenia_tool_welding
    "coating" -> R.drawable.renlenia_tool_coating
    "metal", "material_import" -> R.drawable.renlenia_tool_metal
    "concrete" -> R.drawable.renlenia_tool_concrete
    "workshop" -> R.drawable.renlenia_tool_geometry
    "bom", "bom_library", "timesheet" -> R.drawable.renlenia_tool_bom
    "cards" -> R.drawable.renlenia_tool_measure
    "income" -> R.drawable.renlenia_tool_income
    "productivity" -> R.drawable.renlenia_tool_productivity
    else -> R.drawable.renlenia_tool_reference
}

/** Фирменный знак приложения без подписи. */
@Composable
fun BrandMark(modifier: Modifier = Modifier) {
    // A null content description marks the mark as decorative, so screen readers skip it.
    Icon(
        painter = painterResource(R.drawable.renlenia_brand_mark),
        contentDescription = null,
        // Без tint, чтобы рисунок сохранял собственные цвета.
        tint = Color.Unspecified,
        modifier = modifier
    )
}

/** Заголовок инструмента; при заданном LocalToolBack слева показывается кнопка возврата. */
@Composable
fun ToolHeading(title: String, tool: String) {
    val back = LocalToolBack.current
    // The 720 dp cap matches BrandTabBar so heading and tabs line up on wide screens, and the 48
    // dp minimum keeps the row height steady whether or not the button is shown.
    Row(
        modifier = Modifier
            .widthIn(max = 720.dp)
            .fillMaxWidth()
            .padding(horizontal = if (back == null) 20.dp else 8.dp, vertical = 4.dp)
            .heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (back != null) {
            // The tool_home tag lets UI tests find and press the return button.
            IconButton(onClick = back, modifier = Modifier.testTag("tool_home")) {
                Icon(
                    androidx.compose.material.icons.Icons.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.ui_back),
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        }
        // The weight lets the title take all width left after the button, and the heading
        // semantics lets screen readers jump between headings.
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f).semantics { heading() })
    }
}

@Composable
fun ResultPanel(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // The primary container colours set result panels apart from FieldCard, which keeps the
    // default card colours.
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
        ),
        shape = RoundedCornerShape(20.dp)
    ) { Column(
        // Компактный вариант уменьшает внутренние отступы и промежутки между строками.
        modifier = Modifier.padding(if (compact) 16.dp else 20.dp), verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 16.dp), content = content) }
}

/**
 * Equal weights give label and value half the row each, so a long label wraps inside its half
 * instead of pushing the right-aligned value off screen.
 */
@Composable
fun ResultLine(label: String, value: String) = Row(
    Modifier.fillMaxWidth(),
    Arrangement.spacedBy(12.dp),
    Alignment.CenterVertically
) {
    Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
    Text(value, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
}

/** Подпись и крупное числовое значение под ней. */
@Composable
fun ResultMetric(label: String, value: String, prominent: Boolean = false) = Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(label, style = MaterialTheme.typography.bodyMedium)
    Text(value, style = if (prominent) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.titleLarge)
}

/**
 * Ряд вкладок разделов. Подписи — строковые ресурсы, тег каждой вкладки — "tagPrefix_индекс".
 */
@Composable
fun BrandTabBar(selected: Int, labels: List<Int>, tagPrefix: String, onSelect: (Int) -> Unit) {
    // The same selected index drives the row's indicator and each tab's selected flag.
    SecondaryTabRow(
        selectedTabIndex = selected,
        modifier = Modifier
            .widthIn(max = 720.dp)
            .fillMaxWidth(),
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.primary
    ) {
        // Example: tagPrefix "calc" with three labels gives tags calc_0, calc_1 and calc_2, and
        // pressing the second tab passes 1 to onSelect.
        labels.forEachIndexed { index, label ->
            BrandTab(
                selected = selected == index,
                labelResId = label,
                testTag = "${tagPrefix}_$index",
                onClick = { onSelect(index) }
            )
        }
    }
}

/**
 * Each tab keeps at least 48 dp of height and resolves its label resource during composition.
 */
@Composable
private fun BrandTab(selected: Boolean, labelResId: Int, testTag: String, onClick: () -> Unit) = Tab(
    selected = selected,
    onClick = onClick,
    modifier = Modifier.heightIn(min = 48.dp).testTag(testTag),
    text = {
        Text(text = stringResource(labelResId))
    }
)

/** Card of a screen section; with pressFeedback the press ripple of a clickable modifier keeps the card's shape. */
@Composable
fun FieldCard(
    modifier: Modifier = Modifier,
    pressFeedback: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // One shape object serves both the card outline and the clip, so the clipped ripple follows
    // the visible corners.
    val shape = RoundedCornerShape(20.dp)
    // With pressFeedback the clip comes before the caller's modifier, so a clickable passed in
    // draws its ripple inside the rounded corners; otherwise the caller's modifier comes first and
    // fillMaxWidth is appended.
    Card(
        modifier = if (pressFeedback) Modifier.fillMaxWidth().clip(shape).then(modifier) else modifier.fillMaxWidth(),
        shape = shape
    ) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) }
}

/** Short note; errors are shown in the error colour. */
@Composable
fun Notice(text: String, error: Boolean = false) = Text(
    text,
    color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodyMedium
)

/** Button with the label and current value that opens the list of options. */
@Composable
fun Picker(label: String, value: String, options: List<String>, onValue: (String) -> Unit) {
    // Plain remember keeps the open flag only while composed, so an open menu closes after a
    // configuration change, unlike Disclosure's saved state.
    var open by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton({ open = true }, Modifier.fillMaxWidth()) { Text("$label: $value", Modifier.weight(1f)) }
        DropdownMenu(open, { open = false }) {
            // Choosing an option closes the menu before reporting the choice, while dismissing by
            // tapping outside only closes it and reports nothing.
            options.forEach { option -> DropdownMenuItem({ Text(option) }, { open = false; onValue(option) }) }
        }
    }
}

/** Title row that shows or hides its content. */
@Composable
fun Disclosure(title: String, initiallyOpen: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // rememberSaveable keeps the open state across configuration changes; initiallyOpen is used
    // only when no saved value exists.
    var open by rememberSaveable { mutableStateOf(initiallyOpen) }
    // The whole row is the toggle, with a 48 dp minimum touch height.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable { open = !open },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        // The arrow has no description, so screen readers announce only the title text.
        Icon(painterResource(if (open) R.drawable.renlenia_arrow_down else R.drawable.renlenia_arrow_next), null)
    }
    // Closed content leaves composition, so any state remembered inside it is lost when the
    // section collapses.
    if (open) Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** Placeholder of an empty list: icon, title and hint. */
@Composable
fun EmptyState(title: String, message: String, iconRes: Int) = Column(
    Modifier.fillMaxWidth().padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.CenterHorizontally
) {
    // The icon is decorative, 40 dp and tinted in the primary colour.
    Icon(painterResource(iconRes), null, Modifier.size(40.dp), MaterialTheme.colorScheme.primary)
    Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
    Text(message, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
}

/** Opens the soft keyboard as soon as a number field takes focus. */
@Composable
fun Modifier.numericKeyboard(): Modifier {
    // The controller may be null when no soft keyboard is available; then gaining focus only moves
    // focus.
    val keyboard = LocalSoftwareKeyboardController.current
    // Runs on every focus gain, including focus given by a FocusRequester such as the one
    // focusOnError attaches.
    return onFocusChanged { if (it.isFocused) keyboard?.show() }
}
