/*
 * Stateless Jetpack Compose building blocks for the keyboard app's main screens: a header, info
 * cards, the language, help and about page bodies, and small labels, icons and button contents.
 * Each function only emits UI with hardcoded text, colors and sizes and keeps no state of its own,
 * so click handling, text-field values and navigation stay with the callers. The receiver scopes
 * (LazyItemScope, ColumnScope, RowScope) limit where each piece can be called. Section functions
 * emit several children straight into the caller's Column, so the caller's arrangement sets the
 * spacing between them.
 */
package com.dralalin.keyboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Spellcheck
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralalin.keyboard.R

/**
 * Meant for a lazy list item; the LazyItemScope receiver is never used in the body and only limits
 * where the header can be called.
 */
@Composable
internal fun LazyItemScope.HeaderRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Unlike the logos in AboutSection and SettingsHeader, this image gets a content
        // description rather than null.
        Image(painter = painterResource(R.drawable.mari_logo), contentDescription = "Марий клавиатур", modifier = Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)))
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column the width left after the 64dp logo and 14dp spacer; in
        // a 360dp-wide row that is 360 - 64 - 14 = 282dp.
        Column(Modifier.weight(1f)) {
            // Colors are fixed ARGB literals (0xFF is full opacity), so these screens keep the
            // same colors whatever the MaterialTheme is, unlike the settings pieces further down.
            Text("Марий клавиатур", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF0C294C))
            Text("Олык да Кырык мары, руш, англичан", fontSize = 12.sp, color = Color(0xFF5D7692))
        }
    }
}

@Composable
internal fun LazyItemScope.FirstLaunchCard() {
    // A zero elevation keeps the card flat, so only its tinted container sets it apart from the
    // background.
    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFF0F7FB)), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
        Text("Первый запуск: подготовка словаря на некоторых телефонах может занять некоторое время.", color = Color(0xFF5B7187), fontSize = 11.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp))
    }
}

@Composable
internal fun LazyItemScope.WelcomeCard() {
    Card(shape = RoundedCornerShape(26.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF6F4)), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)) {
        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Марий мут – мемнан поянлык!", color = Color(0xFF164D6D), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("Шомакна мемнан ила!", color = Color(0xFF168D77), fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

// Content of the language selection page.
@Composable
internal fun ColumnScope.LanguagesSection() {
    // Only this first card passes true as the last argument; the other three pass false.
    LanguageChoiceCard("О", Color(0xFFE63B3B), "Олык марий", "Луговой марийский", true)
    LanguageChoiceCard("К", Color(0xFF168A67), "Кырык мары", "Горный марийский", false)
    LanguageChoiceCard("RU", Color(0xFF2C65B1), "Руш", "Русский язык", false)
    LanguageChoiceCard("EN", Color(0xFF31588F), "Англичан", "Английский язык", false)
    // The trailing card is emitted into the same column as the four language cards, so the
    // caller's vertical spacing also applies to it.
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF4FA))) {
        Text("Переключение языков можно выполнять свайпом по пробелу на клавиатуре.", color = Color(0xFF355C7D), fontSize = 13.sp, modifier = Modifier.padding(18.dp))
    }
}

// Content of the help page.
@Composable
internal fun ColumnScope.HelpSection() {
    // The content lambda of Card is a ColumnScope, which is what allows the private ColumnScope
    // helpers below to be called inside it.
    Card(shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF6F4))) {
        EnableKeyboardHelp()
    }
    Card(shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF6DF))) {
        FirstLaunchHelp()
    }
    // Each HelpCard call passes a title and a body string; the order of the calls is the order in
    // which the entries appear on the page.
    HelpCard("Смена языка", "Проведите пальцем влево или вправо по пробелу.")
    HelpCard("Марийские буквы", "Удерживайте обычную букву — дополнительные варианты появляются быстро.")
    HelpCard("Отмена автозамены", "Сразу нажмите Backspace после исправления — вернётся исходное слово.")
    HelpCard("Удаление слова", "Свайпните влево по Backspace. Удержание удаляет символы с ускорением.")
    HelpCard("Подсказки", "Клавиатура учитывает выбранный язык, словарь и ваши ручные выборы.")
}

@Composable
private fun ColumnScope.EnableKeyboardHelp() {
    // Arrangement.Top and Alignment.Start are the Column defaults, so they only make the layout
    // explicit; the 18dp padding sets the text in from the card edges.
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Как включить Марий клавиатур", color = Color(0xFF164D6D), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        // The embedded \n breaks turn one Text into four numbered lines instead of needing four
        // separate composables.
        Text(
            "1. Откройте приложение и нажмите «Подключить клавиатуру».\n2. В системном списке клавиатур включите «Марий клавиатур».\n3. Вернитесь в приложение и выберите её как текущую клавиатуру.\n4. Для смены языка свайпайте по пробелу влево или вправо.",
            color = Color(0xFF47627D),
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}


@Composable
private fun ColumnScope.FirstLaunchHelp() {
    // Same layout as EnableKeyboardHelp, but with brown and amber text colors that suit the yellow
    // card HelpSection puts around it.
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Первый запуск", color = Color(0xFF765A14), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(
            "При первом запуске словари подготавливаются и загружаются в память. На некоторых телефонах это может занять заметное время. После первой загрузки клавиатура должна работать быстрее.",
            color = Color(0xFF745F2E),
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}

// Content of the "about" page.
@Composable
internal fun ColumnScope.AboutSection() {
    // The inner Column centers only the logo and title block; the cards and rows after it follow
    // whatever alignment the caller's column uses.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painter = painterResource(R.drawable.mari_logo), contentDescription = null, modifier = Modifier.size(94.dp).clip(RoundedCornerShape(28.dp)))
        Text("Марий клавиатур", color = Color(0xFF0C294C), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 14.dp))
        Text("Версия 5.8.1", color = Color(0xFF6C8197), fontSize = 13.sp)
        Text("Разработчик: Иван Петров", color = Color(0xFF47627D), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    }
    Card(shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF4FA))) {
        Text("Раскладка клавиатуры для лугового, горного марийских, русского и английского языков.", color = Color(0xFF355C7D), fontSize = 14.sp, modifier = Modifier.padding(18.dp))
    }
    // forEach emits one Row per string. RoundedCornerShape(50) means 50 percent corners, so the
    // 22dp square box is clipped to a circle with the check mark centered inside it.
    listOf("Умные подсказки и автокоррекция", "Поддержка марийских букв", "Русские глаголы получают марийские окончания", "Быстрая и удобная работа", "Современный и красивый дизайн").forEach { text ->
        Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(22.dp).clip(RoundedCornerShape(50)).background(Color(0xFF16A181)), contentAlignment = Alignment.Center) { Text("✓", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }; Spacer(Modifier.width(10.dp)); Text(text, fontSize = 14.sp, color = Color(0xFF17365D)) }
    }
    // The closing card fills the width and centers its three lines, which are separated by 4dp and
    // then 10dp of top padding.
    Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFF0F8F6))) {
        Column(Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Наше слово живёт!", color = Color(0xFF155C50), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Мемнан йылмына ила!", color = Color(0xFF168D77), fontSize = 16.sp, modifier = Modifier.padding(top = 4.dp))
            Text("Мутын вийже нимучашдыме!", color = Color(0xFF17365D), fontSize = 15.sp, modifier = Modifier.padding(top = 10.dp))
        }
    }
}

/**
 * A single large chevron glyph drawn as text rather than an icon; the RowScope receiver means it
 * goes inside the caller's row.
 */
@Composable
internal fun RowScope.BackArrowLabel() {
    Text("‹", color = Color(0xFF17365D), fontSize = 34.sp)
}

/**
 * The placeholder and label composables carry no style of their own, so they take the text style
 * and color of the text-field slot that hosts them.
 */
@Composable
internal fun ExampleWordsPlaceholder() {
    Text("Например: кава, авамын, ачамлан…")
}

@Composable
internal fun SearchWordPlaceholder() {
    Text("Поиск слова (например, салам, ӱдыр)...")
}

/**
 * A null description marks the icon as decorative, so screen readers skip it.
 */
@Composable
internal fun SearchIcon() {
    Icon(Icons.Default.Search, contentDescription = null)
}

@Composable
internal fun DictionaryUrlLabel() {
    Text("URL JSON-словаря или сервера")
}

@Composable
internal fun DictionaryUrlPlaceholder() {
    Text("https://example.com/dictionary.json")
}

@Composable
internal fun WordLabel() {
    Text("Слово (например: пеледыш)")
}

@Composable
internal fun TranslationLabel() {
    Text("Перевод (необязательно)")
}

/**
 * A Material button's content slot is a RowScope, so the icon, the 4dp spacer and the label sit
 * side by side.
 */
@Composable
internal fun RowScope.AddWordButtonContent() {
    Icon(Icons.Default.Add, contentDescription = null)
    Spacer(Modifier.width(4.dp))
    Text("Добавить")
}

/**
 * The \n splits the placeholder into an instruction line and a line of example words.
 */
@Composable
internal fun WordListPlaceholder() {
    Text("Вставьте список слов через пробел или с новой строки...\nПример: салам йылме тиште чодра пеледыш ӱдыр рвезе")
}

/**
 * Same icon, spacer and label layout as AddWordButtonContent; only the label text differs.
 */
@Composable
internal fun RowScope.ImportWordsButtonContent() {
    Icon(Icons.Default.Add, contentDescription = null)
    Spacer(Modifier.width(4.dp))
    Text("Импортировать все слова")
}

/**
 * The tint is a fixed red rather than a theme color, and this is the only icon here with a
 * non-null content description.
 */
@Composable
internal fun DeleteIcon() {
    Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color.Red)
}

/**
 * This and the following 22dp icons take their tint from MaterialTheme, so they change with the
 * active color scheme.
 */
@Composable
internal fun KeyboardIcon() {
    Icon(Icons.Default.Keyboard, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
}

@Composable
internal fun VolumeIcon() {
    Icon(Icons.Default.VolumeUp, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
}

@Composable
internal fun SpellcheckIcon() {
    Icon(Icons.Default.Spellcheck, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
}

/**
 * The button contents here hold only a label; the click behavior belongs to the button that wraps
 * them.
 */
@Composable
internal fun RowScope.OpenSpellcheckButtonContent() {
    Text("Открыть проверку правописания")
}

@Composable
internal fun CheckCircleIcon() {
    Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
}

@Composable
internal fun RowScope.RestoreSubscriptionButtonContent() {
    Text("Восстановить подписку")
}

/**
 * Uses the tertiary color instead of primary, which sets it apart from the other 22dp icons.
 */
@Composable
internal fun InfoIcon() {
    Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.tertiary)
}

@Composable
internal fun ColumnScope.SettingsAboutText() {
    // The inner Column groups the four texts so they act as one child of the caller's column and
    // are not spread out by its arrangement.
    Column(horizontalAlignment = Alignment.Start) {
        Text(
            "Марий клавиатур — клавиатура и проверка правописания для лугового и горного марийского, русского и английского языков.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )

        // The 10dp gap separates the description from the author block, and the later 6dp gap
        // separates the contact line from the version line.
        Spacer(Modifier.height(10.dp))

        Text(
            "Автор: Иван Петров",
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )

        Text(
            "ivan.petrov@mail.example",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )

        Spacer(Modifier.height(6.dp))

        Text(
            "Версия 5.8.1",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
internal fun ColumnScope.SettingsHeader() {
    // With 20dp padding on each side, a 360dp-wide screen leaves 320dp; after the 64dp logo and
    // 16dp spacer, the weighted text column gets 240dp.
    Row(
        modifier = Modifier.padding(20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painter = painterResource(R.drawable.mari_logo), contentDescription = null, modifier = Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)))
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "Марий клавиатур",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
            // copy(alpha = 0.8f) reuses the title's color at 80 percent opacity, so the subtitle
            // looks dimmer but still follows the theme.
            Text(
                "Настройки · версия 5.8.1",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f)
            )
        }
    }
}
