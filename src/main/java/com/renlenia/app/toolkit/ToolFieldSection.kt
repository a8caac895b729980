package com.renlenia.app.toolkit

import androidx.annotation.StringRes

/** Группа полей с заголовком и необязательной подсказкой. */
data class ToolFieldSection(@param:StringRes val title: Int, val keys: Set<String>, @param:StringRes val hint: Int? = null)
