/*
 * Sync outcomes: already current, upload, download or conflict.
 */
package com.renlenia.app.field

enum class FieldSyncAction { CURRENT, UPLOAD, DOWNLOAD, CONFLICT }
