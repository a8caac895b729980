/*
 * Separates one-size photo attachments from PDF attachments, which may carry page scales.
 */
package com.renlenia.app.field

enum class FieldAssetKind { PHOTO, PDF }
