package com.renlenia.app.pipe

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renlenia.app.R

// Static composable contents (button labels, dialog texts, list placeholders) shared by the pipe screen.
object ComposableSingletonsPipeAppKt {
    /**
     * Held in an object, so every caller shares this one instance. The text is looked up by
     * stringResource on each composition and follows the current locale. lambda1597387446 shows
     * the same text, so changing one leaves the other as it is.
     */
    @JvmField
    val lambda1547574642: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_delete))
    }

    @JvmField
    val lambda961298420: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_cancel))
    }

    @JvmField
    val lambda1792451257: @Composable () -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_delete_title))
    }

    @JvmField
    val lambda648170502: @Composable () -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_delete_body))
    }

    @JvmField
    val lambda341244046: @Composable () -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_density_source))
    }

    @JvmField
    val lambda306186789: @Composable () -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_density_source_help))
    }

    @JvmField
    val lambda867250204: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_save))
    }

    /**
     * Shows the same text as lambda794119155 but is a separate instance, so both need editing to
     * keep the share labels alike.
     */
    @JvmField
    val lambda313656346: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_share))
    }

    /**
     * The LazyItemScope receiver ties this to a lazy list item. It is given no progress value, so
     * the indicator spins with no end.
     */
    @JvmField
    val lambda433431134: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator()
    }

    @JvmField
    val lambda806365033: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_retry))
    }

    /**
     * Empty-history item. The 8dp top padding is the only spacing between the help text and the
     * title.
     */
    @JvmField
    val lambda288309530: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.renlenia_pipe_history_empty),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(R.string.renlenia_pipe_history_help),
            modifier = Modifier.padding(top = 8.dp),
        )
    }

    @JvmField
    val lambda1309050718: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_open))
    }

    @JvmField
    val lambda794119155: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_share))
    }

    @JvmField
    val lambda1597387446: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_delete))
    }

    @JvmField
    val lambda1962034863: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_source_openstax))
    }

    @JvmField
    val lambda1454279624: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_source_nist))
    }
}
