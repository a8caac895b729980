/*
 * Callable that, when invoked, makes the given document the workspace's active one.
 */
package com.renlenia.app.field

internal class SetActiveDocument(private val field: FieldWorkspace, private val document: FieldDocument) : () -> Unit {
    override fun invoke() { field.activeId = document.id }
}
