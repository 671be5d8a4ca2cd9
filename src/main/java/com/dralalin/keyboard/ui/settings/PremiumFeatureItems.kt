/*
 * Draws the premium block of the settings screen inside a caller's column. Non-premium users get
 * five locked descriptions and a button, and each of them only raises the shared upsell flag.
 * Premium users get controls for transliteration, typing statistics and personal-dictionary export
 * and import. Preferences are read once into remembered state and written back on every change, so
 * the control and the stored value move together. Export and import run on the caller's coroutine
 * scope and report through the shared message state, which is shown under both branches.
 */
package com.dralalin.keyboard.ui.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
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
import com.dralalin.keyboard.data.MariDatabase
import com.dralalin.keyboard.premium.TypingStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope, so every element below stacks straight into the caller's column with no
 * wrapper of its own. The upsell and message states belong to the caller, and this code only
 * writes them.
 */
@Composable
internal fun ColumnScope.PremiumFeatureSettings(
    isPremium: Boolean,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    context: Context,
    upsell: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Locked users see only the descriptions and the upsell button, and nothing here reads or
    // writes prefs.
    if (!isPremium) {
        // Each locked row shows a fixed title and description, and tapping it sets the same upsell
        // flag as the button further down.
        PremiumFeatureSettingsLocked(
            upsell, "Транслитерация", "Латиница → марий: u: → ӱ, o: → ӧ, ng → ҥ",
        )
        PremiumFeatureSettingsLocked(
            upsell, "Марийские фразы", "Панель готовых фраз: «Салам!», «Тау!»…",
        )
        PremiumFeatureSettingsLocked(
            upsell, "Статистика набора", "Сколько слов набрано, что чаще исправляется",
        )
        PremiumFeatureSettingsLocked(
            upsell, "Экспорт и импорт словаря", "Личный словарь в файл и обратно",
        )
        PremiumFeatureSettingsLocked(
            upsell, "Без рекламы", "Баннер в клавиатуре не показывается",
        )
        Spacer(Modifier.height(6.dp))
        // This only sets upsell to true. Whoever observes that flag shows the offer.
        Button(onClick = { upsell.value = true }, modifier = Modifier.fillMaxWidth()) { Text("Оформить Premium") }
    } else {
        // Транслитерация
        var translit by remember { mutableStateOf(prefs.getBoolean("translit_enabled", false)) }
        // The switch starts from the stored flag, or false when the key has never been written.
        SettingsRow(
            "Транслитерация",
            "На английской раскладке латиница превращается в марийские буквы",
            translit,
            {
                // Local state is updated first, so the switch redraws at once whatever happens to
                // the write.
                translit = it
                // apply() stores asynchronously, so the click handler does not wait for disk.
                prefs.edit().putBoolean("translit_enabled", it).apply()
            },
        )
        // Правила транслитерации (пользовательские переопределения).
        var rules by remember { mutableStateOf(prefs.getString("translit_rules", "") ?: "") }
        // A missing key yields an empty field. Each keystroke is stored at once, partial text
        // included, because there is no separate save step.
        OutlinedTextField(
            value = rules,
            onValueChange = {
                rules = it
                prefs.edit().putString("translit_rules", it).apply()
            },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2,
        )
        // This hint is a fixed string, and it stays the same whatever the rules field holds.
        Text(
            "По умолчанию: u: → ӱ, o: → ӧ, a: → ӓ, y: → ӹ, e: → ӭ, ng → ҥ, sh → ш, ch → ч, zh → ж, ya → я, yu → ю, y → ы, j → й, ' → ь",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
        )
        SettingsDivider()

        // Марийские фразы — кнопка «Фразы» на панели инструментов (⋯).
        Text("Марийские фразы", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        Text(
            "Кнопка «Фразы» в панели инструментов клавиатуры (⋯).",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
        )
        SettingsDivider()

        // Статистика набора.
        val stats = remember { TypingStats(context) }
        // Starts at 0 and grows by one per reset. Its only job is to serve as the key below.
        var statsVer by remember { mutableIntStateOf(0) }
        Text("Статистика набора", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        // statsVer меняется после сброса, чтобы статистика была прочитана заново.
        key(statsVer) {
            // The counters are read straight from stats whenever this keyed block is rebuilt.
            Text(
                "Слов: ${stats.wordsTyped} · автозамен: ${stats.autoCorrections}" +
                    " · отменено: ${stats.undoneCorrections}",
                fontSize = 13.sp,
            )
            // Only the top 8 most-corrected words are requested.
            val top = stats.topCorrected(8)
            // An empty list shows the placeholder instead of any rows.
            if (top.isEmpty()) {
                Text(
                    "Пока нет исправлений",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                )
            }
            // Each entry is destructured into word and count. A pair of a word and 3 renders as
            // that word, a dash, then 3.
            top.forEach { (word, count) ->
                Text("$word — $count", fontSize = 12.sp)
            }
        }
        // The reset must run before statsVer++ so the re-read inside key(statsVer) sees the
        // cleared counters.
        TextButton(onClick = {
            stats.reset(); statsVer++
        }) { Text("Сбросить статистику") }
        SettingsDivider()

        // Экспорт / импорт личного словаря.
        val dao = remember { MariDatabase.getInstance(context).mariWordDao() }
        // Both launchers are registered on every composition of the premium branch because they
        // cannot be created inside onClick. The uri is null if the picker is cancelled, and then
        // nothing runs.
        val exporter = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("text/plain"),
        ) { uri -> if (uri != null) scope.launch { exportPersonalDictionary(dao, context, uri, message) } }
        // The import result string replaces the message directly. Export, by contrast, receives
        // the message state and writes it itself.
        val importer = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri -> if (uri != null) scope.launch { message.value = importPersonalDictionary(context, uri, dao) } }
        Text("Личный словарь", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        // Top alignment keeps the two buttons lined up at their top edge if their heights differ.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The file name is only a suggestion, and the system picker lets the user change it.
            OutlinedButton(onClick = { exporter.launch("mari-keyboard-slovar.txt") }) { Text("Экспорт") }
            // Only documents with a text MIME type are offered in the picker.
            OutlinedButton(onClick = { importer.launch(arrayOf("text/*")) }) { Text("Импорт") }
        }
    }
    // This sits outside the premium check, so the last message shows in both states.
    message.value?.let {
        // The last export, import or purchase result stays visible until something overwrites it.
        Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
    }
}

// A locked premium feature: tapping it opens the upsell.
@Composable
private fun PremiumFeatureSettingsLocked(upsell: MutableState<Boolean>, title: String, desc: String) {
    // The clickable sits on the whole full-width column, so both text lines and the empty space
    // beside them open the upsell.
    Column(Modifier.fillMaxWidth().clickable { upsell.value = true }) {
        // The lock prefix is the only visual sign that the feature is unavailable.
        Text("🔒 $title", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        // The description uses the muted variant colour, so the title stands out above it.
        Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
}
