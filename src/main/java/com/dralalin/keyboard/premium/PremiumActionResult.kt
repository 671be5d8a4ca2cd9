/*
 * Outcome of a Premium action: the resulting state or an error message.
 */
package com.dralalin.keyboard.premium

sealed interface PremiumActionResult {
    data class Success(val state: PremiumState) : PremiumActionResult
    data class Error(val message: String) : PremiumActionResult
}
