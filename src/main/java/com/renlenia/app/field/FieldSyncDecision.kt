/*
 * Chooses a sync action by comparing the local hash and remote revision with the last synced base
 * hash and revision.
 */
package com.renlenia.app.field

object FieldSyncDecision {
    /**
     * Branch order matters. For example, local equal to base with base revision 3 and remote
     * revision 4 gives DOWNLOAD. A changed local with remote still 3 gives UPLOAD.
     */
    fun decide(localHash: String?, baseHash: String?, baseRevision: Int?, remoteRevision: Int?, sameRemoteContent: Boolean = false): FieldSyncAction = when {
        localHash == null -> FieldSyncAction.DOWNLOAD
        remoteRevision == null -> FieldSyncAction.UPLOAD
        sameRemoteContent -> FieldSyncAction.CURRENT
        baseHash == null || baseRevision == null -> FieldSyncAction.CONFLICT
        localHash == baseHash && baseRevision == remoteRevision -> FieldSyncAction.CURRENT
        localHash == baseHash -> FieldSyncAction.DOWNLOAD
        baseRevision == remoteRevision -> FieldSyncAction.UPLOAD
        else -> FieldSyncAction.CONFLICT
    }
}
