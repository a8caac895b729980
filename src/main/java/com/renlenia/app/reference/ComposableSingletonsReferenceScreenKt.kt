package com.renlenia.app.reference

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.renlenia.app.R

/** Compose-compiler cache wrapper for the reference UI lambdas. */
internal object `ComposableSingletons$ReferenceScreenKt` {
    /**
     * Each lambda is built once, when this object loads, and shared by every use.
     */
    internal val `lambda$2061719073`: @Composable (() -> Unit) =
        @Composable {
            Text(stringResource(R.string.ref_search))
        }

    internal val `lambda$-1159672856`: @Composable (() -> Unit) =
        @Composable {
            Text(stringResource(R.string.ref_only_favorites))
        }

    /**
     * The scope text is drawn in onSurfaceVariant and bodyMedium so it stands apart from result
     * rows.
     */
    internal val `lambda$-2015452666`: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            Text(
                text = stringResource(R.string.ref_scope),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

    internal val `lambda$1793500491`: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            Text(stringResource(R.string.ref_no_results))
        }

    internal val `lambda$744236927`: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(stringResource(R.string.ref_back))
        }

    internal val `lambda$1105111400`: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(stringResource(R.string.ref_open_source))
        }

    internal val `lambda$1588949523`: @Composable (RowScope.() -> Unit) =
        @Composable {
            // This label reads a tk_ string resource, not one of the ref_ strings used by the
            // other labels.
            Text(stringResource(R.string.tk_share))
        }
}
