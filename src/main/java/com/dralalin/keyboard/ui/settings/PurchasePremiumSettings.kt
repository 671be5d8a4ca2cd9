/*
 * Builds the keyboard's settings block for dictionary import/export and for the paid extras,
 * choosing what to show from the premium state that PremiumManager publishes. Dictionary export
 * and import go through the system document pickers and report their result in a shared status
 * line that the purchase flow also writes to. With premium, the user edits the transliteration
 * rules and views typing statistics, and both read and write SharedPreferences or TypingStats
 * directly. Without premium, locked rows open a purchase dialog, and its Buy button calls
 * purchasePremium, which checks availability, restores and then starts the purchase.
 */
package com.dralalin.keyboard.ui.settings

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.dralalin.keyboard.data.MariWordDao
import com.dralalin.keyboard.premium.MariTransliterator
import com.dralalin.keyboard.premium.PremiumManager
import com.dralalin.keyboard.premium.TypingStats
import kotlinx.coroutines.launch

@Composable
private fun PremiumFeatureSettings(
    context: Context,
    dao: MariWordDao,
    prefs: SharedPreferences
) {
    // This scope lives as long as this composable, so export, import and purchase coroutines
    // started from callbacks are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The status line shared by export, import and purchasePremium; an empty string hides it.
    val message = remember { mutableStateOf("") }
    // Controls whether the purchase dialog is visible; locked rows, the details button and
    // purchasePremium all write it.
    val upsell = remember { mutableStateOf(false) }

    // Загружаем текущий статус покупки
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the refresh runs once when this block enters composition and not on
        // every recomposition.
        PremiumManager.refresh()
    }

    // Collecting the state means a change in purchase status recomposes this block and swaps the
    // locked rows for the premium sections.
    val isPremium = PremiumManager.state.collectAsState().value.isPremium

    // Читаем настройки
    val translit = remember { mutableStateOf(prefs.getBoolean("translit_enabled", true)) }
    // Seeded once from prefs, with the transliterator's defaults when the key is absent; after
    // that the field is the source and every edit is written back.
    val rules = remember { mutableStateOf(prefs.getString("translit_rules", TranslitRules.DEFAULT_RULES)!!) }

    // Remembered so the same TypingStats instance survives recompositions and the reset below acts
    // on the one being displayed.
    val stats = remember { TypingStats(context) }

    // --- Импорт/экспорт словаря (доступно на любом статусе) ---

    // Экспорт: просим Android выбрать место сохранения файла
    val exporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri -> if (uri != null) scope.launch { exportPersonalDictionary(dao, context, uri, message) } }

    // Импорт: просим выбрать файл со словами
    val importer = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) scope.launch { message.value = importPersonalDictionary(context, uri, dao) } }

    // --- UI ---

    SettingsSection("Импорт и экспорт") {
        Text(
            "Поделись своим словарём с другими или перенеси его на другое устройство. " +
            "Файл лежит локально — никуда не отправляется.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth()) {
            // Only a suggested name; the system picker lets the user choose the final name and
            // location, and a cancelled picker yields a null uri that is ignored.
            TextButton(onClick = { exporter.launch("mari-keyboard-slovar.txt") }) {
                Text("Экспорт словаря")
            }
            Spacer(Modifier.width(8.dp))
            // The picker filter is any text MIME type, so plain .txt files and other text formats
            // can be chosen.
            TextButton(onClick = { importer.launch(arrayOf("text/*")) }) {
                Text("Импорт словаря")
            }
        }
        // Shows whichever of export, import or purchase wrote last; earlier messages are
        // overwritten, not appended.
        if (message.value.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(message.value, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
        }
    }

    // Расширенные функции Premium — только после покупки
    if (isPremium) {
        // Авто-транслитерация
        SettingsSection("Авто-транслитерация") {
            SettingsSwitch(
                title = "Транслитерировать по правилам",
                description = "Слово вводится на латинице, а на экране появляется русское — по вашим правилам",
                checked = translit.value,
                onCheckedChange = { translit.value = it; prefs.edit().putBoolean("translit_enabled", it).apply() }
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Список правил: латинское = русское. Более длинное правило побеждает. " +
                "Правило вида «латинское => русское» даёт то, что не ложится построчно.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(8.dp))
            Label("Правила транслитерации")
            OutlinedTextField(
                value = rules.value,
                onValueChange = {
                    rules.value = it
                    prefs.edit().putString("translit_rules", it).apply()
                },
                modifier = Modifier.fillMaxWidth(),
                minLines = 8,
                textStyle = androidx.compose.ui.text.TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp)
            )
            Spacer(Modifier.height(6.dp))
            // Resets both the visible field and the stored value to the same default text so they
            // stay in step.
            TextButton(onClick = {
                rules.value = TranslitRules.DEFAULT_RULES
                prefs.edit().putString("translit_rules", TranslitRules.DEFAULT_RULES).apply()
            }) { Text("Вернуть правила по умолчанию") }
        }

        // Статистика набора
        SettingsSection("Статистика набора") {
            // statsVersion нужен только чтобы пересчитать строки после сброса
            val statsVersion = remember { mutableIntStateOf(0) }
            // Reading intValue subscribes this block to the counter, so incrementing it forces a
            // recomposition; multiplying by zero means the loop body never runs.
            repeat(statsVersion.intValue * 0) { }

            // These values are read fresh on each recomposition, which is why bumping statsVersion
            // after reset shows the cleared numbers.
            Text("Слов напечатано: ${stats.wordsTyped}", fontSize = 14.sp)
            Text("Точность автокоррекции: ${stats.accuracyPercent()}%", fontSize = 14.sp)
            Spacer(Modifier.height(6.dp))

            // At most five entries are shown; each is destructured into a key and its count, and
            // the header is skipped when none exist.
            val topKeys = stats.topCorrected(5)
            if (topKeys.isNotEmpty()) {
                Text("Самые частые клавиши:", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                for ((key, count) in topKeys) {
                    Text("  $key — $count", fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }

            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = {
                stats.reset()
                statsVersion.intValue++  // пересоздаст блок, показав нули
            }) { Text("Сбросить статистику") }
        }
    } else {
        // Не купил — показываем замочки с призывом
        SettingsSection("Расширенные функции (Premium)") {
            // Строка с замочком; нажатие открывает окно покупки
            @Composable
            fun Locked(title: String, desc: String) {
                // clickable comes before padding, so the whole padded row, not only the text,
                // opens the purchase dialog.
                Row(
                    Modifier.fillMaxWidth().clickable { upsell.value = true }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(10.dp))
                    // The weight gives the text column all leftover width, pushing the Premium
                    // label to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    Text("Premium", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                }
            }

            // All five rows and the button below share one action: they set upsell and open the
            // same dialog.
            Locked("Авто-транслитерация", "набирать по-русски на латинице")
            Locked("Статистика набора", "сколько слов напечатал, самые частые клавиши")
            Locked("Заметки и сниппеты", "чек-листы и шаблоны, что используешь чаще всего")
            Locked("Несколько раскладок", "RU + EN + UA и переключение")
            Locked("Полный словарь", "миллионы слов вместо встроенной сотни")
            TextButton(onClick = { upsell.value = true }) { Text("Подробнее о Premium") }
        }
    }

    // The dialog closes by a tap outside, the back button or Close, and each path sets upsell to
    // false.
    if (upsell.value) {
        // Checked during composition to pick the footer text; the confirm slot checks again and
        // shows no Buy button when purchase is unavailable.
        val canPurchase = PremiumManager.canPurchase()
        AlertDialog(
            onDismissRequest = { upsell.value = false },
            properties = DialogProperties(dismissOnClickOutside = true, dismissOnBackPress = true),
            title = { Text("Расширенные функции", fontWeight = FontWeight.Bold, fontSize = 17.sp) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Одноразовая покупка — открывает все функции навсегда. Без подписки.")
                    Text("• Авто-транслитерация — набираешь по-русски на латинице")
                    Text("• Статистика — сколько слов напечатал, самые частые клавиши")
                    Text("• Заметки и сниппеты — шаблоны и чек-листы в буфере")
                    Text("• Раскладки RU + EN + UA — переключение одним тапом")
                    Text("• Полный словарь — миллионы слов вместо сотни")
                    Text(
                        if (canPurchase) "Оплата однократно"
                        else "Для покупки нужен Google Play со встроенным аккаунтом РФ.",
                        color = MaterialTheme.colorScheme.primary, fontSize = 12.sp
                    )
                }
            },
            confirmButton = {
                if (PremiumManager.canPurchase())
                    TextButton(
                        onClick = { (context as? Activity)?.let { scope.launch { purchasePremium(it, message, upsell) } } }
                    ) { Text("Купить") }
            },
            dismissButton = {
                TextButton(onClick = { upsell.value = false }) { Text("Закрыть") }
            }
        )
    }
}

/** Запускает покупку. */
private suspend fun purchasePremium(
    activity: Activity,
    message: MutableState<String>,
    upsell: MutableState<Boolean>
) {
    // Purchase must be available before any restore or launch call; otherwise the dialog stays
    // open and the reason appears in the import/export status line.
    if (!PremiumManager.canPurchase()) {
        // Written to the shared status line, so the reason appears under import/export while the
        // dialog stays open.
        message.value = "Покупка пока недоступна: нужен Google Play на устройстве (или страна/ключ не настроены). Подожди после заливки в Play Console."
        return
    }
    // Restore runs before the purchase call, so the call order here is restore, then
    // purchaseMonthly, then the status update.
    PremiumManager.restore()
    PremiumManager.purchaseMonthly(activity)
    message.value = "Открываем окно оплаты…"
    // Closing the dialog only after the purchase call has returned keeps it visible while the
    // billing flow is being started.
    upsell.value = false
}

/** The transliterator's own rules, one `lat=кир` line each, as the rules field edits them. */
internal object TranslitRules {
    /**
     * Each pair becomes one line of its first and second items joined by an equals sign; pairs (x,
     * y) and (p, q) give the two lines x=y and p=q, the format the rules field edits and the reset
     * button restores.
     */
    val DEFAULT_RULES = MariTransliterator.DEFAULT_RULES.joinToString("\n") { "${it.first}=${it.second}" }
}
