/*
 * Lays out one package card inside a column: its id, its count and three dimensions, its tare, and
 * a row with edit and delete buttons. The buttons' click handlers are built from the card's index
 * and the caller's state holders.
 */
package com.renlenia.app.bom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renlenia.app.R

@Composable
internal fun ColumnScope.PackageCardContent(
    p: CargoPackage,
    editPackage: MutableState<Int?>,
    index: Int,
    packageEditor: MutableState<Boolean>,
    deletePackage: MutableState<Int?>
) {
    Text(
        p.id,
        style = MaterialTheme.typography.titleLarge
    )
    // Order is count, length, width, height, with all three dimensions sharing one unit suffix.
    Text(
        "${p.count} × ${fmt(p.length)} × ${fmt(p.width)} × ${fmt(p.height)} м",
        style = MaterialTheme.typography.bodyLarge
    )
    // A null tareKg shows the unknown-value string instead of a number.
    Text(stringResource(R.string.ui_package_tare, p.tareKg?.let(::fmt) ?: stringResource(R.string.ui_unknown)))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // weight(1f) lets the edit button take the row's free width, and both buttons keep a
        // height of at least 48dp.
        OutlinedButton(
            onClick = EditPackageAction(index, editPackage, packageEditor),
            modifier = Modifier.weight(1f).heightIn(min = 48.dp)
        ) { Text("Изменить") }
        TextButton(
            onClick = DeletePackageAction(index, deletePackage),
            modifier = Modifier.heightIn(min = 48.dp)
        ) { Text("Удалить") }
    }
}
