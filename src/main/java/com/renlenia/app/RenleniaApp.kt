/*
 * Root screen of the app: it picks between the account entry flow and the main shell, keeps the
 * current section and tool in saved state, and shows the screen for the derived route. While a
 * password recovery is pending, or access is not allowed, only AccountScreen is shown and nothing
 * below that point composes. Otherwise, `screen` and `tool` are cleaned up by NavigationPolicy and
 * combined into a route, and each route gets its own saved state slot. Navigation goes through the
 * local `open` function, which the rail, the bottom bar, the hub cards and the child screens all
 * call. Hub, Action and the three home composables build the card lists, hiding actions for
 * features the company has turned off.
 */
package com.renlenia.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.renlenia.app.bom.BomLibraryScreen
import com.renlenia.app.bom.BomScreen
import com.renlenia.app.bom.MaterialImportScreen
import com.renlenia.app.bom.ReadOnlyBomScreen
import com.renlenia.app.bom.UnitsScreen
import com.renlenia.app.bom.rememberBomWorkspace
import com.renlenia.app.catalog.PipeCatalogScreen
import com.renlenia.app.coating.CoatingTool
import com.renlenia.app.concrete.ConcreteTool
import com.renlenia.app.design.LocalToolBack
import com.renlenia.app.design.toolIcon
import com.renlenia.app.field.FieldScreen
import com.renlenia.app.field.rememberFieldWorkspace
import com.renlenia.app.geometry.GeometryTool
import com.renlenia.app.metal.MetalTool
import com.renlenia.app.pipe.PipeApp
import com.renlenia.app.productivity.ProductivityTool
import com.renlenia.app.server.AccessSignals
import com.renlenia.app.server.AccessWindows
import com.renlenia.app.server.AccountScreen
import com.renlenia.app.server.AutomaticPersonalSync
import com.renlenia.app.server.AutomaticSyncState
import com.renlenia.app.server.AutomaticSyncStatus
import com.renlenia.app.server.ClientFeatures
import com.renlenia.app.server.PasswordRecoverySignals
import com.renlenia.app.server.PersonalDocumentsDialog
import com.renlenia.app.server.ServerClient
import com.renlenia.app.server.rememberServiceAccess
import com.renlenia.app.timesheet.TimesheetScreen
import com.renlenia.app.timesheet.rememberTimesheetWorkspace
import com.renlenia.app.toolkit.ToolScreen
import com.renlenia.app.workshop.WorkshopScreen
import kotlinx.coroutines.launch

/**
 * The four primary entries, shared by the navigation rail and the bottom bar; each click goes
 * through `open(key)`, and the test tag is built from the key.
 */
private val destinations = listOf(
    Destination("overview", "Главная", R.drawable.renlenia_home),
    Destination("documents", "Документы", R.drawable.renlenia_tool_bom),
    Destination("tools", "Инструменты", R.drawable.renlenia_tool_units),
    Destination("projects", "Проекты", R.drawable.renlenia_tool_productivity),
)

/**
 * The body has guard clauses in a fixed order: the recovery screen, then the access screen, then a
 * missing lease owner. Each one returns early, so later effects, handlers and UI are not composed
 * for that frame.
 */
@Composable
fun RenleniaApp() {
    // `screen` holds the section key and `tool` holds the open tool key, where empty means no
    // tool; both survive configuration changes and process restore through rememberSaveable.
    var screen by rememberSaveable { mutableStateOf("overview") }
    var tool by rememberSaveable { mutableStateOf("") }
    // Holds per-route saved UI state, so a screen left and reopened restores what it saved; it is
    // keyed by `route` further below.
    val stateHolder = rememberSaveableStateHolder()
    val bomWorkspace = rememberBomWorkspace()
    val fieldWorkspace = rememberFieldWorkspace()
    val timesheetWorkspace = rememberTimesheetWorkspace()
    val serviceAccess = rememberServiceAccess()
    val context = LocalContext.current
    // The lease owner and the access revision together key the client below, so a change of owner
    // or of access revision creates a fresh ServerClient.
    val workspaceScope = serviceAccess.lease?.ownerId
    val workspaceRevision = AccessSignals.revision
    val client = remember(workspaceScope, workspaceRevision) {
        // The application context is used, so the client does not hold on to the activity.
        ServerClient(context.applicationContext)
    }
    val recoveryPending = PasswordRecoverySignals.pending
    // Re-runs whenever the recovery revision changes, and refreshes access only if a recovery is
    // still pending at that point.
    LaunchedEffect(PasswordRecoverySignals.revision) {
        if (recoveryPending) serviceAccess.refresh()
    }
    // Recovery is checked before the access gate, so a pending recovery shows the recovery flow
    // even when access is already allowed.
    if (recoveryPending) {
        AccountScreen(
            bomWorkspace,
            fieldWorkspace,
            timesheetWorkspace,
            entry = true,
            access = serviceAccess,
            recoveryReturn = true,
        )
        return
    }
    // Without access, the plain entry variant of AccountScreen is shown, and navigation state is
    // left untouched until access is granted.
    if (!serviceAccess.allowed) {
        AccountScreen(
            bomWorkspace,
            fieldWorkspace,
            timesheetWorkspace,
            entry = true,
            access = serviceAccess,
        )
        return
    }
    // Moves restored or legacy routes to their hub and falls back to the overview when hidden.
    LaunchedEffect(screen, tool) {
        // A restored legacy top-level key becomes the tool; for example, screen "bom" with tool ""
        // turns into tool "bom" with screen set to the hub for "bom". Each assignment that changes
        // a key relaunches this effect until the values are stable.
        if (screen in setOf("catalog", "bom", "cards") && tool.isEmpty()) tool = screen
        screen = NavigationPolicy.hub(screen)
        // If the resulting pair is not visible, both keys are reset, so the overview with no tool
        // is the fallback state.
        if (!NavigationPolicy.isVisible(screen, tool)) {
            screen = "overview"
            tool = ""
        }
    }
    // Active only when there is something to leave. Back first steps out of the tool through
    // NavigationPolicy.back, then returns to the overview; at the overview with no tool, back is
    // left to the system.
    BackHandler(enabled = tool.isNotEmpty() || screen != "overview") {
        if (tool.isNotEmpty()) tool = NavigationPolicy.back(tool) else screen = "overview"
    }
    // With access allowed but no lease owner, the function returns here, after the back handler
    // but before any UI, so the frame stays empty.
    val workspaceOwner = serviceAccess.lease?.ownerId ?: return
    // Sync state is tied to the owner, so switching owners creates a new AutomaticSyncState
    // instead of reusing the previous owner's state.
    val autoSync = remember(workspaceOwner) {
        AutomaticSyncState(context.applicationContext, workspaceOwner)
    }
    val scope = rememberCoroutineScope()
    val route = NavigationPolicy.route(screen, tool)
    // Kind of the personal-documents dialog to show, either "bom" or "timesheet", or null when
    // hidden. It uses plain remember, so an open dialog is not restored after a configuration
    // change.
    var documentSync by remember { mutableStateOf<String?>(null) }

    // Opens a section, a hub alias or a tool by its key.
    fun open(key: String) {
        // Keys that match no branch are ignored. The section branch clears the tool, while the
        // tool branch also moves the section to the tool's parent.
        when {
            key in NavigationPolicy.primarySections -> {
                screen = key; tool = ""
            }
            key in setOf("home", "materials", "work") -> {
                screen = NavigationPolicy.hub(key); tool = ""
            }
            key in NavigationPolicy.tools -> {
                // "account" keeps the current section, so the profile opens as a tool over
                // whatever section was showing.
                if (key != "account") screen = NavigationPolicy.parent(key)
                // Opening "cards" always clears the active card, so callers that want a specific
                // card must set `activeId` after calling open.
                if (key == "cards") fieldWorkspace.activeId = null
                tool = key
            }
        }
    }

    // Used by AutomaticPersonalSync to jump to an item; kinds other than "measure", "timesheet"
    // and "bom" do nothing.
    val openItem: (String, String) -> Unit = { kind: String, id: String ->
        when (kind) {
            "measure" -> {
                // open("cards") comes first because it resets `activeId`; setting the id
                // afterwards keeps the chosen card.
                open("cards")
                fieldWorkspace.activeId = id
            }
            "timesheet" -> {
                // The requested id is set before navigation, so the timesheet screen already has
                // it when it is composed.
                timesheetWorkspace.requestedId = id
                open("timesheet")
            }
            "bom" -> scope.launch {
                // Runs in the composition's coroutine scope, and the route changes to "bom" only
                // after openDocument returns.
                bomWorkspace.openDocument(id)
                open("bom")
            }
        }
    }
    AutomaticPersonalSync(
        context.applicationContext,
        client,
        fieldWorkspace,
        bomWorkspace,
        timesheetWorkspace,
        autoSync,
        route,
        openItem,
    )
    // Back action for tool screens, provided through LocalToolBack; it is null when no tool is
    // open, and it uses the same step as the system back handler.
    val back = if (tool.isNotEmpty()) {
        { tool = NavigationPolicy.back(tool) }
    } else {
        null
    }
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
        // The rail layout needs both room and a moderate font scale. For example, 800dp wide at
        // font scale 1.8 still gets the bottom bar, and so does 600dp at scale 1.0.
        val wide = maxWidth >= 700.dp && LocalDensity.current.fontScale < 1.6f
        Row(Modifier.fillMaxSize()) {
            if (wide) NavigationRail(containerColor = MaterialTheme.colorScheme.surfaceContainerLowest) {
                destinations.forEach { item ->
                    NavigationRailItem(
                        selected = screen == item.key,
                        onClick = { open(item.key) },
                        icon = { Icon(painterResource(item.icon), null, Modifier.size(24.dp)) },
                        label = { Text(item.label) },
                        modifier = Modifier.testTag("nav_${item.key}"),
                    )
                }
            }
            // Content takes all width not used by the rail, and the sync status sits above the
            // routed screen.
            Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                AutomaticSyncStatus(autoSync)
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                    CompositionLocalProvider(LocalToolBack provides back) {
                        // Each route has its own saveable slot, so leaving a route disposes its
                        // composables while its saved values stay in the holder.
                        stateHolder.SaveableStateProvider(route) {
                            // A route whose feature is off shows the placeholder, unless it is in
                            // the listed set. Listed routes always reach the `when`, where some of
                            // them pick a read-only variant instead; for example, "coating" with
                            // its feature off shows this placeholder.
                            if (!ClientFeatures.enabled(route) && route !in setOf("overview", "home", "account", "timesheet", "bom", "bom_library", "catalog", "material_import", "materials", "work", "company", "documents", "tools", "projects")) {
                                Column(
                                    Modifier.padding(20.dp),
                                    verticalArrangement = Arrangement.spacedBy(16.dp),
                                ) {
                                    Text("Функция выключена для компании")
                                    Text("Исходные данные сохранены. Копию можно выгрузить в профиле.")
                                    // The profile is where the message above points the user to
                                    // export their data.
                                    TextButton(onClick = { open("account") }) { Text("Открыть профиль") }
                                }
                            } else when (route) {
                                "overview", "documents" -> DocumentHubScreen(
                                    route == "overview",
                                    workspaceOwner,
                                    fieldWorkspace,
                                    bomWorkspace,
                                    timesheetWorkspace,
                                    ::open,
                                ) { item: HubDocument ->
                                    when (item.kind) {
                                        "cards" -> {
                                            // Same order as in openItem: opening "cards" clears
                                            // the active card, so the id must be set afterwards.
                                            open("cards")
                                            fieldWorkspace.activeId = item.id
                                        }
                                        "timesheet" -> {
                                            // As in openItem, the requested id is set before the
                                            // timesheet screen opens.
                                            timesheetWorkspace.requestedId = item.id
                                            open("timesheet")
                                        }
                                        "bom" -> scope.launch {
                                            // The document is loaded before the route switches to
                                            // "bom".
                                            bomWorkspace.openDocument(item.id)
                                            open("bom")
                                        }
                                    }
                                }
                                "tools" -> ToolsHubScreen(workspaceOwner, ::open)
                                "projects" -> AccountScreen(
                                    bomWorkspace,
                                    fieldWorkspace,
                                    timesheetWorkspace,
                                    onTool = ::open,
                                    workspaceOnly = true,
                                )
                                "account" -> AccountScreen(
                                    bomWorkspace,
                                    fieldWorkspace,
                                    timesheetWorkspace,
                                    onTool = ::open,
                                    access = serviceAccess,
                                )
                                "company" -> AccountScreen(
                                    bomWorkspace,
                                    fieldWorkspace,
                                    timesheetWorkspace,
                                    onTool = ::open,
                                    workspaceOnly = true,
                                )
                                "pipe" -> PipeCatalogScreen({ open("pipe_manual") })
                                "pipe_manual" -> PipeApp()
                                "units" -> UnitsScreen()
                                "geometry" -> ToolScreen(
                                    GeometryTool,
                                    fieldWorkspace,
                                    { open("cards") },
                                )
                                "work" -> WorkHome(::open)
                                "coating" -> ToolScreen(CoatingTool)
                                "productivity" -> ToolScreen(ProductivityTool)
                                "materials" -> MaterialsHome(::open)
                                "metal" -> ToolScreen(MetalTool)
                                "concrete" -> ToolScreen(ConcreteTool)
                                "cards" -> FieldScreen(fieldWorkspace, bomWorkspace, { open("geometry") }, { open("bom") }) { open("account") }
                                "bom" -> {
                                    // With the bom feature off, the same workspace is shown
                                    // read-only instead of being hidden.
                                    if (ClientFeatures.enabled("bom")) BomScreen(
                                        bomWorkspace,
                                        catalogRequest = ::open,
                                    ) else ReadOnlyBomScreen(bomWorkspace)
                                }
                                "bom_library" -> BomLibraryScreen(
                                    bomWorkspace,
                                    { open("bom") },
                                    onSync = { documentSync = "bom" },
                                    readOnly = !ClientFeatures.enabled("bom"),
                                )
                                "catalog" -> {
                                    // The catalog editor needs both the "catalog" and the "bom"
                                    // features; if either is off, the read-only view is shown.
                                    if (ClientFeatures.enabled("catalog") && ClientFeatures.enabled("bom")) BomScreen(
                                        bomWorkspace,
                                        catalog = true,
                                        onOpenCalculator = { open("bom") },
                                        catalogRequest = ::open,
                                    ) else ReadOnlyBomScreen(bomWorkspace)
                                }
                                "material_import" -> {
                                    // Importing writes into the bom workspace, so it depends on
                                    // the "bom" feature and falls back to the read-only view.
                                    if (ClientFeatures.enabled("bom")) MaterialImportScreen(bomWorkspace, { open("bom") })
                                    else ReadOnlyBomScreen(bomWorkspace)
                                }
                                "timesheet" -> TimesheetScreen(
                                    timesheetWorkspace,
                                    readOnly = !ClientFeatures.enabled("timesheet"),
                                    onSync = { documentSync = "timesheet" },
                                )
                                "workshop" -> WorkshopScreen()
                                else -> CalculationsHome(::open)
                            }
                        }
                    }
                }
                // The bottom bar appears only in the narrow layout and only while no tool is open,
                // so tool screens use the full height.
                if (!wide && tool.isEmpty() && (tool != "cards" || fieldWorkspace.activeId == null)) NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                    windowInsets = WindowInsets(0, 0, 0, 0),
                ) {
                    destinations.forEach { item ->
                        NavigationBarItem(
                            selected = screen == item.key,
                            onClick = { open(item.key) },
                            icon = { Icon(painterResource(item.icon), null, Modifier.size(24.dp)) },
                            label = { Text(item.label) },
                            modifier = Modifier.testTag("nav_${item.key}"),
                        )
                    }
                }
            }
        }
    }
    // The dialog is composed on top of the shell while a kind is set; dismissing it clears
    // `documentSync`, which removes it.
    documentSync?.let { kind ->
        PersonalDocumentsDialog(client, bomWorkspace, timesheetWorkspace, { documentSync = null }, ::open, kind)
    }
    // Composed last, after the main layout.
    AccessWindows(serviceAccess)
}

/**
 * Shared frame for the hub pages: a vertically scrolling column capped at 900dp, with a header row
 * holding the title and a profile shortcut, and then the caller's content.
 */
@Composable
private fun Hub(title: String, open: (String) -> Unit, content: @Composable ColumnScope.() -> Unit) =
    Column(
        Modifier.widthIn(max = 900.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
            )
            // The profile shortcut calls `open("account")`, which keeps the current section.
            TextButton(
                { open("account") },
                modifier = Modifier.testTag("home_account"),
            ) { Text("Профиль") }
        }
        content()
    }

/**
 * One tappable card per destination. Its icon comes from `toolIcon(key)` and tapping it calls
 * `open(key)`.
 */
@Composable
private fun Action(title: String, hint: String, key: String, open: (String) -> Unit, required: Boolean = false) {
    // Actions for disabled features are left out entirely, and `required` skips this check for
    // entries that must always appear.
    if (!required && !ClientFeatures.enabled(key)) return
    Card(
        { open(key) },
        Modifier.fillMaxWidth().testTag("home_$key"),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        colors = CardDefaults.cardColors(
            MaterialTheme.colorScheme.surfaceContainerLowest,
        ),
    ) {
        Row(
            Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                painterResource(toolIcon(key)),
                null,
                Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    hint,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Icon(
                painterResource(R.drawable.renlenia_arrow_next),
                null,
                Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Default page for any route that has no branch of its own. It has two titled groups of actions,
 * and each action disappears when its feature is off, so a group can end up showing only its
 * heading.
 */
@Composable
private fun CalculationsHome(open: (String) -> Unit) = Hub("Расчёты", open) {
    Text(
        "Быстрые расчёты",
        style = MaterialTheme.typography.titleSmall,
    )
    Action(
        "Перевод единиц",
        "Длина, площадь, объём и масса",
        "units",
        open,
    )
    Action(
        "Геометрия",
        "Размеры, площади и объёмы",
        "geometry",
        open,
    )
    Text(
        "По задаче",
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 12.dp),
    )
    Action(
        "АКЗ и окраска",
        "Площадь обработки и расход покрытия",
        "coating",
        open,
    )
    Action(
        "Выработка",
        "Факт, работники и смены",
        "productivity",
        open,
    )
    Action(
        "Труба",
        "Масса и поверхности",
        "pipe",
        open,
    )
    Action(
        "Металл",
        "Лист, уголок и профильная труба",
        "metal",
        open,
    )
    Action(
        "Бетон",
        "Объём и масса",
        "concrete",
        open,
    )
}

/**
 * Materials hub: the document list always appears because it is required, while the catalog and
 * cutting entries depend on their features.
 */
@Composable
private fun MaterialsHome(open: (String) -> Unit) = Hub("Материалы", open) {
    Action(
        "Ведомости",
        "Мои списки материалов и расчёты",
        "bom_library",
        open,
        required = true,
    )
    Action(
        "Каталог",
        "Подобрать материал и добавить в ведомость",
        "catalog",
        open,
    )
    Action(
        "Раскрой",
        "Детали, листы и потребность в материале",
        "workshop",
        open,
    )
}

/**
 * Work hub: both entries are required, so they show whatever the feature settings are; the target
 * screens handle disabled features themselves.
 */
@Composable
private fun WorkHome(open: (String) -> Unit) = Hub("Работа", open) {
    Action(
        "Табели",
        "Часы и отметки за месяц в моём аккаунте",
        "timesheet",
        open,
        required = true,
    )
    Action(
        "Команда и объекты",
        "Общее пространство компании: объекты, файлы и участники",
        "company",
        open,
        required = true,
    )
}
