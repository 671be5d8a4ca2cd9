package com.dralalin.keyboard

/** The build's constants, as the Android build would generate them for this debug build. */
object BuildConfig {
    const val DEBUG = true
    const val SUPPORT_TELEGRAM = "@example_author"
}
