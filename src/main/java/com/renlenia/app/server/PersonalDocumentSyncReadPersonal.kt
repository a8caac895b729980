/*
 * Reads the given id through the workspace's personal component and returns that result.
 */
package com.renlenia.app.server

import com.renlenia.app.bom.BomWorkspace

internal suspend fun readPersonalDocument(bom: BomWorkspace, id: String) = bom.personal.read(id)
