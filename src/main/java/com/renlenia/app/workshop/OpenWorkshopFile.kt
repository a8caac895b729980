package com.renlenia.app.workshop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// Loads the picked file, commits it, selects the first part and switches to the
// cut view if the project already has a layout, otherwise to the detail view.
suspend fun openWorkshopFile(
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    projectState: MutableState<WorkshopProject>,
    savedState: MutableState<Boolean>,
    errorState: MutableState<String>,
    store: WorkshopStore,
    readyState: MutableState<Boolean>,
    selectedState: MutableState<String>,
    modeState: MutableState<String>,
) {
    // Any load or decode failure leaves the current project untouched and only sets the error
    // text; a cancellation is passed on.
    try {
        val opened = loadWorkshopProject(context, uri)
        commitProject(scope, projectState, savedState, errorState, store, opened)
        readyState.value = true
        // A project with no parts leaves the selection empty rather than pointing at a missing id.
        selectedState.value = opened.parts.firstOrNull()?.id ?: ""
        // The mode is set last, after the project and selection, so the chosen view opens with its
        // data in place.
        modeState.value = if (opened.layout != null) "cut" else "detail"
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        errorState.value = "Проект не открыт: ${error.message}"
    }
}
