/*
 * Click handler that records the item as recent, when a workspace exists, and then hands it to
 * onPick.
 */
package com.renlenia.app.bom

internal class MaterialPickAction(
    private val workspace: BomWorkspace?,
    private val item: MaterialItem,
    private val onPick: (MaterialItem) -> Unit
) : () -> Unit {
    override fun invoke() {
        workspace?.recordRecent(item.id)
        onPick(item)
    }
}
