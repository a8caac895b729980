/*
 * Keeps Compose-observable state for in-app updates: it checks a public release feed, offers a
 * newer APK, downloads and verifies it, and signals when installation should start. `check` runs
 * only when `ApkUpdatePolicy.begin` allows it and then sets `offer`. `download` works from that
 * offer, sets `readyFile` and raises `installPending`. The UI then calls `consumeInstall`,
 * `permissionResult` or `installFailed`, and `dismiss` resets everything. Coroutines run on a
 * main-immediate scope that `onCleared` cancels.
 */
package com.renlenia.app.server

import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.renlenia.app.BuildConfig
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateState : ViewModel() {
    var checking by mutableStateOf(false)
        private set
    var downloading by mutableStateOf(false)
        private set
    var offer by mutableStateOf<ApkRelease?>(null)
        private set
    internal var readyFile: File? = null
        private set
    var error by mutableStateOf("")
        private set
    var manualMessage by mutableStateOf("")
        private set
    internal var installPending by mutableStateOf(false)
        private set
    internal var awaitingPermission = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val policy = ApkUpdatePolicy()
    private val publicClient = PublicApkUpdates()
    private var downloadJob: Job? = null

    fun check(online: Boolean, foreground: Boolean = true, manual: Boolean = false) {
        // An offer that is on screen or a download in progress is never replaced by a new check.
        if (offer != null || downloading) return
        // Every check that passes `begin` reaches `policy.complete` in the finally block, whether
        // it succeeds, fails or is cancelled.
        if (!policy.begin(SystemClock.elapsedRealtime(), online, foreground, manual)) {
            if (manual && !online) {
                manualMessage = "Нет интернета. Проверка повторится при подключении."
            }
            return
        }
        checking = true
        if (manual) manualMessage = "Проверяем обновление…"
        scope.launch {
            var succeeded = false
            try {
                val release = withContext(Dispatchers.IO) { publicClient.latest(Build.VERSION.SDK_INT) }
                // This flag only records that the fetch returned, so a release that is not offered
                // still counts as a success for `complete`.
                succeeded = true
                if (policy.shouldOffer(release.code, BuildConfig.VERSION_CODE, manual)) {
                    offer = release
                    error = ""
                    // A new offer clears `readyFile`, so a file from an earlier offer is not
                    // installed.
                    readyFile = null
                }
                if (manual) {
                    // This compares version codes directly, so it can report an update even when
                    // `shouldOffer` declined it; for example, release 42 against installed 41
                    // reads as available.
                    manualMessage = if (release.code > BuildConfig.VERSION_CODE) {
                        "Доступно обновление"
                    } else {
                        "Установлена актуальная версия"
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends cancelled instead of showing the
                // failure message.
                throw error
            } catch (_: Exception) {
                if (manual) {
                    manualMessage = "Не удалось проверить обновление. Повторите позже."
                }
            } finally {
                checking = false
                policy.complete(SystemClock.elapsedRealtime(), succeeded)
            }
        }
    }

    fun download(context: Context) {
        val release = offer ?: return
        // `awaitingPermission` blocks a new download while the install-permission flow is still
        // open.
        if (downloading || awaitingPermission) return
        downloading = true
        error = ""
        val appContext = context.applicationContext
        downloadJob = scope.launch {
            try {
                readyFile = withContext(Dispatchers.IO) {
                    val directory = File(appContext.cacheDir, "renlenia_field_share").apply { mkdirs() }
                    // For code 42 and a hash starting "abcdef012345", the file is
                    // "Renlenia-42-abcdef012345.apk".
                    val destination = File(directory, "Renlenia-${release.code}-${release.sha256.take(12)}.apk")
                    // The captured IO context lets the download callback detect cancellation, so
                    // `dismiss` can stop a transfer.
                    val cancellationContext = coroutineContext
                    publicClient.download(release, destination) { cancellationContext.ensureActive() }
                        .also { verifyApk(appContext, it, release) }
                }
                // This is reached only after `verifyApk` returns without throwing.
                installPending = true
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                error = "Не удалось подготовить обновление. Проверьте интернет и повторите."
            } finally {
                downloading = false
            }
        }
    }

    fun dismiss() {
        // The dismissed code goes to `defer` before `offer` is cleared.
        offer?.let { policy.defer(it.code) }
        downloadJob?.cancel()
        downloadJob = null
        offer = null
        readyFile = null
        installPending = false
        error = ""
    }

    internal fun consumeInstall() {
        installPending = false
    }

    internal fun permissionResult(granted: Boolean) {
        awaitingPermission = false
        // A grant with no `readyFile` falls through to the error branch.
        if (granted && offer != null && readyFile != null) installPending = true
        else if (offer != null) {
            error = "Чтобы установить APK, разрешите обновления из Меролада в настройках Android."
        }
    }

    internal fun installFailed() {
        awaitingPermission = false
        error = "Android не открыл установку. Повторите попытку."
    }

    override fun onCleared() {
        // Cancelling the scope stops any running check or download.
        scope.cancel()
    }
}
