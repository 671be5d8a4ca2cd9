package com.dralalin.keyboard.service

/**
 * Whether the inline banner may appear: never in a secure field, never for a premium or
 * ad-disabled user, and only on every [EVERY_NTH_OPEN]th open.
 */
object AdPolicy {

    /** The banner may show on every Nth keyboard open. */
    const val EVERY_NTH_OPEN = 5

    fun shouldShowBanner(openCount: Int, premium: Boolean, secureField: Boolean, adsEnabled: Boolean): Boolean {
        if (!adsEnabled || premium || secureField) return false
        // Zero or negative counts never show; with N = 5, opens 5, 10 and 15 do.
        return openCount >= 1 && openCount % EVERY_NTH_OPEN == 0
    }
}
