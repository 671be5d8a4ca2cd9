package com.dralalin.keyboard.ui.keyboard

import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.HapticFeedbackConstants
import android.view.View
import com.dralalin.keyboard.service.KeyboardBehaviour

/** Click vibration is on while a strength is set (0 = off). */
internal val KeyboardBehaviour.vibrationOnClick: Boolean get() = vibrationStrength > 0

/** There is no separate sound setting; the view's soundEnabled decides. */
internal val KeyboardBehaviour.soundOnClick: Boolean get() = true

/** Click feedback of the older keyboard pieces; a failure never stops the key. */
object DeviceFeedback {
    fun vibrate(vibrator: Vibrator, view: View? = null) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(15L, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                view?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            }
        } catch (e: Exception) {}
    }

    fun sound(audioManager: AudioManager?) {
        try {
            audioManager?.playSoundEffect(AudioManager.FX_KEY_CLICK)
        } catch (e: Exception) {}
    }
}
