package com.dralalin.keyboard.premium.key

import java.security.MessageDigest

object DeviceCode {
    /** sha256 prefix length: 5 bytes → 8 base32 chars. */
    const val BYTES = 5

    /** Device code derived from the Android ID and package name, grouped in
     *  fours, e.g. "ABCD-EFGH". */
    fun compute(androidId: String, packageName: String): String {
        val h = MessageDigest.getInstance("SHA-256")
            .digest("mari-keyboard-device:$androidId:$packageName".toByteArray(Charsets.UTF_8))
        // 5 bytes are 40 bits, which is exactly 8 base32 chars, shown as "XXXX-XXXX". normalize()
        // later strips the dash.
        return Base32.group(Base32.encode(h.copyOf(BYTES)), 4)
    }

    /** Normalize user input: upper-case, keeping only letters and digits. */
    fun normalize(code: String): String =
        code.uppercase().filter { it.isLetterOrDigit() }
}
