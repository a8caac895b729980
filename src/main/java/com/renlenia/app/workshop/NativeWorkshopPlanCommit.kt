/*
 * Builds a cut plan and then shows and stores the project. planAndCommit computes the layout on
 * Dispatchers.Default and hands the updated project to commitProject. commitProject puts the
 * project on screen at once and saves it in a coroutine launched in scope. saved stays false until
 * that save succeeds. busy is set false on every exit from planAndCommit.
 */
package com.renlenia.app.workshop

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Computes the cut plan off the main thread and commits it to the project.
suspend fun planAndCommit(
    candidate: WorkshopProject,
    scope: CoroutineScope,
    project: MutableState<WorkshopProject>,
    saved: MutableState<Boolean>,
    error: MutableState<String>,
    store: WorkshopStore,
    mode: MutableState<String>,
    currentSheet: MutableState<Int>,
    selectedPiece: MutableState<CutPlacement?>,
    busy: MutableState<Boolean>,
) {
    // CancellationException is rethrown so that cancellation ends the coroutine instead of being
    // shown as an error.
    try {
        val plan = withContext(Dispatchers.Default) { WorkshopEngine.plan(candidate) }
        // The computed plan replaces the candidate's layout.
        commitProject(scope, project, saved, error, store, candidate.copy(layout = plan))
        // The view switches to cut mode on the first sheet, and the selection is cleared because
        // placements now come from the new plan.
        setMode(mode, "cut"); setCurrentSheet(currentSheet, 0); setSelectedPiece(selectedPiece, null)
    } catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) {
        // On failure, project, mode and sheet keep their previous values. A failure with a null
        // message leaves error empty.
        setError(error, failure.message.orEmpty())
    } finally { setBusy(busy, false) }
}

// Puts the next project on screen and saves it on the device in the background.
fun commitProject(
    scope: CoroutineScope,
    project: MutableState<WorkshopProject>,
    saved: MutableState<Boolean>,
    error: MutableState<String>,
    store: WorkshopStore,
    next: WorkshopProject,
) {
    // saved is cleared before the save is launched, so the screen shows unsaved state until the
    // store confirms.
    project.value = next; saved.value = false
    scope.launch {
        // A successful save also clears any earlier error text.
        try { store.save(next); saved.value = true; error.value = "" } catch (failure: Exception) { error.value = "Проект не сохранён: ${failure.message}" }
    }
}
