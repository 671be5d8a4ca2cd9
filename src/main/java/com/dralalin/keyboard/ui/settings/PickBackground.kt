/*
 * Saves the picked image as the keyboard background on the IO dispatcher. On success it turns the
 * background on in the UI state and in preferences.
 */
package com.dralalin.keyboard.ui.settings

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickBackground(
    prefs: SharedPreferences,
    context: Context,
    uri: Uri,
    bgOn: MutableState<Boolean>,
    bgMessage: MutableState<String>,
) {
    val ok = withContext(Dispatchers.IO) { saveBackground(context, uri) }
    if (ok) {
        bgOn.value = true
        // The flag and a fresh timestamp are written together, so the stored values change on each
        // success even if the flag was already true.
        prefs.edit()
            .putBoolean(KEY_SHOW_BACKGROUND, true)
            .putLong("keyboard_bg_stamp", System.currentTimeMillis())
            .apply()
    }
    // This message is set in both outcomes. A failure leaves bgOn and the preferences untouched.
    bgMessage.value = if (ok) "Фон сохранён" else "Не удалось открыть изображение"
}
