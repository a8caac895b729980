package com.renlenia.app.design

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.renlenia.app.R

/**
 * Icon-only back button whose content description comes from a string resource, so screen readers
 * announce it.
 */
@Composable
fun RenleniaBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier,
    ) {
        Icon(
            painterResource(R.drawable.renlenia_arrow_back),
            contentDescription = stringResource(R.string.ui_back),
        )
    }
}
