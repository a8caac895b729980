package com.renlenia.app.bom

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.renlenia.app.R
import com.renlenia.app.design.EmptyState
import com.renlenia.app.design.Notice

// Shared, non-capturing composable content used by the BOM screen.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsBomScreen {

    /**
     * Each entry is created once and reused, so every screen that shows this text gets the same
     * lambda instance and Compose can skip recomposing it when nothing else changes.
     */
    val closeMessageText = composableLambdaInstance(
        key = 1914099928,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_close_message))
    } as Function3<RowScope, Composer, Int, Unit>

    val retryText = composableLambdaInstance(
        key = 173935685,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_retry))
    } as Function3<RowScope, Composer, Int, Unit>

    val backToBomText = composableLambdaInstance(
        key = 1277992494,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_back_bom))
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * This label is a literal and does not follow the app locale, unlike the neighbouring entries
     * that read string resources.
     */
    val syncText = composableLambdaInstance(
        key = -1060896982,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text("Синхронизация")
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * The ColumnScope receiver means this entry only fits slots whose content runs in a column;
     * the RowScope entries cannot be swapped in here.
     */
    val unitsSourceText = composableLambdaInstance(
        key = 1553838499,
        tracked = false,
    ) @Composable { scope: ColumnScope ->
        Text(stringResource(R.string.ui_units_source))
    } as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * Two-argument entries take only the composer and change flags, for slots with no receiver
     * scope such as icon or label parameters.
     */
    val filesIcon = composableLambdaInstance(
        key = 1640492126,
        tracked = false,
    ) @Composable {
        // The content description gives the icon a spoken label; leaving it out would make the
        // button silent for accessibility services.
        Icon(
            painter = painterResource(R.drawable.renlenia_more),
            contentDescription = stringResource(R.string.ui_files),
        )
    } as Function2<Composer, Int, Unit>

    val shareFileText = composableLambdaInstance(
        key = -1170553593,
        tracked = false,
    ) @Composable {
        Text("Поделиться / сохранить PDF или Excel")
    } as Function2<Composer, Int, Unit>

    val loadMaterialsText = composableLambdaInstance(
        key = -1500634526,
        tracked = false,
    ) @Composable {
        Text("Загрузить материалы из Excel / CSV")
    } as Function2<Composer, Int, Unit>

    val importRowsText = composableLambdaInstance(
        key = -1013019074,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.ui_import_rows))
    } as Function2<Composer, Int, Unit>

    val exportRowsText = composableLambdaInstance(
        key = -1411731841,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.ui_export_rows))
    } as Function2<Composer, Int, Unit>

    val exportReportText = composableLambdaInstance(
        key = -1810444608,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.ui_export_report))
    } as Function2<Composer, Int, Unit>

    val saveAsCardText = composableLambdaInstance(
        key = -393215783,
        tracked = false,
    ) @Composable {
        Text("Сохранить ведомость как карточку")
    } as Function2<Composer, Int, Unit>

    val importPackagesText = composableLambdaInstance(
        key = 2085809921,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.ui_import_packages))
    } as Function2<Composer, Int, Unit>

    val exportPackagesText = composableLambdaInstance(
        key = 1687097154,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.ui_export_packages))
    } as Function2<Composer, Int, Unit>

    val deliveryText = composableLambdaInstance(
        key = -1273264869,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.ui_delivery))
    } as Function2<Composer, Int, Unit>

    /**
     * LazyItemScope entries are meant for single item slots of a lazy list, shown here when the
     * list has no rows.
     */
    val emptyBomState = composableLambdaInstance(
        key = -2035298576,
        tracked = false,
    ) @Composable { scope: LazyItemScope ->
        EmptyState(
            title = stringResource(R.string.ui_empty_bom),
            message = stringResource(R.string.ui_empty_bom_hint),
            iconRes = R.drawable.renlenia_tool_bom,
        )
    } as Function3<LazyItemScope, Composer, Int, Unit>

    val coatingIcon = composableLambdaInstance(
        key = 1743305600,
        tracked = false,
    ) @Composable {
        // The description is a literal here, while the other icon uses a string resource, so this
        // one stays the same in every locale.
        Icon(
            painter = painterResource(R.drawable.renlenia_tool_coating),
            contentDescription = "Настроить окраску ведомости",
        )
    } as Function2<Composer, Int, Unit>

    val itemActionsIcon = composableLambdaInstance(
        key = 1721367147,
        tracked = false,
    ) @Composable {
        Icon(
            painter = painterResource(R.drawable.renlenia_more),
            contentDescription = "Действия с позицией",
        )
    } as Function2<Composer, Int, Unit>

    val shareItemText = composableLambdaInstance(
        key = -2078071582,
        tracked = false,
    ) @Composable {
        Text("Поделиться позицией")
    } as Function2<Composer, Int, Unit>

    val itemCoatingText = composableLambdaInstance(
        key = 768332939,
        tracked = false,
    ) @Composable {
        Text("Окраска позиции")
    } as Function2<Composer, Int, Unit>

    val deleteItemText = composableLambdaInstance(
        key = -1513391510,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.ui_delete))
    } as Function2<Composer, Int, Unit>

    /**
     * The notice is a single lazy-list item, so it scrolls together with the rows rather than
     * staying pinned in place.
     */
    val shippingNotice = composableLambdaInstance(
        key = -708846257,
        tracked = false,
    ) @Composable { scope: LazyItemScope ->
        Notice(
            text = stringResource(R.string.ui_shipping_help),
        )
    } as Function3<LazyItemScope, Composer, Int, Unit>

    val editText = composableLambdaInstance(
        key = -181383744,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_edit))
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * This entry and confirmDeleteText draw the same string but keep separate keys, so each button
     * slot owns its own group.
     */
    val deleteText = composableLambdaInstance(
        key = 1033672459,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_delete))
    } as Function3<RowScope, Composer, Int, Unit>

    val confirmDeleteText = composableLambdaInstance(
        key = 816413161,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_delete))
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * All the cancel labels read the same resource, but each slot has its own instance and key;
     * merging them means keeping the remaining key unique.
     */
    val cancelDeleteText = composableLambdaInstance(
        key = -591312789,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_cancel))
    } as Function3<RowScope, Composer, Int, Unit>

    val deleteTitleText = composableLambdaInstance(
        key = -1701390032,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.ui_delete_title))
    } as Function2<Composer, Int, Unit>

    val addAllText = composableLambdaInstance(
        key = 558802028,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_add_all))
    } as Function3<RowScope, Composer, Int, Unit>

    val cancelAddText = composableLambdaInstance(
        key = -314863574,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_cancel))
    } as Function3<RowScope, Composer, Int, Unit>

    val replaceText = composableLambdaInstance(
        key = 1638344075,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_replace))
    } as Function3<RowScope, Composer, Int, Unit>

    val cancelReplaceText = composableLambdaInstance(
        key = 764678473,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_cancel))
    } as Function3<RowScope, Composer, Int, Unit>

    val replacePackagesText = composableLambdaInstance(
        key = -501063132,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.ui_replace_packages))
    } as Function2<Composer, Int, Unit>

    val searchMaterialText = composableLambdaInstance(
        key = 2077914509,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.ui_search_material))
    } as Function2<Composer, Int, Unit>

    val noMaterialState = composableLambdaInstance(
        key = -1817463113,
        tracked = false,
    ) @Composable { scope: LazyItemScope ->
        EmptyState(
            title = stringResource(R.string.ui_no_material),
            message = stringResource(R.string.ui_no_material_hint),
            iconRes = R.drawable.renlenia_tool_metal,
        )
    } as Function3<LazyItemScope, Composer, Int, Unit>

    val customMetalText = composableLambdaInstance(
        key = -1849151945,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text("Металл своего размера и история")
    } as Function3<RowScope, Composer, Int, Unit>

    val pipeHistoryText = composableLambdaInstance(
        key = -1281229536,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text("Прежние расчёты труб")
    } as Function3<RowScope, Composer, Int, Unit>

    val concreteHistoryText = composableLambdaInstance(
        key = 1620804351,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text("Прежние расчёты бетона")
    } as Function3<RowScope, Composer, Int, Unit>

    val cargoPackageText = composableLambdaInstance(
        key = 1233032810,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.ui_cargo_package))
    } as Function2<Composer, Int, Unit>

    val packageCodeText = composableLambdaInstance(
        key = 370108473,
        tracked = false,
    ) @Composable {
        Text(stringResource(R.string.ui_package_code))
    } as Function2<Composer, Int, Unit>

    val cancelPackageText = composableLambdaInstance(
        key = -1204443377,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_cancel))
    } as Function3<RowScope, Composer, Int, Unit>

    val savePackageText = composableLambdaInstance(
        key = -871800239,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_save))
    } as Function3<RowScope, Composer, Int, Unit>

    val swapText = composableLambdaInstance(
        key = 1179099785,
        tracked = false,
    ) @Composable { scope: RowScope ->
        Text(stringResource(R.string.ui_swap))
    } as Function3<RowScope, Composer, Int, Unit>
}
