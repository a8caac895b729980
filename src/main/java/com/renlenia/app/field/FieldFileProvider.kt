/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package com.renlenia.app.field

import androidx.core.content.FileProvider

class FieldFileProvider : FileProvider()
