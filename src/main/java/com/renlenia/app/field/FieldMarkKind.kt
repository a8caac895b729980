/*
 * Lists the kinds of mark that FieldMark validates differently.
 */
package com.renlenia.app.field

enum class FieldMarkKind { NOTE, DIMENSION, LENGTH, AREA }
