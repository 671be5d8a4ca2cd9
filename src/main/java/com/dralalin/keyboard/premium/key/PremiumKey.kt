package com.dralalin.keyboard.premium.key

import java.security.NoSuchAlgorithmException
import org.bouncycastle.math.ec.rfc8032.Ed25519 as Rfc8032

/** Ed25519 on raw keys: a 32-byte seed or public key, 64-byte signatures (BouncyCastle). */
private object Ed25519 {
    fun sign(seed: ByteArray, msg: ByteArray) = ByteArray(Rfc8032.SIGNATURE_SIZE).also { Rfc8032.sign(seed, 0, msg, 0, msg.size, it, 0) }
    fun verify(pub: ByteArray, msg: ByteArray, sig: ByteArray) = Rfc8032.verify(sig, 0, pub, 0, msg, 0, msg.size)
}

object PremiumKey {
    const val VERSION = 1
    const val PAYLOAD = 10                                 // version, device (5), expiry day (2), key id (2)
    const val EPOCH_MILLIS = 1704067200000L               // 2024-01-01
    private const val DAY = 86_400_000L

    /** Time at which the key stops being valid: the start of the day after [expiryDay]. */
    fun expiresAt(expiryDay: Int): Long = EPOCH_MILLIS + (expiryDay + 1L) * DAY

    /** Binary payload the Ed25519 signature covers. */
    fun payload(deviceCode: String, expiryDay: Int, keyId: Int): ByteArray {
        val dev = Base32.decode(DeviceCode.normalize(deviceCode))
            ?: error("bad device code")
        // A device code must decode to exactly 5 bytes, filling payload bytes 1 to 5.
        require(dev.size == DeviceCode.BYTES)
        // Big-endian; expiryDay and keyId keep only their low 16 bits, so values above 65535 wrap.
        return byteArrayOf(VERSION.toByte()) + dev + byteArrayOf(
            (expiryDay shr 8).toByte(), expiryDay.toByte(),
            (keyId shr 8).toByte(), keyId.toByte(),
        )
    }

    /** Signs a key for a device code. Returns grouped Base32. */
    @Throws(NoSuchAlgorithmException::class)
    fun issue(seed: ByteArray, deviceCode: String, expiryDay: Int, keyId: Int): String {
        val p = payload(deviceCode, expiryDay, keyId)
        return Base32.group(Base32.encode(p + Ed25519.sign(seed, p)))
    }

    /** Verifies a key, then checks device binding and expiry.
     *  Order: signature first → device match → expiry. */
    fun check(key: String, deviceCode: String, nowMillis: Long, publicKey: ByteArray): KeyCheck {
        val b = Base32.decode(key) ?: return KeyCheck.BadFormat
        // 74 bytes is the 10-byte payload plus a 64-byte Ed25519 signature.
        if (b.size != PAYLOAD + Rfc8032.SIGNATURE_SIZE || b[0] != VERSION.toByte()) return KeyCheck.BadFormat
        val p = b.copyOf(PAYLOAD)
        if (!Ed25519.verify(publicKey, p, b.copyOfRange(PAYLOAD, b.size))) return KeyCheck.BadSignature
        // An undecodable device code counts as a device mismatch, not a format error, because the
        // key itself has already passed.
        val dev = Base32.decode(DeviceCode.normalize(deviceCode)) ?: return KeyCheck.WrongDevice
        if (!p.copyOfRange(1, 1 + DeviceCode.BYTES).contentEquals(dev)) return KeyCheck.WrongDevice
        // Big-endian 16-bit fields, masked so bytes of 0x80 or more don't sign-extend; e.g. 0x01,
        // 0x2C gives 300.
        val expiryDay = ((p[6].toInt() and 0xFF) shl 8) or (p[7].toInt() and 0xFF)
        val keyId = ((p[8].toInt() and 0xFF) shl 8) or (p[9].toInt() and 0xFF)
        // Expired from exactly until onward: expiryDay 0 ends at EPOCH_MILLIS + 86_400_000.
        val until = expiresAt(expiryDay)
        return if (nowMillis >= until) KeyCheck.Expired(until) else KeyCheck.Valid(until, keyId, expiryDay)
    }

    fun hex(s: String): ByteArray = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
