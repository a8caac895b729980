package com.renlenia.app.server

/**
 * Access state reported by the server for the current account.
 */
data class AccessLease(
    val revision: Long,
    val issued: Long,
    val expires: Long,
    val allowed: Boolean,
    val mode: String,
    val title: String,
    val message: String,
    val starts: Long,
    val minimumVersion: Int,
    val authenticated: Boolean,
    val disabledFeatures: Set<String> = emptySet(),
    val companyId: String? = null,
    val companyName: String = "",
    val readOnly: Boolean = false,
    val ownerId: String? = null,
    val ownerEmail: String = "",
)
