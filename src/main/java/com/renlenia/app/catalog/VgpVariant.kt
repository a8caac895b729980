/*
 * Names the variants a catalog pipe's optional variant field may hold.
 */
package com.renlenia.app.catalog

enum class VgpVariant { LIGHT, ORDINARY, REINFORCED, ROLLED_THREAD }
