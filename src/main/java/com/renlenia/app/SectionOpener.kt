/*
 * Binds the field workspace and both navigation state holders into a one-argument function, so
 * callers pass only a section key to open.
 */
package com.renlenia.app

import androidx.compose.runtime.MutableState
import com.renlenia.app.field.FieldWorkspace

internal class SectionOpener(
    private val field: FieldWorkspace,
    private val sectionDelegate: MutableState<String>,
    private val toolDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(section: String) = open(field, sectionDelegate, toolDelegate, section)
}
