package com.dralalin.keyboard.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralalin.keyboard.premium.PremiumManager
import com.dralalin.keyboard.premium.PremiumState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Premium key panel: premium status, the author contact, the device code,
 * key entry and the copy and share actions.
 */
@Composable
fun PremiumKeyPanel(state: PremiumState) {
    val context = LocalContext.current
    // Computed once and kept across recompositions, so the code shown, copied and shared stays the
    // same.
    val deviceCode = remember { PremiumManager.deviceCode(context) }
    val keyText = remember { mutableStateOf("") }
    val infoMessage = remember { mutableStateOf<String?>(null) }
    // Created once instead of on every recomposition. It always uses a day.month.year pattern with
    // a Russian locale, whatever the device language is.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy", Locale("ru")) }
    val clipboard = LocalClipboardManager.current

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (state.isPremium) {
            // One millisecond is subtracted so that an expiry exactly at midnight shows the day
            // before. For example, an expiry at 00:00 on 01.02 is shown as 31.01.
            val until = state.expiresAtMillis?.let { dateFormat.format(Date(it - 1)) } ?: "—"
            Text("Премиум до $until", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            val daysLeft = PremiumManager.daysLeft(state)
            // A null value skips the warning. Any count of three or less shows it.
            if (daysLeft != null && daysLeft <= 3) {
                Text(
                    "Премиум заканчивается через $daysLeft дн. Напишите автору, чтобы продлить ключ.",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        } else {
            Text(
                "Премиум выдаётся по ключу на месяц. Напишите автору для получения ключа и пришлите код устройства.",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // A contact starting with "@" becomes a clickable Telegram line. Any other non-blank value
        // is shown as plain text. A blank value shows no contact line, because the when has no
        // else branch.
        val authorContact = "@example_author".trim()
        when {
            authorContact.startsWith("@") -> Text(
                "Напишите автору в Telegram: $authorContact",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable {
                    copyContactClick(clipboard, deviceCode, this, infoMessage, context, authorContact)
                },
            )
            authorContact.isNotBlank() -> Text(
                "Напишите автору для получения ключа: $authorContact",
                fontSize = 13.sp,
            )
        }

        Text("Код устройства", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Text(
            text = deviceCode,
            fontWeight = FontWeight.Bold,
            fontSize = 22.sp,
            letterSpacing = 2.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { copyDeviceCodeClick(clipboard, deviceCode, infoMessage) }) {
            }
            OutlinedButton(onClick = { shareDeviceCodeClick(deviceCode, context) }) {
            }
        }

        OutlinedTextField(
            value = keyPanelKeyText(keyText),
            onValueChange = { keyTextChanged(keyText, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { },
            minLines = 2,
        )
        
        // A key of only whitespace keeps the button disabled.
        val hasText = keyPanelKeyText(keyText).isNotBlank()
        Button(
            onClick = { activateKeyClick(context, dateFormat, keyText, infoMessage) },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasText,
        ) {
        }

        // The message line appears only while the message is non-null.
        keyPanelMessage(infoMessage)?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
        }
    }
}
