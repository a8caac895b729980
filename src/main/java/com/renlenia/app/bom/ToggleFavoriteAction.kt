/*
 * Click handler that toggles the item's favorite state and turns any thrown failure into the
 * workspace error message.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.RowScope

internal class ToggleFavoriteAction(
    private val rowScope: RowScope,
    private val workspace: BomWorkspace,
    private val item: MaterialItem
) : () -> Unit {
    override fun invoke() {
        // A failure without a message sets error to an empty string.
        runCatching { workspace.toggleFavorite(item.id) }.onFailure { workspace.error = it.message.orEmpty() }
    }
}
