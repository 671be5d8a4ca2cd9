/*
 * Shows the premium status block of the settings screen: an expiry date and an optional renewal
 * warning when premium is active, or instructions for getting a key when it is not. Below that is
 * the author contact. When the contact starts with "@", tapping it hands control to
 * copyContactClick, which copies the device code and opens the chat. The info message state is
 * shared between the two functions. The click sets it, and the next recomposition shows it at the
 * bottom.
 */
package com.dralalin.keyboard.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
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
import com.dralalin.keyboard.BuildConfig
import com.dralalin.keyboard.premium.PremiumManager
import com.dralalin.keyboard.premium.PremiumState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The top of the premium key panel (PremiumKeyPanel): premium status and the
 * author contact.
 */
@Composable
internal fun PremiumKeyStatus(state: PremiumState) {
    val context = LocalContext.current
    // Remembered so the device code is computed once, not on every recomposition.
    val deviceCode = remember { PremiumManager.deviceCode(context) }
    // Stays null, with nothing shown, until a contact click sets it.
    val infoMessage = remember { mutableStateOf<String?>(null) }
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy", Locale("ru")) }
    val clipboard = LocalClipboardManager.current

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (state.isPremium) {
            // One millisecond is subtracted so that an expiry exactly at local midnight starting
            // 15.03 formats as 14.03, the last day premium applies; a null expiry shows a dash.
            val until = state.expiresAtMillis?.let { dateFormat.format(Date(it - 1)) } ?: "—"
            Text("Премиум до $until", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            val daysLeft = PremiumManager.daysLeft(state)
            // The warning appears only when a day count exists and is at most REMIND_DAYS.
            if (daysLeft != null && daysLeft <= PremiumManager.REMIND_DAYS) {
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

        val authorContact = BuildConfig.SUPPORT_TELEGRAM.trim()
        // Three cases: an "@" handle gives a tappable link, any other non-blank text is shown
        // plainly, and a blank value shows no contact at all.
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

        infoMessage.value?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
        }
    }
}

// Copies the device code and opens the author's Telegram chat to paste it in.
private fun copyContactClick(clipboard: ClipboardManager, code: String, scope: ColumnScope, msg: MutableState<String?>, ctx: Context, contact: String) {
    // The clipboard and message are set before the launch attempt, so they still take effect if no
    // app can open the link.
    clipboard.setText(AnnotatedString(code))
    msg.value = "Код устройства скопирован — вставьте его в сообщение"
    // A failure to start the activity is swallowed, so the click never crashes the settings
    // screen.
    runCatching {
        // The "@" is stripped to build the chat URL; the new-task flag allows starting from a
        // context that may not be an Activity.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/" + contact.removePrefix("@"))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
