package com.renlenia.app.toolkit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renlenia.app.R

// Shared, capture-free composable content for the buttons, list items and dialogs of ToolScreen.
@Suppress("unused")
internal object `ComposableSingletons$ToolScreenKt` {
    /**
     * Unlike most labels here, this text is hard-coded in Russian rather than read from a string
     * resource, so it does not follow the device locale.
     */
    private val densityButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text("Выбрать расчётную плотность стали: 7850 кг/м³")
    }

    private val saveButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_save))
    }

    private val shareOutlinedLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_share))
    }

    /**
     * This label is also a hard-coded literal rather than a string resource.
     */
    private val addToCardLabelLambda: @Composable RowScope.() -> Unit = {
        Text("В карточку замера")
    }

    private val progressIndicatorItemLambda: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator()
    }

    private val retryButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_retry))
    }

    private val emptyLabelLambda: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.tk_empty))
    }

    private val openButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_open))
    }

    private val shareTextButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_share))
    }

    private val deleteTextButtonLabel2Lambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_delete))
    }

    private val deleteQuestionTextLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.tk_delete_question))
    }

    private val deleteOneTextLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.tk_delete_one))
    }

    private val deleteTextButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_delete))
    }

    private val cancelTextButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_cancel))
    }

    private val plusMinusLabelLambda: @Composable RowScope.() -> Unit = {
        Text("±")
    }

    /**
     * The lambda$ accessors only hand back the private vals. Each lambda is created once with the
     * object, so every call site gets the same instance.
     */
    internal val `lambda$558949848`: @Composable RowScope.() -> Unit get() = densityButtonLabelLambda

    internal val `lambda$1229297531`: @Composable RowScope.() -> Unit get() = saveButtonLabelLambda

    internal val `lambda$_583432195`: @Composable RowScope.() -> Unit get() = shareOutlinedLabelLambda

    internal val `lambda$_57356654`: @Composable RowScope.() -> Unit get() = addToCardLabelLambda

    /**
     * Typed for LazyItemScope, not RowScope, so it can only be used as the content of a lazy list
     * item; it serves as the loading row.
     */
    internal val `lambda$1357862958`: @Composable LazyItemScope.() -> Unit get() = progressIndicatorItemLambda

    internal val `lambda$1550405205`: @Composable RowScope.() -> Unit get() = retryButtonLabelLambda

    internal val `lambda$1396631206`: @Composable LazyItemScope.() -> Unit get() = emptyLabelLambda

    internal val `lambda$_1877222998`: @Composable RowScope.() -> Unit get() = openButtonLabelLambda

    /**
     * This returns the same tk_share label as lambda$_583432195 but through a separate instance.
     * The two are kept as separate entries.
     */
    internal val `lambda$_926268967`: @Composable RowScope.() -> Unit get() = shareTextButtonLabelLambda

    /**
     * Same tk_delete label as lambda$1599050848, held as a separate instance.
     */
    internal val `lambda$_2038640382`: @Composable RowScope.() -> Unit get() = deleteTextButtonLabel2Lambda

    internal val `lambda$974376871`: @Composable () -> Unit get() = deleteQuestionTextLambda

    internal val `lambda$_473629976`: @Composable () -> Unit get() = deleteOneTextLambda

    internal val `lambda$1599050848`: @Composable RowScope.() -> Unit get() = deleteTextButtonLabelLambda

    internal val `lambda$_1296962846`: @Composable RowScope.() -> Unit get() = cancelTextButtonLabelLambda

    internal val `lambda$1917328190`: @Composable RowScope.() -> Unit get() = plusMinusLabelLambda
}
