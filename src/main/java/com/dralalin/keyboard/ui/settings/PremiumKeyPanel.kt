/*
 * Builds the premium-key card in settings, which sits below the key status and holds both the
 * support tools and key entry. The device code is shown and can be copied, shared through the
 * system chooser, or put on the clipboard before a Telegram support chat opens. The typed key goes
 * to PremiumManager.activateKey, and the KeyCheck result becomes a single line of feedback. One
 * keyMessage state is shared by every action, so the latest action's text replaces any earlier
 * one.
 */
package com.dralalin.keyboard.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralalin.keyboard.BuildConfig
import com.dralalin.keyboard.premium.PremiumManager
import com.dralalin.keyboard.premium.PremiumState
import com.dralalin.keyboard.premium.key.KeyCheck
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The panel's dark palette: light text on ink, green accent.
private val Ink = Color(0xFF0F1B2D)
private val Ink2 = Color(0xFF1B2A40)
private val TextMuted = Color(0xFFA9B7C9)
private val TextPrimary = Color(0xFFF2F6FA)
private val Accent = Color(0xFF3DD9A0)
private val AccentViolet = Color(0xFFC3B2FF)
/**
 * Used only as the unfocused border of the key field; the focused border switches to Accent.
 */
private val Border = Color(0xFF4A5D78)

// ============================================================
// ВВОД КЛЮЧА И ПОДДЕРЖКА
// ============================================================

@Composable
fun PremiumKeyPanel(state: PremiumState) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Remembered so the formatter is built once, not on every recomposition; it prints dates as
    // day.month.year.
    val fmt = remember { SimpleDateFormat("dd.MM.yyyy", Locale("ru")) }
    // Both values use remember, not rememberSaveable, so they survive recomposition but reset when
    // the composition is recreated. A null keyMessage means no message line is drawn at the bottom
    // of the card.
    var keyInput by remember { mutableStateOf("") }
    var keyMessage by remember { mutableStateOf<String?>(null) }
    // The device code is computed once when the panel enters composition and reused by the copy,
    // share and support actions.
    val deviceCode = remember { PremiumManager.deviceCode(context) }

    // The status is drawn before the card, outside its Column, so it is not inside the card's
    // background.
    PremiumKeyStatus(state)

    // Modifier order matters here: the first padding is the outer margin, the background fills the
    // area inside it, and the second padding insets the content within the background.
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp).background(Ink2, RoundedCornerShape(12.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Код устройства — не передавайте его третьим лицам", fontSize = 12.sp, color = TextMuted)

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the code all width left over after the two actions, and the
            // ellipsis shortens a long code instead of pushing the actions off the row.
            Text(
                text = deviceCode,
                color = Accent,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                "Скопировать",
                color = AccentViolet,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable {
                    clipboard.setText(AnnotatedString(deviceCode))
                    // The copy gives no other visible sign, so the message is the user's
                    // confirmation.
                    keyMessage = "Код скопирован"
                }.padding(horizontal = 8.dp, vertical = 4.dp)
            )
            Text(
                "Поделиться",
                color = AccentViolet,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable {
                    // The shared text is a ready-made request with the device code at the end, so
                    // the recipient gets the code without retyping.
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "Здравствуйте! Хочу ключ Премиум для «Марий клавиатур». Код устройства: " +
                                deviceCode
                        )
                    }
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity,
                    // and starting an activity from such a context requires a new task.
                    context.startActivity(
                        Intent.createChooser(send, "Отправить код").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }.padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }

        Text(
            "Тариф, стоимость и порядок активации — на странице возможностей.",
            color = TextMuted,
            fontSize = 12.sp
        )

        // Поддержка
        OutlinedButton(
            onClick = {
                // Прикладываем код устройства к обращению
                clipboard.setText(AnnotatedString("Код устройства для ключа Премиум: " + deviceCode))
                keyMessage =
                    "Код устройства скопирован — вставьте его в сообщение"
                runCatching {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://t.me/" + BuildConfig.SUPPORT_TELEGRAM.removePrefix("@"))
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, Accent),
            shape = RoundedCornerShape(12.dp)
        ) {
            // The label shows the handle exactly as configured, including any leading @.
            Text("Написать для покупки ключа: " + BuildConfig.SUPPORT_TELEGRAM, color = Accent, fontSize = 13.sp)
        }

        // The raw text, spaces included, goes to activateKey; nothing here trims or normalises it.
        OutlinedTextField(
            value = keyInput,
            onValueChange = { keyInput = it },
            label = { Text("Ключ активации") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = Accent,
                unfocusedBorderColor = Border
            )
        )

        // The button is enabled only for non-blank input, so an empty or whitespace-only key is
        // never sent for checking.
        Button(
            onClick = {
                val check = PremiumManager.activateKey(context, keyInput)
                keyMessage = when (check) {
                    is KeyCheck.Valid -> {
                        // The field is cleared only on success; every failure keeps the typed key
                        // so it can be corrected.
                        keyInput = ""
                        "Ключ принят. Премиум до " + fmt.format(Date(check.expiresAtMillis - 1))
                    }
                    // The when is an expression with no else branch, so each KeyCheck outcome
                    // needs its own branch and a new outcome will not compile until it gets one.
                    KeyCheck.BadFormat -> "Ключ введён с ошибкой — проверьте символы"
                    KeyCheck.BadSignature -> "Ключ недействителен"
                    KeyCheck.WrongDevice -> "Ключ выдан для другого устройства"
                    is KeyCheck.Expired -> "Срок действия ключа истёк " +
                        fmt.format(Date(check.expiresAtMillis - 1))
                }
            },
            enabled = keyInput.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Ink),
            shape = RoundedCornerShape(12.dp)
        ) { Text("Активировать ключ", fontWeight = FontWeight.SemiBold) }

        // The date shown above is expiresAtMillis minus one millisecond, so an expiry exactly at
        // local midnight starting 01.02 reads as 31.01, the last covered day. All feedback,
        // including failures, uses the accent colour.
        keyMessage?.let { Text(it, color = Accent, fontSize = 13.sp) }
    }
}
