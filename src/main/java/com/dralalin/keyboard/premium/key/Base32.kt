package com.dralalin.keyboard.premium.key

import java.io.ByteArrayOutputStream

/**
 * Unpadded RFC 4648 base32, as used by the device-code activation-key scheme.
 */
object Base32 {

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /** Upper-case, unpadded base32 of the given bytes. */
    fun encode(data: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in data) {
            // Only the low `bits` bits are read. Older high bits overflow harmlessly because every
            // read is masked.
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                out.append(ALPHABET[(buffer shr (bits - 5)) and 0x1F])
                bits -= 5
            }
        }
        // The 1–4 leftover bits are left-aligned and zero-filled. A 5-byte input is 40 bits, which
        // is exactly 8 chars with no tail.
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 0x1F])
        return out.toString()
    }

    /** Tolerant decode: case-insensitive, ignores whitespace/dashes, and treats
     *  0→O, 1→I, 8→B (the classic base32 transcription fixes). Null on an
     *  invalid character. */
    fun decode(text: String): ByteArray? {
        val clean = text.uppercase()
            .filter { !it.isWhitespace() && it != '-' }
            .replace('0', 'O').replace('1', 'I').replace('8', 'B')
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in clean) {
            val v = ALPHABET.indexOf(c)
            if (v < 0) return null
            buffer = (buffer shl 5) or v
            bits += 5
            // Trailing bits short of a full byte are dropped. This drops the encoder's zero fill,
            // so 8 chars give 5 bytes.
            if (bits >= 8) {
                out.write((buffer shr (bits - 8)) and 0xFF)
                bits -= 8
            }
        }
        return out.toByteArray()
    }

    /** Group a code for display, e.g. "ABCDE-FGHIJ". */
    fun group(s: String, size: Int = 5): String = s.chunked(size).joinToString("-")
}
