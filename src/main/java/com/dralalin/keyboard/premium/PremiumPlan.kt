/*
 * The billing periods a provider may offer; purchaseMonthly requests MONTH.
 */
package com.dralalin.keyboard.premium

enum class PremiumPlan {
    MONTH,
    YEAR,
}
