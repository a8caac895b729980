/*
 * Assigns a material item to a display group by matching its lowercased type against keyword
 * lists, some only at the start and some anywhere in the text. The branches are tried in a fixed
 * order and the first match wins, so earlier groups take precedence. `of` never returns ALL;
 * anything unmatched becomes OTHER.
 */
package com.renlenia.app.bom

import java.util.Locale

/** Автоматические группы материалов. */
enum class MaterialGroup(val title: String) {
    ALL("Все материалы"),
    PIPE("Трубы и детали"),
    METAL("Металлопрокат"),
    CONCRETE("Бетон и ЖБИ"),
    TIMBER("Дерево и плиты"),
    INSULATION("Утеплитель"),
    BULK("Сыпучие материалы"),
    FASTENER("Крепёж"),
    RIGGING("Такелаж"),
    SCAFFOLD("Леса и опалубка"),
    OTHER("Прочее");

    companion object {
        fun of(item: MaterialItem): MaterialGroup {
            // Lowercasing with Locale.ROOT makes matching ignore letter case and give the same
            // result on any device locale.
            val t = item.type.lowercase(Locale.ROOT)
            // kw matches a keyword anywhere in the type, while st below matches only at its start.
            fun kw(vararg k: String) = k.any { t.contains(it) }
            fun st(vararg k: String) = k.any { t.startsWith(it) }
            return when {
                // Pipe parts are checked first, so a type starting with "труба" is PIPE even if it
                // also contains a later group's keyword.
                st("труба", "отвод", "переход приварной", "тройник", "заглушка", "фланец") -> PIPE
                // The two tie names must equal the whole type, unlike the other checks, which
                // match parts of it.
                t.contains("лесов") || t.contains("опалубк") || st("стойка") ||
                    t in setOf("связь горизонтальная", "связь диагональная") -> SCAFFOLD
                kw("бетон") || st("фб") || kw("жби") || kw("перемычка") ||
                    kw("плита фл") || kw("фундамента фл") || kw("колод") ||
                    kw("бортов") || kw("плита дорож") -> CONCRETE
                // Because this comes before METAL, "лист осп" contains "осп" and becomes TIMBER,
                // not METAL.
                kw("пиломатериал", "фанера", "осп") -> TIMBER
                kw("минераловат", "пенополистирол") -> INSULATION
                kw("песок", "щебень", "гравий") -> BULK
                st("болт", "гайка", "шайба", "шпилька", "анкер") -> FASTENER
                st("канат", "цепь", "талреп", "скоба", "коуш", "зажим", "рым") -> RIGGING
                st("лист", "полоса", "круг", "квадрат", "шестигранник", "уголок",
                    "швеллер", "двутавр", "арматур", "сетка", "профилирован") -> METAL
                else -> OTHER
            }
        }
    }
}
