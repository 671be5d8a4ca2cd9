/*
 * Compile-time constants for ads, a 480 ms live-spell delay and a result threshold.
 */
package com.dralalin.keyboard

object TestConfig {
    const val ADS_ENABLED: Boolean = true
    const val LIVE_SPELL_DELAY_MS = 480L
    const val SECONDARY_LANGUAGE_MIN_PRIMARY_RESULTS = 5
}
