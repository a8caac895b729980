package com.renlenia.app.catalog

/** Тип контента элемента списка по умолчанию: всегда null. */
val DefaultContentType: ((Any?) -> Any?) =
    { null }
