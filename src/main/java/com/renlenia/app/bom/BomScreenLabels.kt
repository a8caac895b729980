/*
 * Stores ready-made composable lambdas as fields of a single object, each showing one piece of
 * fixed BOM-screen content: a Text label, an Icon, an EmptyState or a Notice. Callers pass these
 * fields straight into slot parameters, so the same lambda instance is handed over on every
 * composition instead of a fresh one being built. The receiver type on each field decides which
 * slots accept it: RowScope for row-scoped content such as button bodies, ColumnScope for
 * column-scoped content, LazyItemScope for lazy-list item content, and none for label or icon
 * slots. Resource strings are looked up with stringResource while composing, so they follow the
 * current configuration.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.renlenia.app.R
import com.renlenia.app.design.EmptyState
import com.renlenia.app.design.Notice

// Shared, non-capturing composable content used by the BOM screen.
internal object BomScreenLabels {

    /**
     * Because of the RowScope receiver, this can only be passed where a RowScope.() -> Unit is
     * expected; calling it elsewhere needs a RowScope in hand.
     */
    val closeMessageText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_close_message))
    }

    val retryText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_retry))
    }

    val backToBomText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_back_bom))
    }

    val syncText: @Composable RowScope.() -> Unit = {
        Text("Синхронизация")
    }

    /**
     * ColumnScope receiver: this fits column-scoped slots only, unlike the RowScope labels above.
     */
    val unitsSourceText: @Composable ColumnScope.() -> Unit = {
        Text(stringResource(R.string.ui_units_source))
    }

    /**
     * Entries without a receiver fit slots with no receiver scope, such as icon or label
     * parameters.
     */
    val filesIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.renlenia_more),
            contentDescription = stringResource(R.string.ui_files),
        )
    }

    val shareFileText: @Composable () -> Unit = {
        Text("Поделиться / сохранить PDF или Excel")
    }

    val loadMaterialsText: @Composable () -> Unit = {
        Text("Загрузить материалы из Excel / CSV")
    }

    val importRowsText: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_import_rows))
    }

    val exportRowsText: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_export_rows))
    }

    val exportReportText: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_export_report))
    }

    val saveAsCardText: @Composable () -> Unit = {
        Text("Сохранить ведомость как карточку")
    }

    val importPackagesText: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_import_packages))
    }

    val exportPackagesText: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_export_packages))
    }

    val deliveryText: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_delivery))
    }

    /**
     * LazyItemScope receiver lets this be passed directly as lazy-list item content; the
     * EmptyState gets a title and hint from resources plus the BOM tool drawable.
     */
    val emptyBomState: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = stringResource(R.string.ui_empty_bom),
            message = stringResource(R.string.ui_empty_bom_hint),
            iconRes = R.drawable.renlenia_tool_bom,
        )
    }

    /**
     * The contentDescription is a fixed literal, so it is what accessibility services read for
     * this icon.
     */
    val coatingIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.renlenia_tool_coating),
            contentDescription = "Настроить окраску ведомости",
        )
    }

    /**
     * Uses the same drawable as filesIcon, so only the contentDescription tells the two apart for
     * accessibility services.
     */
    val itemActionsIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.renlenia_more),
            contentDescription = "Действия с позицией",
        )
    }

    val shareItemText: @Composable () -> Unit = {
        Text("Поделиться позицией")
    }

    val itemCoatingText: @Composable () -> Unit = {
        Text("Окраска позиции")
    }

    /**
     * Shows the same ui_delete text as deleteText and confirmDeleteText. This one has no receiver,
     * so it fits label slots that the RowScope versions cannot fill.
     */
    val deleteItemText: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_delete))
    }

    /**
     * Another LazyItemScope entry: it shows the ui_shipping_help text as a Notice inside a lazy
     * list.
     */
    val shippingNotice: @Composable LazyItemScope.() -> Unit = {
        Notice(
            text = stringResource(R.string.ui_shipping_help),
        )
    }

    val editText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_edit))
    }

    val deleteText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_delete))
    }

    /**
     * Identical in content and type to deleteText. It is kept as its own field, so one can be
     * changed without affecting the other.
     */
    val confirmDeleteText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_delete))
    }

    /**
     * One of four cancel labels sharing ui_cancel; each is a separate field used for a different
     * action.
     */
    val cancelDeleteText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_cancel))
    }

    val deleteTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_delete_title))
    }

    val addAllText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_add_all))
    }

    val cancelAddText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_cancel))
    }

    val replaceText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_replace))
    }

    val cancelReplaceText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_cancel))
    }

    val replacePackagesText: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_replace_packages))
    }

    val searchMaterialText: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_search_material))
    }

    /**
     * Same EmptyState shape as emptyBomState, but with the no-material strings and the metal
     * drawable.
     */
    val noMaterialState: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = stringResource(R.string.ui_no_material),
            message = stringResource(R.string.ui_no_material_hint),
            iconRes = R.drawable.renlenia_tool_metal,
        )
    }

    val customMetalText: @Composable RowScope.() -> Unit = {
        Text("Металл своего размера и история")
    }

    val pipeHistoryText: @Composable RowScope.() -> Unit = {
        Text("Прежние расчёты труб")
    }

    val concreteHistoryText: @Composable RowScope.() -> Unit = {
        Text("Прежние расчёты бетона")
    }

    val cargoPackageText: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_cargo_package))
    }

    val packageCodeText: @Composable () -> Unit = {
        Text(stringResource(R.string.ui_package_code))
    }

    val cancelPackageText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_cancel))
    }

    val savePackageText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_save))
    }

    /**
     * Like the other RowScope labels, this needs a row-scoped slot.
     */
    val swapText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ui_swap))
    }
}
