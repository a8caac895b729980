/*
 * Shows a dialog with one of two QR images, picked by a local toggle: the site code by default, or
 * the APK download code after the APK button is pressed. Both the close button and dismissal call
 * onClose, so the caller decides whether the dialog stays on screen.
 */
package com.renlenia.app.server

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.renlenia.app.R

@Composable
fun RenleniaQrDialog(onClose: () -> Unit) {
    // Remembered only while this composition lives, so each time the dialog enters composition it
    // starts on the site code again.
    var showApk by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Закрыть", maxLines = 1) } },
        title = { Text("QR-код") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The two buttons only set the toggle; pressing the one already selected
                    // changes nothing.
                    TextButton(onClick = { showApk = false }) { Text("brand-site.example", maxLines = 1) }
                    TextButton(onClick = { showApk = true }) { Text("APK", maxLines = 1) }
                }
                // The image, its content description and the caption below all read the same flag,
                // so they always switch together.
                Image(
                    painterResource(if (showApk) R.drawable.renlenia_qr_download else R.drawable.renlenia_qr_site),
                    if (showApk) "QR-код скачивания APK" else "QR-код сайта",
                    Modifier.fillMaxWidth().height(250.dp),
                )
                Text(if (showApk) "Скачать актуальную APK" else "brand-site.example")
            }
        },
    )
}
