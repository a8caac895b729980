/*
 * Key, title and hint of a hub tool, compared field by field.
 */
package com.renlenia.app

data class HubTool(
    val key: String,
    val title: String,
    val hint: String,
)
