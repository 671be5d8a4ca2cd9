package com.dralalin.keyboard

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralalin.keyboard.data.MariDatabase
import com.dralalin.keyboard.data.MariDictionaryRepository
import com.dralalin.keyboard.data.MariWordEntity
import com.dralalin.keyboard.premium.PremiumManager
import com.dralalin.keyboard.ui.ads.YandexBannerAd
import com.dralalin.keyboard.ui.settings.KeyAppearanceItems
import com.dralalin.keyboard.ui.settings.LayoutSwitchSettings
import com.dralalin.keyboard.ui.settings.PredictionSettings
import com.dralalin.keyboard.ui.settings.PremiumFeatureSettings
import com.dralalin.keyboard.ui.settings.PremiumKeyPanel
import com.dralalin.keyboard.ui.settings.PressBehaviourSettings
import com.dralalin.keyboard.ui.settings.importWords
import kotlinx.coroutines.launch

private val screenTitles = mapOf(
    AppScreen.LANGUAGES to "Языки", AppScreen.KEYBOARD to "Клавиатура", AppScreen.DICTIONARY to "Словарь",
    AppScreen.SETTINGS to "Настройки", AppScreen.HELP to "Помощь", AppScreen.ABOUT to "О приложении",
)

/** The app: HOME with a button per screen; every other screen leads back to HOME. */
@Composable
fun MainAppScreen(repository: MariDictionaryRepository, startOnSettings: Boolean) {
    var screen by remember { mutableStateOf(if (startOnSettings) AppScreen.SETTINGS else AppScreen.HOME) }
    BackHandler(enabled = screen != AppScreen.HOME) { screen = AppScreen.HOME }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
        if (screen != AppScreen.HOME) Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { screen = AppScreen.HOME }) { BackArrowLabel() }
            Text(screenTitles.getValue(screen), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        when (screen) {
            AppScreen.HOME -> HomeScreen { screen = it }
            AppScreen.DICTIONARY -> DictionaryScreen(repository)
            else -> Column(
                Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                when (screen) {
                    AppScreen.LANGUAGES -> LanguagesSection()
                    AppScreen.KEYBOARD -> KeyboardSection { screen = AppScreen.SETTINGS }
                    AppScreen.SETTINGS -> SettingsScreen()
                    AppScreen.HELP -> HelpSection()
                    else -> AboutSection()
                }
            }
        }
    }
}

@Composable
private fun HomeScreen(open: (AppScreen) -> Unit) {
    val premium by PremiumManager.state.collectAsState()
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { HeaderRow() }
        item { WelcomeCard() }
        item { FirstLaunchCard() }
        item { EnableKeyboardButton() }
        item { TryKeyboardField() }
        screenTitles.forEach { (target, title) ->
            item { OutlinedButton(onClick = { open(target) }, Modifier.fillMaxWidth()) { Text(title) } }
        }
        // Ads show only to free users, as at start in MainActivity.
        if (TestConfig.ADS_ENABLED && !premium.isPremium) item { YandexBannerAd() }
    }
}

@Composable
private fun EnableKeyboardButton() {
    val context = LocalContext.current
    OutlinedButton(onClick = { context.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }, Modifier.fillMaxWidth()) {
        KeyboardIcon()
        Spacer(Modifier.width(8.dp))
        Text("Подключить клавиатуру")
    }
}

// A field to try the keyboard in.
@Composable
private fun TryKeyboardField() {
    var text by remember { mutableStateOf("") }
    OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), placeholder = { ExampleWordsPlaceholder() })
}

@Composable
private fun ColumnScope.KeyboardSection(openSettings: () -> Unit) {
    val context = LocalContext.current
    EnableKeyboardButton()
    OutlinedButton(onClick = {
        context.getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
    }, Modifier.fillMaxWidth()) { Text("Выбрать клавиатуру") }
    TryKeyboardField()
    OutlinedButton(onClick = openSettings, Modifier.fillMaxWidth()) {
        VolumeIcon()
        Spacer(Modifier.width(8.dp))
        Text("Нажатия, вибрация и вид клавиш")
    }
}

@Composable
private fun DictionaryScreen(repository: MariDictionaryRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    val results = remember { mutableStateOf<List<MariWordEntity>>(emptyList()) }
    val newWord = remember { mutableStateOf("") }
    val newTranslation = remember { mutableStateOf("") }
    val bulkText = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val importMessage = remember { mutableStateOf<String?>(null) }
    val serverUrl = remember { mutableStateOf("") }
    val isSyncing = remember { mutableStateOf(false) }
    val syncStatus = remember { mutableStateOf("") }
    val checkerStatus = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { loadCheckerStatus(repository, checkerStatus, syncStatus) }
    // A new text, or a delete or an add that changes the user's words, searches again; a newer key
    // cancels the older search, so only the current one writes the results.
    val userWords by remember { repository.dao.getUserWordsFlow() }.collectAsState(null)
    LaunchedEffect(query, userWords) { if (query.isNotEmpty() || results.value.isNotEmpty()) searchDictionary(repository, query, results) }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importWords(context, uri, MariDatabase.getInstance(context).mariWordDao(), importMessage) }
    }
    val list = results.value
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { SearchWordPlaceholder() }, leadingIcon = { SearchIcon() }, singleLine = true)
        }
        items(list.size, DictionaryItemKey({ (it as MariWordEntity).id }, list), DictionaryContentType(DictionaryDefaultContentType, list)) { index ->
            Card(Modifier.fillMaxWidth()) { with(DictionaryItemContent(list[index], scope, repository)) { invoke() } }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(newWord.value, { newWord.value = it }, Modifier.fillMaxWidth(), label = { WordLabel() })
                OutlinedTextField(newTranslation.value, { newTranslation.value = it }, Modifier.fillMaxWidth(), label = { TranslationLabel() })
                Button(onClick = { scope.launch { addDictionaryWord(repository, newWord, newTranslation, message) } }, enabled = newWord.value.isNotBlank()) { AddWordButtonContent() }
                OutlinedTextField(bulkText.value, { bulkText.value = it }, Modifier.fillMaxWidth(), placeholder = { WordListPlaceholder() }, minLines = 3)
                Button(onClick = { scope.launch { addBulkDictionaryWords(repository, bulkText, message) } }, enabled = bulkText.value.isNotBlank()) { ImportWordsButtonContent() }
                if (message.value.isNotEmpty()) Text(message.value, color = MaterialTheme.colorScheme.primary)
                OutlinedButton(onClick = { importer.launch(arrayOf("text/*")) }) { Text("Импорт слов из файла") }
                importMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                OutlinedTextField(serverUrl.value, { serverUrl.value = it }, Modifier.fillMaxWidth(), label = { DictionaryUrlLabel() }, placeholder = { DictionaryUrlPlaceholder() }, singleLine = true)
                Button(onClick = { scope.launch { syncDictionaryFromServer(repository, isSyncing, syncStatus, serverUrl) } }, enabled = !isSyncing.value) { Text("Обновить словарь") }
                Text(checkerStatus.value, fontSize = 12.sp)
                Text(syncStatus.value, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun ColumnScope.SettingsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences(PremiumManager.PREFS_NAME, Context.MODE_PRIVATE) }
    val premium by PremiumManager.state.collectAsState()
    SettingsHeader()
    SettingsSection({ KeyboardIcon() }, "Клавиши", "Высота, одна рука, ряд цифр, фон") { KeyAppearanceItems(prefs) }
    PressBehaviourSettings(prefs)
    LayoutSwitchSettings(prefs)
    PredictionSettings(prefs)
    PremiumFeatureSettings(prefs, premium.isPremium)
    PremiumKeyPanel(premium)
    SettingsSection({ CheckCircleIcon() }, "Подписка", premium.statusMessage) {
        OutlinedButton(onClick = { scope.launch { PremiumManager.restore() } }) { RestoreSubscriptionButtonContent() }
    }
    SettingsSection({ SpellcheckIcon() }, "Проверка правописания", null) {
        OutlinedButton(onClick = {
            runCatching { context.startActivity(Intent().setClassName("com.android.settings", "com.android.settings.Settings\$SpellCheckersSettingsActivity")) }
        }) { OpenSpellcheckButtonContent() }
    }
    SettingsSection({ InfoIcon() }, "О приложении", null) { SettingsAboutText() }
}

@Composable
internal fun ColumnScope.HelpCard(title: String, text: String) {
    Card(shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFF4F8FB))) {
        Column(Modifier.fillMaxWidth().padding(18.dp)) {
            Text(title, color = Color(0xFF164D6D), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(text, color = Color(0xFF47627D), fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/** One language row; [active] marks the default language with a tick. */
@Composable
internal fun ColumnScope.LanguageChoiceCard(badge: String, color: Color, title: String, subtitle: String, active: Boolean) {
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).background(color, RoundedCornerShape(50)), contentAlignment = Alignment.Center) {
                Text(badge, color = Color.White, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(title, color = Color(0xFF17365D), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = Color(0xFF5D7692), fontSize = 12.sp)
            }
            if (active) Text("✓", color = Color(0xFF16A181), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun SettingsSection(
    icon: (@Composable () -> Unit)? = null,
    title: String,
    subtitle: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                icon?.let { it(); Spacer(Modifier.width(10.dp)) }
                Column {
                    Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    subtitle?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
            content()
        }
    }
}

@Composable
fun SettingsRow(title: String, subtitle: String?, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            subtitle?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
fun SettingsDivider() = HorizontalDivider()
