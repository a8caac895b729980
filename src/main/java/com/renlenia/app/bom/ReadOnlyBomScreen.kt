/*
 * Shows a saved bill of materials as a non-editable list of cards, one per row, with its title and
 * quantity, and offers export through the share dialog. Titles are resolved by finding each row's
 * catalog item, and the share dialog is opened only while a local flag is set.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val shareAndSaveButton: @Composable RowScope.() -> Unit = {
    Text("Поделиться / сохранить файл")
}

@Composable
fun ReadOnlyBomScreen(workspace: BomWorkspace) {
    // Plain `remember`, so an open share dialog is not restored after a configuration change.
    var showShare by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(workspace.documentTitle, style = MaterialTheme.typography.headlineSmall)
        Text("Функция выключена для компании. Сохранённые позиции доступны для просмотра и выгрузки.")
        if (workspace.rows.isEmpty()) Text("В этой ведомости пока нет позиций.")
        // Every row is composed at once inside the scrolling column rather than lazily.
        workspace.rows.forEach { row ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    // Linear search per row; a missing catalog id passes null to `title` along
                    // with the row.
                    Text(MaterialCatalogData.title(workspace.catalog.firstOrNull { it.id == row.catalogId }, row))
                    Text("${fmt(row.quantity)} ${displayUnit(row.unit)}")
                }
            }
        }
        // Export needs a ready workspace and at least one row.
        Button(
            onClick = { showShare = true },
            enabled = workspace.ready && workspace.rows.isNotEmpty(),
        ) { Text("Экспорт / PDF") }
    }
    if (showShare) {
        // The dialog gets the workspace's current rows, catalog and packages; closing it only
        // clears the flag.
        BomShareDialog(
            rows = workspace.rows, catalog = workspace.catalog, packages = workspace.packages,
            onClose = { showShare = false }, title = workspace.documentTitle,
        )
    }
}
