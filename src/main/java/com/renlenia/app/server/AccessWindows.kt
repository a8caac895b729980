/*
 * Shows at most one dialog over the app while a lease exists. A sign-in dialog appears when the
 * client has no session cookie; otherwise the server's notice for the current lease revision
 * appears until the user closes it. Sign-in, sign-out and backup run as coroutines in the
 * composition's scope. They report through small mutable states that the dialogs read. The closed
 * revision is kept in saveable state, so a recreated screen does not show a closed notice again,
 * while a new revision does show.
 */
package com.renlenia.app.server

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Windows over the app while access holds: the server's notice for this lease, and signing in again when the session has ended. */
@Composable
fun AccessWindows(state: ServiceAccessState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The client is rebuilt each time AccessSignals.revision changes, so the cookie check below
    // reads a new client after that signal.
    val client = remember(AccessSignals.revision) { ServerClient(context.applicationContext) }
    val lease = state.lease ?: return
    // This holds the revision whose notice was last closed. It starts at -1, so a lease whose
    // revision differs from -1 shows its notice until closed.
    var seen by rememberSaveable { mutableLongStateOf(-1L) }
    val exportMessage = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Prefilled with the lease owner's email, so signing in again starts with the same account.
    val identifier = remember { mutableStateOf(lease.ownerEmail) }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // The user picks where to save. A cancelled picker gives a null uri, and nothing is written.
    val backup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch { accessWindowsBackupTask(exportMessage, context, uri) }
    }
    // The sign-in dialog takes priority over the notice and is hidden while the access state is
    // busy. Its empty onDismissRequest keeps it open on back or outside taps.
    if (client.sessionCookie() == null && !state.busy) AlertDialog(
        onDismissRequest = {},
        title = loginMethodsTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Сессия завершена. Войдите снова, чтобы продолжить синхронизацию.")
                OutlinedTextField(identifier.value, { identifier.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value, label = emailOrPhoneLabel, placeholder = emailPlaceholder, singleLine = true)
                OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value, label = passwordLabel, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                TextButton({ openPasswordReset(context) }, content = forgotPasswordContent)
                if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button({ scope.launch { accessSignInTask({}, busy, client, identifier, password, error) } }, enabled = !busy.value && identifier.value.isNotBlank() && password.value.isNotBlank(), content = loginButtonLabel)
        },
        dismissButton = { TextButton({ scope.launch { signOutTask({}, client, error) } }, enabled = !busy.value, content = logOutButtonContent) },
    ) else if (seen != lease.revision && (lease.title.isNotBlank() || lease.message.isNotBlank())) AlertDialog(
        onDismissRequest = { seen = lease.revision },
        title = { Text(lease.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(lease.message)
                TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.service.example/access/"))) }, content = accessTermsButtonContent)
                TextButton({ backup.launch("Renlenia-local-data.zip") }, content = saveBackupLabel)
                if (exportMessage.value.isNotBlank()) Text(exportMessage.value, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton({ seen = lease.revision }, content = closeLabel) },
    )
}
