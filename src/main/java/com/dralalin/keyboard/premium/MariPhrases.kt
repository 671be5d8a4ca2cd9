/*
 * Holds a fixed, ordered list of twelve short Cyrillic phrases, exposed as the read-only list
 * meadow.
 */
package com.dralalin.keyboard.premium

object MariPhrases {
    val meadow = listOf(
        "Салам!",
        "Тау!",
        "Кугу тау!",
        "Поро эр!",
        "Поро кече!",
        "Поро кас!",
        "Кузе илет?",
        "Сай!",
        "Йӧра.",
        "Чеверын!",
        "Пайрем дене!",
        "Шочмо кече дене!",
    )
}
