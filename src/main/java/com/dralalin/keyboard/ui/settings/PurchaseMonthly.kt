/*
 * Starts the monthly purchase through PremiumManager and turns its result into a message for the
 * settings screen.
 */
package com.dralalin.keyboard.ui.settings

import android.app.Activity

import androidx.compose.runtime.MutableState

import com.dralalin.keyboard.premium.PremiumActionResult
import com.dralalin.keyboard.premium.PremiumManager

internal suspend fun purchaseMonthly(
    activity: Activity,
    message: MutableState<String?>,
    upsell: MutableState<Boolean>
) {
    val result = PremiumManager.purchaseMonthly(activity)
    message.value = when (result) {
        is PremiumActionResult.Success -> "Premium активирован"
        is PremiumActionResult.Error -> result.message
    }
    // The upsell is hidden whatever the outcome, so an error shows only as the message.
    upsell.value = false
}
