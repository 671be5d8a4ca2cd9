/*
 * Enumerates seven named screens, from HOME through ABOUT, in declaration order.
 */
package com.dralalin.keyboard

enum class AppScreen {
    HOME, LANGUAGES, KEYBOARD, DICTIONARY, SETTINGS, HELP, ABOUT
}
