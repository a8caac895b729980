/*
 * A fixed, in-memory list of reference cards. It stores only resource IDs, so the text must be
 * resolved into ReferenceText before ReferenceSearch can match it.
 */
package com.renlenia.app.reference

import com.renlenia.app.R

object ReferenceCatalog {
    const val VERSION = "reference-ru-1.0-2026-10-01"

    /**
     * Ids must stay unique because favorites are stored and looked up by id. Cards OT-RU-002 and
     * OT-RU-003 share the same source and url resources.
     */
    val cards = listOf(
        ReferenceCard("OT-RU-001", R.string.ref_call_title, R.string.ref_call_body, R.string.ref_call_source, R.string.ref_call_url, R.string.ref_call_section),
        ReferenceCard("OT-RU-002", R.string.ref_check_title, R.string.ref_check_body, R.string.ref_fire_source, R.string.ref_fire_url, R.string.ref_check_section),
        ReferenceCard("OT-RU-003", R.string.ref_co2_title, R.string.ref_co2_body, R.string.ref_fire_source, R.string.ref_fire_url, R.string.ref_co2_section),
    )
}
