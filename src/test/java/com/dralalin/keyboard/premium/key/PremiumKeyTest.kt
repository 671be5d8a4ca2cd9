/*
 * Tests Ed25519-signed premium keys and PremiumManager's time arithmetic. Keys are issued with a
 * fixed seed, whose public key BouncyCastle derives, and bound to a DeviceCode computed from an id
 * and a package name. check is given the current time as an argument, so no real clock is
 * involved. The other tests cover how days left are rounded up and how the latest time seen,
 * stored in prefs, stops premium from coming back when the clock is turned back.
 */
package com.dralalin.keyboard.premium.key

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dralalin.keyboard.premium.PremiumManager
import com.dralalin.keyboard.premium.PremiumSource
import com.dralalin.keyboard.premium.PremiumState
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PremiumKeyTest {
    private val day = 86_400_000L
    private val seed = ByteArray(32) { (it * 3).toByte() }
    /**
     * generatePublicKey writes the public key for seed into the new 32-byte array.
     */
    private val pub = ByteArray(32).also { Ed25519.generatePublicKey(seed, 0, it, 0) }
    private val device = DeviceCode.compute("android-id", "com.dralalin.keyboard")
    private val otherDevice = DeviceCode.compute("other-id", "com.dralalin.keyboard")
    /**
     * The expiry instant for day 100, the same day the keys below are issued with.
     */
    private val until = PremiumKey.expiresAt(100)

    @Test fun checkGoesSignatureThenDeviceThenExpiry() {
        val key = PremiumKey.issue(seed, device, 100, 7)
        // A lowercased key still passes, and the last millisecond before until is still valid.
        assertEquals(KeyCheck.Valid(until, 7, 100), PremiumKey.check(key.lowercase(), device, until - 1, pub))
        // A key is already expired at exactly until, so the end is exclusive.
        assertEquals(KeyCheck.Expired(until), PremiumKey.check(key, device, until, pub))
        // A key for another device, already expired: the device is checked before the date,
        // and the signature before both.
        val foreign = PremiumKey.issue(seed, otherDevice, 100, 7)
        assertEquals(KeyCheck.WrongDevice, PremiumKey.check(foreign, device, until + day, pub))
        val otherPub = ByteArray(32).also { Ed25519.generatePublicKey(ByteArray(32) { 1 }, 0, it, 0) }
        // With another public key, the signature fails first, even though the device and the date
        // are wrong too.
        assertEquals(KeyCheck.BadSignature, PremiumKey.check(foreign, device, until + day, otherPub))
        // A payload changed after signing (expiry day 100 → 356) fails the signature.
        val bytes = Base32.decode(key)!!.also { it[6] = 1 }
        assertEquals(KeyCheck.BadSignature, PremiumKey.check(Base32.encode(bytes), device, 0, pub))
        // A truncated key and letters outside the Base32 alphabet both give BadFormat, before any
        // signature check.
        assertEquals(KeyCheck.BadFormat, PremiumKey.check(key.dropLast(8), device, 0, pub))
        assertEquals(KeyCheck.BadFormat, PremiumKey.check("КЛЮЧ", device, 0, pub))
    }

    @Test fun daysLeftRoundsUpAndNeedsActivePremium() {
        val now = 1_000_000L
        fun left(end: Long?, active: Boolean = true) = PremiumManager.daysLeft(PremiumState(active, end), now)
        // Partial days round up: 1 ms left gives 1, a whole day gives 1, a day plus 1 ms gives 2
        // and nothing left gives 0.
        assertEquals(1, left(now + 1))
        assertEquals(1, left(now + day))
        assertEquals(2, left(now + day + 1))
        assertEquals(0, left(now))
        // Without active premium, or without an end date, there is no day count at all.
        assertNull(left(now + day, active = false))
        assertNull(left(null))
    }

    @Test fun trustedNowKeepsTheLatestTimeSeenAgainstClockRollback() {
        // trustedNow returns the larger of the clock and the latest time seen: 1000 against 5000
        // gives 5000.
        assertEquals(5_000L, PremiumManager.trustedNow(1_000L, 5_000L))
        assertEquals(6_000L, PremiumManager.trustedNow(6_000L, 5_000L))
        val prefs = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences(PremiumManager.PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        PremiumManager.writeState(prefs, true, now + 60_000L, PremiumSource.KEY)
        assertTrue(PremiumManager.readCachedState(prefs).isPremium)
        // Time already seen past the end date: the clock turned back does not revive premium.
        prefs.edit().putLong("premium_max_seen_time", now + 120_000L).commit()
        assertFalse(PremiumManager.readCachedState(prefs).isPremium)
    }
}
