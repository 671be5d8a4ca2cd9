/*
 * Lists the outcomes of checking a premium key: one valid case carrying expiry data, and four
 * failure cases.
 */
package com.dralalin.keyboard.premium.key

sealed interface KeyCheck {
    data class Valid(val expiresAtMillis: Long, val keyId: Int, val expiryDay: Int) : KeyCheck
    data class Expired(val expiresAtMillis: Long) : KeyCheck
    data object WrongDevice : KeyCheck
    data object BadSignature : KeyCheck
    data object BadFormat : KeyCheck
}
