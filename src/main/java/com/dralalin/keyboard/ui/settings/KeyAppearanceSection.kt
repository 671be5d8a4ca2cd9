/*
 * Builds the key appearance settings as Compose controls, each seeded once from SharedPreferences
 * into remembered state and written back with apply() whenever the user changes it. The height
 * slider holds a float while the user interacts and persists a rounded Int through the last
 * callback given to SliderRow. The background switch, the picker and the remove button share one
 * state and one preference flag. A picked image is saved in a coroutine, and only the save's
 * result decides whether the flag ends up on.
 */
package com.dralalin.keyboard.ui.settings

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralalin.keyboard.SettingsDivider
import com.dralalin.keyboard.SettingsRow
import com.dralalin.keyboard.service.KeyboardBehaviour
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// Key appearance section: a height slider, the one-handed mode choice, a number row switch and
// the background picture controls.
@Composable
private fun ColumnScope.KeyAppearanceSection(
    prefs: SharedPreferences, scope: kotlinx.coroutines.CoroutineScope, context: android.content.Context
) {
    // The height is stored as an Int and defaults to 50 when unset, but the slider needs a float,
    // so it is converted here and rounded back on save; for example, 47.6 is written as 48 dp.
    val heightDp = remember { mutableFloatStateOf(prefs.getInt(KEY_HEIGHT, 50).toFloat()) }
    SliderRow(
        "Высота клавиш",
        "${heightDp.value.roundToInt()} dp",
        heightDp.value,
        KeyboardBehaviour.MIN_KEY_HEIGHT.toFloat()..KeyboardBehaviour.MAX_KEY_HEIGHT.toFloat(),
        { heightDp.value = it },
        { prefs.edit().putInt(KEY_HEIGHT, heightDp.value.roundToInt()).apply() }
    )
    SettingsDivider()

    // Режим одной руки: выключено / левая / правая.
    val oneHand = remember { mutableIntStateOf(prefs.getInt(KEY_SINGLE_HAND, SingleHandMode.OFF.value)) }
    Text("Режим одной руки", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A radio button is selected when its mode's value equals the stored Int, so a stored
        // number matching no entry leaves every button unselected.
        SingleHandMode.entries.map { it.value to it.label }.forEach { (value, label) ->
            RadioButton(selected = oneHand.intValue == value, onClick = {
                oneHand.intValue = value; prefs.edit().putInt(KEY_SINGLE_HAND, value).apply()
            })
            Text(label, fontSize = 13.sp, modifier = Modifier.padding(end = 8.dp))
        }
    }
    SettingsDivider()

    // Отдельный ряд цифр 1–0 над буквенными клавишами.
    val numberRow = remember { mutableStateOf(prefs.getBoolean(KEY_NUMBER_ROW, false)) }
    SettingsRow(
        "Ряд цифр", "Отдельный ряд 1–0 над буквами", numberRow.value
    ) { numberRow.value = it; prefs.edit().putBoolean(KEY_NUMBER_ROW, it).apply() }
    SettingsDivider()

    // Своя картинка под клавишами.
    val bgOn = remember { mutableStateOf(prefs.getBoolean(KEY_SHOW_BACKGROUND, false)) }
    // Stays null, and shows nothing, until the picker returns an image; it then keeps the last
    // result's text until the next pick.
    var bgMessage by remember { mutableStateOf<String?>(null) }
    val backgroundPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) scope.launch {
            // A cancelled picker gives a null uri and changes nothing, because the coroutine is
            // started only for a real uri.
            val ok = saveKeyboardBackground(context, uri)
            // The switch and the flag both follow the save result, so a failed read turns the
            // background off even if it was on before.
            bgOn.value = ok
            prefs.edit().putBoolean(KEY_SHOW_BACKGROUND, ok).apply()
            bgMessage = if (ok) "Готово: картинка будет под клавишами" else "Не удалось прочитать картинку"
        }
    }
    SettingsRow(
        "Своё фото на фоне", "Картинка под клавишами", bgOn.value
    ) { enable ->
        // Switching off only clears the flag; switching on asks for a picture when none is saved.
        if (!enable || keyboardBackgroundFile(context).isFile) {
            bgOn.value = enable; prefs.edit().putBoolean(KEY_SHOW_BACKGROUND, enable).apply()
        } else backgroundPicker.launch("image/*")
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // This button opens the picker whatever the switch shows, so it also replaces a picture
        // that is already saved.
        OutlinedButton(onClick = { backgroundPicker.launch("image/*") }) { Text("Выбрать") }
        // The remove button appears only while the background is on; it deletes the saved file and
        // clears both the state and the flag.
        if (bgOn.value) TextButton(onClick = {
            deleteKeyboardBackground(context)
            bgOn.value = false
            prefs.edit().putBoolean(KEY_SHOW_BACKGROUND, false).apply()
        }) { Text("Убрать") }
    }
    bgMessage?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.primary) }
}
