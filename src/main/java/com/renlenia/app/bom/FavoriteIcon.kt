/*
 * Renders the favorite star for one catalog item, choosing the icon and the accessibility text
 * from whether the item's id is in the given favorites set.
 */
package com.renlenia.app.bom

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.renlenia.app.R

internal class FavoriteIcon(
    private val favorites: Set<String>,
    private val item: MaterialItem
) {
    @Composable
    operator fun invoke() {
        // The same membership test is repeated for the description, so icon and text always agree
        // for one set.
        val starIcon = if (item.id in favorites) R.drawable.renlenia_star_filled else R.drawable.renlenia_star_outline
        Icon(
            painter = painterResource(starIcon),
            contentDescription = if (item.id in favorites) "Убрать из избранного: ${item.title}" else "В избранное: ${item.title}",
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
