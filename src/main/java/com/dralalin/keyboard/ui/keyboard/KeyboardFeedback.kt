/*
 * Supplies the keyboard view's no-op default callbacks, property accessors that read and write a
 * MutableState's value directly, a counter hook and the per-key feedback routine. The feedback
 * routine runs vibration first and sound second. Each has its own guard and its own try, so either
 * can run when the other is disabled or throws.
 */
package com.dralalin.keyboard.ui.keyboard

import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.dralalin.keyboard.service.KeyboardBehaviour

// No-op default callbacks.

private fun mariKeyboardViewCallback0() {}

private fun mariKeyboardViewCallback1() {}

private fun mariKeyboardViewCallback2(it: Float) {}

private fun mariKeyboardViewCallback3(it: Float) {}

private fun mariKeyboardViewCallback4(up: Boolean, pinned: Boolean) {}

private fun mariKeyboardViewCallback5(it: String) {}

private fun mariKeyboardViewCallback6(it: String) {}

private fun mariKeyboardViewCallback7(it: String) {}

private fun mariKeyboardViewCallback8(it: String) {}

private fun mariKeyboardViewCallback9(it: List<String>) {}

private fun mariKeyboardViewCallback10() {}

private fun mariKeyboardViewCallback11(it: Int) {}

private fun mariKeyboardViewCallback12(template: String) {}

private fun mariKeyboardViewCallback13() {}

/**
 * Internal and top-level, so any code in the module can bump the root count kept on PerfCounters.
 */
internal fun incrementRootCount() { PerfCounters.root++ }

// Delegated state accessors for the keyboard's flags and key-area size.

private var MutableState<Boolean>.showPhrases: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.isShifted: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.isCapsLocked: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.showClipboard: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.toolsExpanded: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<IntSize>.keyAreaSize: IntSize
    get() = value
    set(v) { value = v }

/**
 * Key feedback at the configured strength:
 *  - vibration: amplitude scaled from 0..100 to 1..255; above 0 uses VibrationEffect
 *    (API 26+), otherwise HapticFeedbackConstants.KEYBOARD_TAP;
 *  - sound: AudioManager.playSoundEffect.
 * Wrapped in try/catch so that a failure drops only that feedback and never takes down the
 * keyboard.
 */
internal fun feedback(
    vibrationEnabled: Boolean,
    behaviour: KeyboardBehaviour,
    vibrator: Vibrator?,
    hostView: View?,
    soundEnabled: Boolean,
    audioManager: AudioManager?,
) {
    if (vibrationEnabled) try {
        val v = behaviour.vibrationStrength
        // The device vibrator is used only when the strength is positive, a vibrator exists and
        // the API level is 26 or higher. Otherwise the view's tap haptic runs, which ignores the
        // configured strength.
        if (v > 0 && vibrator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Integer math: strength 40 gives 40*255/100 = 102. Strength 1 gives 2, and the floor
            // of 1 only applies if the strength is above 0 but the product truncates to 0.
            val amp = (v * 255 / 100).coerceIn(1, 255)
            // Duration also grows with strength, at 12 ms plus one per 8 steps: strength 40 gives
            // 12+5 = 17 ms.
            vibrator.vibrate(VibrationEffect.createOneShot(12L + v / 8, amp))
        } else {
            hostView?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
    } catch (e: Exception) {}
    // Sound depends only on its own flag and manager, so it still plays when vibration was off or
    // failed.
    if (soundEnabled && audioManager != null) try {
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK)
    } catch (e: Exception) {}
}
