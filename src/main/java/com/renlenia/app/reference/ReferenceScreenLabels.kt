/*
 * Supplies the reference screen's fixed text slots as composable lambdas. Each slot reads one
 * string resource when it is composed, so the text follows the current locale. The receiver types
 * match where each slot goes: plain slots for fields, LazyItemScope for list items and RowScope
 * for button contents.
 */
package com.renlenia.app.reference

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renlenia.app.R

/** Labels of the reference screen. */
internal object ReferenceScreenLabels {
    internal val search: @Composable (() -> Unit) =
        @Composable {
            Text(stringResource(R.string.ref_search))
        }

    internal val onlyFavorites: @Composable (() -> Unit) =
        @Composable {
            Text(stringResource(R.string.ref_only_favorites))
        }

    /**
     * The muted on-surface-variant color and body style make this note read as secondary text in
     * the list.
     */
    internal val scopeNote: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            Text(
                text = stringResource(R.string.ref_scope),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

    internal val noResults: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            Text(stringResource(R.string.ref_no_results))
        }

    internal val back: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(stringResource(R.string.ref_back))
        }

    internal val openSource: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(stringResource(R.string.ref_open_source))
        }

    internal val share: @Composable (RowScope.() -> Unit) =
        @Composable {
            // Unlike the other labels, this text comes from a resource outside the ref_ set.
            Text(stringResource(R.string.tk_share))
        }
}
