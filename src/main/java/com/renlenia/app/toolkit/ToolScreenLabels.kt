/*
 * Keeps each button, list item and dialog label used by ToolScreen and its cards as a stored
 * composable lambda, built once with the object. Most of them read text from string resources at
 * composition time, so they follow the current configuration; the density and add-to-card labels
 * use fixed text instead.
 */
package com.renlenia.app.toolkit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renlenia.app.R

// Shared, capture-free composable content for the buttons, list items and dialogs of ToolScreen.
internal object ToolScreenLabels {
    /**
     * Label for the preset button in ToolInput that fills the metal density with 7850.
     */
    val densityButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text("Выбрать расчётную плотность стали: 7850 кг/м³")
    }

    val saveButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_save))
    }

    val shareOutlinedLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_share))
    }

    val addToCardLabelLambda: @Composable RowScope.() -> Unit = {
        Text("В карточку замера")
    }

    /**
     * The LazyItemScope receiver lets this lambda, like the empty message, be passed directly as
     * item content of the history list.
     */
    val progressIndicatorItemLambda: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator()
    }

    val retryButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_retry))
    }

    val emptyLabelLambda: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.tk_empty))
    }

    val openButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_open))
    }

    val shareTextButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_share))
    }

    val cardDeleteTextButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_delete))
    }

    /**
     * Dialog title and text slots take a composable without a receiver, unlike the button label
     * lambdas.
     */
    val deleteQuestionTextLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.tk_delete_question))
    }

    val deleteOneTextLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.tk_delete_one))
    }

    val deleteTextButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_delete))
    }

    val cancelTextButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tk_cancel))
    }

    /**
     * Label of the sign toggle on signed number fields.
     */
    val plusMinusLabelLambda: @Composable RowScope.() -> Unit = {
        Text("±")
    }
}
