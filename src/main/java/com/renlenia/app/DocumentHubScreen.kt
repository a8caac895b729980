/*
 * Builds the home, documents and tools hub screens in Compose. DocumentHubScreen merges
 * measurement cards from FieldWorkspace, ledger documents loaded off the main thread through
 * loadHubDocuments, and timesheets into HubDocument rows for the current owner, then sorts them by
 * their most recent time. Opening a document stores an "opened:owner:id" timestamp in shared
 * preferences, which later raises that item's sort key. Favourite tools live in the same
 * preferences file under "favorites:owner". ToolsHubScreen toggles them, and DocumentHubScreen
 * reads them. Private helpers draw the heading, card rows and icons.
 */
package com.renlenia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renlenia.app.bom.BomWorkspace
import com.renlenia.app.design.toolIcon
import com.renlenia.app.field.FieldWorkspace
import com.renlenia.app.server.AutoSyncPolicy
import com.renlenia.app.server.ClientFeatures
import com.renlenia.app.server.DocumentLedger
import com.renlenia.app.server.MeasurementLedger
import com.renlenia.app.timesheet.TimesheetWorkspace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each key serves as the route passed to onOpen, the icon key for toolIcon, the feature name for
 * ClientFeatures.enabled and the member stored in the favourites set. List order is the display
 * order on both screens.
 */
internal val hubTools = listOf(
    HubTool("units","Конвертер","Единицы, температура и давление"),
    HubTool("geometry","Геометрия","Площади, объёмы и размеры"),
    HubTool("workshop","Раскрой","Детали и потребность в листах"),
    HubTool("catalog","Каталог","Подбор материалов в ведомость"),
    HubTool("coating","АКЗ и окраска","Площадь обработки и расход покрытия"),
    HubTool("productivity","Выработка","Факт, работники и смены"),
    HubTool("pipe","Труба","Масса и поверхности"),
    HubTool("metal","Металл","Лист, уголок и профиль"),
    HubTool("concrete","Бетон","Объём и масса")
)

/**
 * Reads the owner's favourite set from the shared preferences file. When nothing is stored yet, it
 * falls back to units and geometry, so a new owner starts with those two tools.
 */
private fun favoriteKeys(context: android.content.Context, owner: String): Set<String> = context.getSharedPreferences("renlenia_hubs_v24", android.content.Context.MODE_PRIVATE).getStringSet("favorites:$owner", setOf("units", "geometry"))!!.toSet()

@Composable
internal fun DocumentHubScreen(home: Boolean, owner: String, field: FieldWorkspace, bom: BomWorkspace, times: TimesheetWorkspace, onOpen: (String) -> Unit, onDocument: (HubDocument) -> Unit) {
    val context = LocalContext.current
    // Keyed on owner so that switching accounts rebuilds the preferences handle and both ledgers
    // for the new owner.
    val prefs = remember(owner) { context.getSharedPreferences("renlenia_hubs_v24", android.content.Context.MODE_PRIVATE) }
    val measurementOrigins = remember(owner) { MeasurementLedger(context, owner) }
    val documentOrigins = remember(owner) { DocumentLedger(context, owner) }
    var search by rememberSaveable { mutableStateOf("") }
    // An empty kind means no filter; other values match HubDocument.kind. Both kind and search
    // survive configuration changes.
    var kind by rememberSaveable { mutableStateOf("") }
    var create by remember { mutableStateOf(false) }
    var bomDocuments by remember(owner) {
        mutableStateOf<List<HubDocument>>(emptyList())
    }
    var bomError by remember { mutableStateOf("") }
    // Read only when home or owner changes, or when the screen re-enters composition. A star
    // toggled in ToolsHubScreen shows up here after that.
    val favorites = remember(home, owner) { favoriteKeys(context, owner) }
    // Restarts and cancels any running load whenever the owner or any listed BOM state changes, so
    // the list follows edits to ledger documents.
    LaunchedEffect(owner, bom.savedDocuments, bom.documentId, bom.rows, bom.packages) {
        val result = kotlin.runCatching {
            withContext(Dispatchers.IO) { loadHubDocuments(bom, documentOrigins, owner, prefs) }
        }
        result.onSuccess {
            bomDocuments = it
            bomError = ""
        }
        // On failure, bomDocuments keeps its previous value and only the error line is set, so
        // rows that already loaded stay visible.
        result.onFailure { bomError = "Не удалось прочитать ведомости. Откройте список ведомостей." }
    }
    // A card is kept only when the ledger origin for its id matches the owner. Its sort key is the
    // later of its update time and its last open time. For example, updated 1000 and opened 5000
    // gives 5000. A missing open entry reads as 0, so the update time wins.
    val cardDocuments = field.documents.filter { AutoSyncPolicy.ownerMatches(measurementOrigins.origin(it.id), owner) }.map { HubDocument(it.id, "cards", it.title, "Замер", maxOf(it.updated, prefs.getLong("opened:$owner:${it.id}", 0L))) }
    // Timesheets sort only by open time. A sheet never opened gets 0 and falls behind every opened
    // document, ordered among the rest by title.
    val timeDocuments = times.sheets.filter { AutoSyncPolicy.ownerMatches(documentOrigins.origin(it.id), owner) }.map { HubDocument(it.id, "timesheet", it.title, "Табель · ${it.month}.${it.year}", prefs.getLong("opened:$owner:${it.id}", 0L)) }
    // The order of concatenation does not matter because the visible list is sorted again below.
    val documents = cardDocuments + bomDocuments + timeDocuments

    // Stores the open time so recently opened documents sort first.
    fun openDocument(item: HubDocument) {
        // The key format must match the reads above, or the open time will never affect sorting.
        // apply writes asynchronously, and the new value is picked up the next time the lists are
        // rebuilt.
        prefs.edit().putLong("opened:$owner:${item.id}", System.currentTimeMillis())
            .apply()
        onDocument(item)
    }

    Column(Modifier.widthIn(max = 1000.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HubHeading(if (home) "Главная" else "Документы", onOpen)
        // The create menu sends route keys to onOpen. The ledger entry opens "bom_library", which
        // is not the "bom" kind used for filtering.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(if (home) "Недавние документы" else "Мои документы", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f)); Box { FilledTonalButton(onClick = { create = true }, modifier = Modifier.testTag("hub_create")) { Add(8.dp); Text("Создать") }; DropdownMenu(expanded = create, onDismissRequest = { create = false }) { listOf("cards" to "Замер", "bom_library" to "Ведомость", "timesheet" to "Табель", "workshop" to "План раскроя").forEach { (key, label) -> DropdownMenuItem(text = { Text(label) }, onClick = { create = false; onOpen(key) }) } } } }
        if (!home) {
            OutlinedTextField(search, { search = it }, Modifier.fillMaxWidth().testTag("document_search"), singleLine = true, label = { Text("Поиск") })
            // Chip keys are compared with HubDocument.kind. The empty key shows every kind.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { listOf("" to "Все", "cards" to "Замеры", "bom" to "Ведомости", "timesheet" to "Табели").forEach { (key, label) -> FilterChip(selected = kind == key, onClick = { kind = key }, label = { Text(label) }) } }
        }
        // The bar stays visible while any one of the three workspaces is still loading.
        if (!field.ready || !bom.ready || !times.ready) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (bomError.isNotEmpty()) Text(bomError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        // On home, search and kind are ignored and only the first five items are kept. Sorting is
        // by time descending, with ties broken by title ascending. For example, (300, "Б"), (300,
        // "А") and (100, "В") become А, Б, В. Title search ignores case.
        val visible = documents.filter { (home || kind.isEmpty() || it.kind == kind) && (home || it.title.contains(search, true)) }.sortedWith(compareByDescending<HubDocument> { it.updated }.thenBy { it.title }).let { if (home) it.take(5) else it }
        // The empty message waits until all workspaces are ready, so it is not shown while
        // loading. The introduction appears only when no search text or kind is set.
        if (visible.isEmpty() && field.ready && bom.ready && times.ready) Text(if (search.isBlank() && kind.isEmpty()) "Здесь появятся ваши замеры, ведомости и табели. Создайте первый документ или откройте инструмент ниже." else "Документы не найдены", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The test tag uses the document id, so ids must be unique across all three sources for
        // the tags to stay distinct.
        visible.forEach { item -> HubRow(item.title, item.hint, item.kind, Modifier.testTag("document_${item.id}")) { openDocument(item) } }
        if (home) {
            TextButton(onClick = { onOpen("documents") }, modifier = Modifier.align(Alignment.End)) { Text("Все документы"); NextArrow() }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("Избранные инструменты", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f)); TextButton(onClick = { onOpen("tools") }) { Text("Все"); NextArrow() } }
            // A favourite whose feature is disabled is hidden but stays in the stored set.
            hubTools.filter { favorites.contains(it.key) && ClientFeatures.enabled(it.key) }.forEach { item -> HubRow(item.title, item.hint, item.key) { onOpen(item.key) } }
            // The hint depends only on the stored set being empty. If every favourite is disabled,
            // nothing shows and no hint appears.
            if (favorites.isEmpty()) Text("Отметьте звёздочкой нужные инструменты в их списке.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        } else {
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            // This fixed entry always opens the cutting plan, whatever the search or filter.
            HubRow("План раскроя", "Сохранённый план на этом устройстве", "workshop") { onOpen("workshop") }
        }
    }
}

@Composable
internal fun ToolsHubScreen(owner: String, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    var favorites by remember(owner) { mutableStateOf(favoriteKeys(context, owner)) }
    Column(Modifier.widthIn(max = 1000.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HubHeading("Инструменты", onOpen)
        Text("Расчёты и работа с материалами", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // Tapping the star adds the key when absent and removes it when present, then saves. The
        // semantics give screen readers the tool title and a separate added or not-added state.
        hubTools.filter { ClientFeatures.enabled(it.key) }.forEach { item ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { HubRow(item.title, item.hint, item.key, Modifier.weight(1f)) { onOpen(item.key) }; IconButton(onClick = { favorites = if (favorites.contains(item.key)) favorites - item.key else favorites + item.key; context.getSharedPreferences("renlenia_hubs_v24", android.content.Context.MODE_PRIVATE).edit().putStringSet("favorites:$owner", favorites).apply() }, modifier = Modifier.testTag("favorite_${item.key}").semantics(mergeDescendants = false) { contentDescription = "Избранное: ${item.title}"; stateDescription = if (favorites.contains(item.key)) "Добавлено" else "Не добавлено" }) { Text(if (favorites.contains(item.key)) "★" else "☆", color = if (favorites.contains(item.key)) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.headlineSmall) } }
        }
    }
}

@Composable
private fun HubHeading(title: String, onOpen: (String) -> Unit) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f)); IconButton(onClick = { onOpen("account") }, modifier = Modifier.testTag("home_account")) { UserAction() } }

@Composable
private fun HubRow(title: String, hint: String, key: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Row(Modifier.heightIn(min = 64.dp).padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(toolIcon(key)), null, Modifier.size(22.dp), MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Icon(painterResource(R.drawable.renlenia_arrow_next), null, Modifier.size(16.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun RowScope.Add(gap: Dp) {
    Icon(Icons.Filled.Add, null, Modifier.size(18.dp))
    Spacer(Modifier.width(gap))
}

@Composable
private fun NextArrow() = Icon(painterResource(R.drawable.renlenia_arrow_next), null, Modifier.padding(start = 4.dp).size(16.dp))

@Composable
private fun UserAction() = Icon(Icons.Filled.Person, "Профиль")
