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
object PipeAppLabels {
    /**
     * Held in an object, so every caller shares this one instance. The text is looked up by
     * stringResource on each composition and follows the current locale. deleteRecordLabel shows
     * the same text, so changing one leaves the other as it is.
     */
    @JvmField
    val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_delete))
    }

    @JvmField
    val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_cancel))
    }

    /**
     * The dialog title and body slots take lambdas with no receiver, so these two are plain () ->
     * Unit.
     */
    @JvmField
    val deleteTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_delete_title))
    }

    @JvmField
    val deleteBody: @Composable () -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_delete_body))
    }

    /**
     * Both density texts come from string resources, so they change with the locale without any
     * code change.
     */
    @JvmField
    val densitySourceLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_density_source))
    }

    @JvmField
    val densitySourceHelp: @Composable () -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_density_source_help))
    }

    @JvmField
    val saveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_save))
    }

    /**
     * Shows the same text as shareRecordLabel but is a separate instance, so both need editing to
     * keep the share labels alike.
     */
    @JvmField
    val shareReportLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_share))
    }

    /**
     * The LazyItemScope receiver ties this to a lazy list item. It is given no progress value, so
     * the indicator spins with no end.
     */
    @JvmField
    val historyLoadingItem: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator()
    }

    /**
     * RowScope ties this to button content.
     */
    @JvmField
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_retry))
    }

    /**
     * Empty-history item. The 8dp top padding is the only spacing between the help text and the
     * title.
     */
    @JvmField
    val emptyHistoryItem: @Composable LazyItemScope.() -> Unit = {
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
    val openRecordLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_open))
    }

    /**
     * This uses the same string resource as shareReportLabel. A resource change updates both, but
     * a code change here does not.
     */
    @JvmField
    val shareRecordLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_share))
    }

    @JvmField
    val deleteRecordLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_delete))
    }

    /**
     * Each source label reads its own resource, so the two links can be renamed separately.
     */
    @JvmField
    val openStaxSourceLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_source_openstax))
    }

    @JvmField
    val nistSourceLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renlenia_pipe_source_nist))
    }
}
