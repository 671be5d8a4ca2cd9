/*
 * The contract that PremiumManager hands status refresh, purchase and restore to. By default a
 * provider reports that purchases are possible and offers only the monthly plan. purchaseMonthly
 * forwards to purchase with MONTH.
 */
package com.dralalin.keyboard.premium

import android.app.Activity

interface PremiumProvider {
    val canPurchase: Boolean
        get() = true

    val supportedPlans: List<PremiumPlan>
        get() = listOf(PremiumPlan.MONTH)

    suspend fun refresh(): PremiumState

    suspend fun purchase(
        activity: Activity?,
        plan: PremiumPlan,
    ): PremiumActionResult

    suspend fun purchaseMonthly(activity: Activity): PremiumActionResult {
        return purchase(activity, PremiumPlan.MONTH)
    }

    suspend fun restore(): PremiumActionResult
}
