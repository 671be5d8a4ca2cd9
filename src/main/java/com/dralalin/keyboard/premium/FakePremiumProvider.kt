/*
 * Grants a local, time-limited Premium without any billing. purchase writes an active state with
 * an expiry time into the shared Premium preferences. refresh and restore only read that cached
 * state back through PremiumManager. clearForDebug writes an inactive state to the same store, so
 * later reads report no Premium.
 */
package com.dralalin.keyboard.premium

import android.app.Activity
import android.content.Context
import android.text.format.DateUtils

class FakePremiumProvider(context: Context) : PremiumProvider {
    private val prefs = context.applicationContext.getSharedPreferences(
        PremiumManager.PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    override val supportedPlans: List<PremiumPlan> = listOf(PremiumPlan.MONTH, PremiumPlan.YEAR)

    override suspend fun refresh(): PremiumState {
        return PremiumManager.readCachedState(prefs)
    }

    override suspend fun purchase(activity: Activity?, plan: PremiumPlan): PremiumActionResult {
        // YEAR gives 365 days and every other plan 30, so MONTH bought at time T expires at T + 30
        // × 86,400,000 ms.
        val days = if (plan == PremiumPlan.YEAR) 365L else 30L
        val expiresAt = System.currentTimeMillis() + days * DateUtils.DAY_IN_MILLIS
        PremiumManager.writeState(
            prefs = prefs,
            active = true,
            until = expiresAt,
            source = PremiumSource.DEBUG,
            status = "Тестовый Premium активирован",
        )
        return PremiumActionResult.Success(PremiumManager.readCachedState(prefs))
    }

    override suspend fun restore(): PremiumActionResult {
        return PremiumActionResult.Success(PremiumManager.readCachedState(prefs))
    }

    fun clearForDebug() {
        PremiumManager.writeState(
            prefs = prefs,
            active = false,
            until = null,
            source = PremiumSource.NONE,
            status = "Тестовый Premium сброшен",
        )
    }
}
