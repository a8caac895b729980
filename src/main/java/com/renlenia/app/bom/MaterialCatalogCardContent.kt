/*
 * Draws one catalog row for a material item: an icon chosen by the item's type, a column with
 * title, material and source, and a trailing slot. With a workspace, the trailing slot is a
 * favorite toggle whose click runs ToggleFavoriteAction and whose icon is built from the favorites
 * set and the item. Without a workspace, the slot holds a plain arrow icon. The caller supplies
 * the ColumnScope, for example a Card's content.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.renlenia.app.R

internal class MaterialCatalogCardContent(
    private val item: MaterialItem,
    private val workspace: BomWorkspace?,
    private val favorites: Set<String>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Uses the caller's ColumnScope as receiver, so the Row is laid out as a child of that
        // column.
        with(columnScope) {
        // The 16dp padding and 12dp gaps separate the icon, the texts and the trailing slot, and
        // all three are centered vertically.
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A type string starting with the tested prefix gets the pipe drawable, and every
            // other type, including an empty one, gets the metal drawable. The icon is decorative,
            // so it has no content description.
            Icon(
                painterResource(if (item.type.startsWith("Труба")) R.drawable.renlenia_tool_pipe else R.drawable.renlenia_tool_metal),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // weight(1f) gives the text column all the width left after the icon and the trailing
            // slot, so long text stays inside the row and does not push the slot out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                // The source line after this keeps only the text before the first "http", so
                // "Table 4 " followed by a link shows "Table 4". A source without "http" is shown
                // whole, only trimmed.
                Text(
                    item.material,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Source text without its trailing link
                Text(
                    item.source.substringBefore("http").trim(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The test tag includes the item id, so each row's favorite button can be found on its
            // own.
            if (workspace != null) {
                IconButton(
                    onClick = ToggleFavoriteAction(this, workspace, item),
                    modifier = Modifier.testTag("catalog_favorite_${item.id}"),
                    content = { FavoriteIcon(favorites, item)() },
                )
            } else {
                // Without a workspace there is no toggle, so a decorative 16dp arrow fills the
                // slot.
                Icon(
                    painterResource(R.drawable.renlenia_arrow_next),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        }
    }
}
