/*
 * Where the current premium status came from; it is stored by enum name.
 */
package com.dralalin.keyboard.premium

enum class PremiumSource {
    NONE,
    DEBUG,
    RUSTORE,
    KEY,
}
