/*
 * Renders one cargo package of a lazy list as a card, passing the edit, editor-open and delete
 * states down so the card's actions can set them.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renlenia.app.design.FieldCard

@Composable
internal fun BomPackageItem(
    scope: LazyItemScope,
    index: Int,
    items: List<CargoPackage>,
    editPackage: MutableState<Int?>,
    packageEditor: MutableState<Boolean>,
    deletePackage: MutableState<Int?>
) {
    with(scope) {
        // The index must fall within items, or the lookup throws.
        val cargoPackage = items[index]
        FieldCard {
            PackageCardContent(
                cargoPackage,
                editPackage,
                index,
                packageEditor,
                deletePackage
            )
        }
    }
}
