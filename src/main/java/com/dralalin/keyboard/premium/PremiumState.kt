/*
 * A snapshot of premium status; a null expiresAtMillis means there is no expiry.
 */
package com.dralalin.keyboard.premium

data class PremiumState(
    val isPremium: Boolean,
    val expiresAtMillis: Long? = null,
    val source: PremiumSource = PremiumSource.NONE,
    val statusMessage: String? = null,
)
