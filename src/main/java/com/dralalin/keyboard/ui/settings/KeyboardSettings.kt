/*
 * Settings rows that load each option from SharedPreferences into remembered Compose state, show
 * it as a slider, segmented choice or toggle, and write the user's change back with apply(). Each
 * slider keeps a float state that its middle lambda updates, and its trailing lambda stores the
 * value rounded to an Int. The background toggle either records the flag directly or first opens
 * the system image picker, whose result goes to pickBackground in a coroutine along with the flag
 * state and a message state. LayoutSwitchSettings only wraps LayoutSwitchItems in a section.
 */
package com.dralalin.keyboard.ui.settings

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dralalin.keyboard.SettingsDivider
import com.dralalin.keyboard.SettingsSection
import com.dralalin.keyboard.ui.keyboard.MariLetterInput
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
internal fun KeyAppearanceItems(prefs: SharedPreferences) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The height is stored as an Int, default 50, but held as a float for the slider; a drag
    // ending at 52.6 shows "53 dp" and stores 53.
    val height = remember { mutableFloatStateOf(prefs.getInt(KEY_HEIGHT, 50).toFloat()) }
    SliderRow(
        "Высота клавиш",
        "${height.floatValue.roundToInt()} dp",
        height.floatValue,
        35f..70f,
        { height.floatValue = it }
    ) { prefs.edit().putInt(KEY_HEIGHT, height.floatValue.roundToInt()).apply() }
    SettingsDivider()
    // Falls back to the older boolean "one_handed" key when no mode is stored: true becomes 1
    // (right hand) and false becomes 0 (off). The keyboard docks 1 right and 2 left.
    val oneHand = remember { mutableIntStateOf(prefs.getInt(KEY_SINGLE_HAND, if (prefs.getBoolean("one_handed", false)) SingleHandMode.RIGHT.value else SingleHandMode.OFF.value)) }
    SegmentedRow(
        "Режим одной руки",
        listOf("Выкл", "Правая", "Левая"),
        oneHand.intValue,
        { v ->
            oneHand.intValue = v
            // The old boolean key is kept in step with the mode, so choosing 2 (left) writes true
            // and 0 writes false.
            prefs.edit().putInt(KEY_SINGLE_HAND, v).putBoolean("one_handed", v != SingleHandMode.OFF.value).apply()
        },
        shape = RoundedCornerShape(0.dp)
    )
    SettingsDivider()
    // Stored as the MariLetterInput name the keyboard reads; with none it uses the long-press popup.
    val letterInput = remember {
        // indexOfFirst gives -1 when the key is missing or names no entry, and coerceAtLeast(0)
        // turns that into the first entry. The labels below are matched to MariLetterInput.entries
        // by index, so their order must follow the enum's order.
        mutableIntStateOf(MariLetterInput.entries.indexOfFirst { it.name == prefs.getString("mari_letter_input", null) }.coerceAtLeast(0))
    }
    SegmentedRow(
        "Марийские буквы",
        listOf("Долгое нажатие", "Доп. ряд"),
        letterInput.intValue,
        { v ->
            letterInput.intValue = v
            // Selecting index v stores entries[v].name, the same name the lookup above matches on.
            prefs.edit().putString("mari_letter_input", MariLetterInput.entries[v].name).apply()
        },
        shape = RoundedCornerShape(0.dp)
    )
    SettingsDivider()
    // The number row is off unless it was saved as on.
    val numberRow = remember { mutableStateOf(prefs.getBoolean(KEY_NUMBER_ROW, false)) }
    ToggleRow(
        "Строка цифр (ряд 1)",
        "Цифры над алфавитом; на 123 — всегда без неё",
        numberRow.value
    ) {
        numberRow.value = it
        prefs.edit().putBoolean(KEY_NUMBER_ROW, it).apply()
    }
    SettingsDivider()
    val bgOn = remember { mutableStateOf(prefs.getBoolean(KEY_SHOW_BACKGROUND, false)) }
    // Holds the text that pickBackground puts here; while it is empty, no result row is shown.
    val bgMessage = remember { mutableStateOf("") }
    // GetContent passes null when the picker is closed without a choice, and then neither state
    // nor preferences change.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { pickBackground(prefs, context, uri, bgOn, bgMessage) }
    }
    ToggleRow(
        "Фон за клавишами",
        "Делает клавиши и кнопки полупрозрачными, поверх фото",
        bgOn.value
    ) {
        // Turning on without a saved image asks for one first
        if (it && !keyboardBackgroundFile(context).exists()) {
            picker.launch("image/*")
        } else {
            bgOn.value = it
            // A fresh time stamp is written with the flag, so every toggle stores a new value even
            // when the flag itself is the same.
            prefs.edit().putBoolean(KEY_SHOW_BACKGROUND, it)
                .putLong("keyboard_bg_stamp", System.currentTimeMillis()).apply()
        }
    }
    if (bgOn.value) {
        SettingsDivider()
        // Picks a new image through the same launcher, so the result again goes through
        // pickBackground.
        PrefsRow("Поставить фото", onChange = { picker.launch("image/*") })
        SettingsDivider()
        // After this, turning the toggle on runs the file check again, which opens the picker if
        // no image file is left.
        PrefsRow("Убрать фото", "Вернётся сплошной цвет", onChange = {
            deleteKeyboardBackground(context)
            bgOn.value = false
            prefs.edit().putBoolean(KEY_SHOW_BACKGROUND, false).apply()
        })
        if (bgMessage.value.isNotEmpty()) {
            SettingsDivider()
            // A display-only row whose onChange does nothing.
            PrefsRow("Результат", bgMessage.value, onChange = {})
        }
    }
}

@Composable
fun PressBehaviourSettings(prefs: SharedPreferences) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    SettingsSection(
        { Icon(Icons.Filled.Vibration, contentDescription = null) },
        "Нажатия",
        "Сила вибрации и задержка долгого нажатия"
    ) {
        // 0 = системная сила.
        val vibration = remember { mutableFloatStateOf(prefs.getInt("vibration_strength", 0).toFloat()) }
        // The label rounds first, so 0.4 gives 0 and shows "системная", while 0.6 gives 1 and
        // shows "1%".
        val vibText = if (vibration.floatValue.roundToInt() < 1) "системная" else "${vibration.floatValue.roundToInt()}%"
        SliderRow(
            "Сила вибрации",
            vibText,
            vibration.floatValue,
            0f..100f,
            { vibration.floatValue = it }
        ) { prefs.edit().putInt("vibration_strength", vibration.floatValue.roundToInt()).apply() }
        SettingsDivider()
        // The long-press delay defaults to 300 ms and the slider runs from 150 to 700 ms.
        val holdMs = remember { mutableFloatStateOf(prefs.getInt("long_press_ms", 300).toFloat()) }
        SliderRow(
            "Задержка долгого нажатия",
            "${holdMs.floatValue.roundToInt()} мс",
            holdMs.floatValue,
            150f..700f,
            { holdMs.floatValue = it }
        ) { prefs.edit().putInt("long_press_ms", holdMs.floatValue.roundToInt()).apply() }
        SettingsDivider()
    }
}

@Composable
fun LayoutSwitchSettings(prefs: SharedPreferences) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    SettingsSection(
        { Icon(Icons.Filled.Language, contentDescription = null) },
        "Смена раскладки",
        "Кнопка 🌐, стрелки на пробеле или свайп"
    ) {
        // Holds no state of its own; every layout-switch option is handled by LayoutSwitchItems.
        LayoutSwitchItems(prefs)
    }
}
