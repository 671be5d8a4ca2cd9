/*
 * Reports Premium only from PremiumManager's cached state and never sells it. canPurchase is
 * false, purchase always returns an error, and restore returns the refreshed cached state as a
 * success.
 */
package com.dralalin.keyboard.premium

import android.app.Activity
import android.content.Context

class NoPurchasePremiumProvider(private val context: Context) : PremiumProvider {
    override val canPurchase: Boolean = false

    override suspend fun refresh(): PremiumState {
        return PremiumManager.cachedState(context)
    }

    override suspend fun purchase(activity: Activity?, plan: PremiumPlan): PremiumActionResult {
        return PremiumActionResult.Error("Оформление Premium сейчас недоступно")
    }

    override suspend fun restore(): PremiumActionResult {
        return PremiumActionResult.Success(refresh())
    }
}
