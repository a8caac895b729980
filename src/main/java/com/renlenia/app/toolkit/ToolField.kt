/*
 * Input fields as a sealed hierarchy; the subtype tells the screen which widget to show.
 */
package com.renlenia.app.toolkit

import androidx.annotation.StringRes

/** Описание поля ввода: экран выбирает виджет по подтипу. */
sealed class ToolField(val key: String, @StringRes val label: Int, @StringRes val hint: Int? = null, val args: List<String> = emptyList()) {
    /**
     * Text forwards no args, so its args are always empty.
     */
    class Text(key: String, label: Int, hint: Int? = null, val maxChars: Int = 240) : ToolField(key, label, hint)
    class Number(key: String, label: Int, hint: Int? = null, args: List<String> = emptyList(), val signed: Boolean = false) : ToolField(key, label, hint, args)
    /**
     * Choice, like Toggle below, passes no hint, so its hint stays null.
     */
    class Choice(key: String, label: Int, val options: List<Pair<String, Int>>) : ToolField(key, label)
    class Toggle(key: String, label: Int) : ToolField(key, label)
}
