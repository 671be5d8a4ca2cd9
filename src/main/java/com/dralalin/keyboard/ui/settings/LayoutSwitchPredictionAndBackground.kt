/*
 * Settings UI for space-bar swipe behaviour and next-word prediction, plus helpers that store a
 * downsampled keyboard background image. Both settings composables load each switch from
 * SharedPreferences into Compose state and write every toggle back with apply(). saveBackground
 * decodes the image twice, first for its size and then at a reduced scale. saveKeyboardBackground
 * runs that work on the IO dispatcher. keyboardBackgroundFile is the one path used by both saving
 * and deleting.
 */
package com.dralalin.keyboard.ui.settings

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.dralalin.keyboard.SettingsRow
import com.dralalin.keyboard.SettingsSection
import com.dralalin.keyboard.data.UserLanguageModel
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The content of LayoutSwitchSettings (KeyboardSettings.kt).
@Composable
internal fun LayoutSwitchItems(prefs: SharedPreferences) {
    run {
        // The flag defaults to true when it was never stored. Keeping it in local state lets the
        // subtitle switch text as soon as it is toggled.
        var useGlobe by remember { mutableStateOf(prefs.getBoolean("space_swipe_cursor", true)) }

        SettingsRow(
            "Свайп по пробелу двигает курсор",
            subtitle = if (useGlobe) "Язык меняется кнопкой 🌐 или стрелками на пробеле" else "Свайп по пробелу меняет раскладку",
            checked = useGlobe,
            onCheckedChange = {
                useGlobe = it
                prefs.edit().putBoolean("space_swipe_cursor", it).apply()
            }
        )

        Text(
            "Свайп влево по ⌫ удаляет слова целиком.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
}

/**
 * Blocking decode and write that reports only a Boolean. It returns false when the scaled decode
 * gives null; any exception is printed and swallowed, so it also returns false then.
 */
internal fun saveBackground(context: Context, uri: Uri): Boolean {
    return try {
        // This first pass only fills outWidth and outHeight, without allocating pixels, so the
        // sample size can be chosen before the real decode.
        val optionsBounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, optionsBounds)
        }

        // Downsample by powers of two until neither side exceeds the limit
        val maxDim = 1440
        var scale = 1
        // Integer division keeps doubling the scale until both sides fit. Example: 4000×3000 gives
        // 4000 at scale 1 and 2000 at scale 2, then 1000×750 at scale 4, so scale is 4.
        while (optionsBounds.outWidth / scale > maxDim || optionsBounds.outHeight / scale > maxDim) {
            scale *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = scale }
        // The stream is opened a second time because the bounds pass already consumed the first
        // one.
        val bitmap = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: return false

        // Overwrites the single background file as JPEG at quality 85.
        FileOutputStream(keyboardBackgroundFile(context)).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        }
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

internal fun keyboardBackgroundFile(context: Context) = File(context.filesDir, "keyboard_bg.jpg")
internal fun deleteKeyboardBackground(context: Context) = keyboardBackgroundFile(context).delete()
internal suspend fun saveKeyboardBackground(context: Context, uri: Uri) =
    withContext(Dispatchers.IO) { saveBackground(context, uri) }

@Composable
fun PredictionSettings(prefs: SharedPreferences) {
    val context = LocalContext.current

    SettingsSection(
        { Icon(Icons.Default.Create, contentDescription = null) },
        title = "Предсказание слов",
        subtitle = "Следующее слово после пробела, обучение на устройстве"
    ) {
        // Prediction defaults to on when the key is missing.
        var nextWordOn by remember { mutableStateOf(prefs.getBoolean("next_word_prediction", true)) }
        SettingsRow(
            title = "Предсказывать следующее слово",
            subtitle = "3 вероятных слова в строке подсказок",
            checked = nextWordOn,
            onCheckedChange = {
                nextWordOn = it
                prefs.edit().putBoolean("next_word_prediction", it).apply()
            }
        )
        Text(
            "Клавиатура учится только на этом устройстве. В полях паролей " +
                "и в режиме инкогнито ничего не запоминается.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )

        // confirmClear only controls whether the dialog is shown. cleared only changes the button
        // label, and since it is remembered state it resets whenever this section is composed
        // again.
        var confirmClear by remember { mutableStateOf(false) }
        var cleared by remember { mutableStateOf(false) }
        OutlinedButton(onClick = { confirmClear = true }) {
            Text(if (cleared) "Очищено" else "Стереть обученные данные")
        }

        // Cancelling or dismissing only hides the dialog and leaves the learned data untouched.
        if (confirmClear) {
            // Confirming erases the learned language model. The prediction switch keeps its value.
            AlertDialog(
                onDismissRequest = { confirmClear = false },
                confirmButton = {
                    TextButton(onClick = {
                        UserLanguageModel.get(context).clearAll()
                        cleared = true
                        confirmClear = false
                    }) { Text("Да") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmClear = false }) { Text("Отмена") }
                },
                title = { Text("Удалить данные обучения?") },
                text = { Text("Клавиатура забудет предпочтения в любимых словах.") }
            )
        }
    }
}
