/*
 * Shows an in-app update dialog, downloads an APK update through the shared update state, installs
 * it, and verifies the downloaded archive. The host asks the state to check for updates when the
 * screen starts, when the effect first runs, and when a network becomes validated. The dialog and
 * the install step only act while the activity is resumed. An install runs once the state marks it
 * pending and has a ready file, going through the unknown-sources permission screen if needed.
 * verifyApk throws unless the archive's package, version code and single signer fingerprint all
 * match.
 */
package com.renlenia.app.server

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * Defaults to null, so code composed outside a provider sees no update state.
 */
val LocalAppUpdates = staticCompositionLocalOf<AppUpdateState?> { null }

@Composable
fun AppUpdateHost(state: AppUpdateState) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Seeded from the current lifecycle state, so a host composed while already resumed can show
    // the dialog without waiting for the next resume event.
    var appResumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    // Whatever result code comes back from the settings screen, the install permission is read
    // again and reported to the state.
    val installPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        state.permissionResult(canInstall(context))
    }

    // Keyed on lifecycle and state, so the observer and network callback are removed and
    // registered again if either one changes.
    DisposableEffect(lifecycle, state) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) state.check(apkUpdateOnline(context), lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            // appResumed controls both whether the dialog is shown and whether a pending install
            // may start.
            if (event == Lifecycle.Event.ON_RESUME) appResumed = true
            if (event == Lifecycle.Event.ON_PAUSE) appResumed = false
        }
        lifecycle.addObserver(observer)
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only networks with both internet and validated capabilities trigger a check; that check
        // passes online as true directly.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    scope.launch { state.check(true, lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
                }
            }
        }
        // Registration failures are caught, and the registered flag makes onDispose unregister
        // only a callback that was actually registered.
        val registered = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                manager.registerDefaultNetworkCallback(callback)
            else manager.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback
            )
        }.isSuccess
        state.check(apkUpdateOnline(context), lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        onDispose {
            lifecycle.removeObserver(observer)
            if (registered) runCatching { manager.unregisterNetworkCallback(callback) }
        }
    }

    // Runs again whenever resume state or the pending flag changes, but acts only when both are
    // true and a ready file exists.
    LaunchedEffect(appResumed, state.installPending) {
        if (!appResumed || !state.installPending) return@LaunchedEffect
        val file = state.readyFile ?: return@LaunchedEffect
        // Consumed before any attempt, so it happens even when permission is missing or the
        // install throws.
        state.consumeInstall()
        try {
            // Without permission, awaitingPermission disables the confirm button and the
            // unknown-sources settings screen opens; the launcher callback reports the outcome.
            if (!canInstall(context)) {
                state.awaitingPermission = true
                installPermission.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:com.renlenia.app.preview")))
                return@LaunchedEffect
            }
            // The FileProvider content URI plus the read-grant flag lets the package installer
            // open the private file; any exception here, such as a path the provider does not
            // cover, ends in installFailed.
            val uri = FileProvider.getUriForFile(context, "com.renlenia.app.preview.renlenia.field", file)
            context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            state.dismiss()
        } catch (e: Exception) {
            state.installFailed()
        }
    }

    // A null offer hides the dialog, so it disappears while the app is paused.
    val offer = if (appResumed) state.offer else null
    offer?.let { release ->
        AlertDialog(
            onDismissRequest = { state.dismiss() },
            confirmButton = {
                TextButton(
                    onClick = { state.download(context) },
                    enabled = !state.downloading && !state.awaitingPermission
                ) { Text(if (state.readyFile != null) "Установить" else "Обновить") }
            },
            dismissButton = {
                TextButton(onClick = { state.dismiss() }) { Text(if (state.downloading) "Отмена" else "Позже") }
            },
            title = { Text("Доступно обновление") },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("Меролад · ${release.version}", style = MaterialTheme.typography.titleMedium)
                    Text(release.notes.ifBlank { "Улучшения и исправления приложения" })
                    // Bytes are divided by 1,048,576 and formatted with one decimal in the Russian
                    // locale, for example 15,728,640 bytes gives "15,0".
                    Text("Размер: ${String.format(Locale.forLanguageTag("ru"), "%.1f", release.size / 1_048_576.0)} МБ", style = MaterialTheme.typography.bodySmall)
                    if (state.downloading) { LinearProgressIndicator(Modifier.fillMaxWidth()); Text("Скачиваем и проверяем обновление…") }
                    if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
                }
            }
        )
    }
}

/**
 * Returns true only when the active network has both internet and validated capabilities; no
 * active network, null capabilities or any thrown exception all give false.
 */
fun apkUpdateOnline(context: Context): Boolean = runCatching {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    manager.getNetworkCapabilities(manager.activeNetwork)?.let {
        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } ?: false
}.getOrDefault(false)

/**
 * Below API 26 there is no per-app install permission to check, so installing is treated as
 * allowed.
 */
private fun canInstall(context: Context): Boolean = Build.VERSION.SDK_INT < 26 || context.packageManager.canRequestPackageInstalls()

/**
 * Returns normally only for a matching archive; otherwise it throws IllegalArgumentException from
 * requireNotNull or require, including when the archive cannot be parsed.
 */
internal fun verifyApk(context: Context, file: File, release: ApkRelease) {
    val flags = if (Build.VERSION.SDK_INT >= 28)
        PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    val info = requireNotNull(context.packageManager.getPackageArchiveInfo(file.absolutePath, flags))
    val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    // The version code must equal release.code exactly, so both older and newer archives are
    // rejected.
    require(info.packageName == "com.renlenia.app.preview" && code == release.code.toLong())
    val signers = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
    // A missing signer list or more than one signer is rejected before the fingerprint step.
    require(signers != null && signers.size == 1)
    // The single signing certificate must match the expected SHA-256 fingerprint.
    val actual = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    // Each byte is masked with 0xff so negative bytes print as two hex digits, for example -1
    // becomes "ff", and the lowercase result is compared as an exact string.
    require(actual == "057c80c1414efd6f9fa3ec7cdbb076210badcdb79c7eae0d5e26135f0d555a74")
}
