/*
 * Reports invalid input as an IllegalArgumentException that also names the field concerned.
 */
package com.renlenia.app.catalog

class CatalogInputException(val field: String, override val message: String) : IllegalArgumentException(message)
