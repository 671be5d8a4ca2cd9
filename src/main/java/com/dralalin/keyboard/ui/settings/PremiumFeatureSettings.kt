/*
 * Compose pieces for the keyboard's settings screen: a premium-features section and helpers for
 * confirming the wipe of learned words. State lives in MutableState holders created by callers,
 * such as the remembered ones in PremiumFeatureSettings, and the small composables only flip them.
 * The clear button empties the user language model and closes the confirmation, while cancel only
 * closes it. In the premium section, a row click shows a toast to premium users or opens an upsell
 * dialog whose purchase button launches a coroutine on the remembered scope.
 */
package com.dralalin.keyboard.ui.settings

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dralalin.keyboard.SettingsSection
import com.dralalin.keyboard.data.UserLanguageModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.PredictionSettingsClearedLabel(cleared: MutableState<Boolean>) {
  // The label is read on every recomposition, so it switches to the done text once the clear
  // button sets cleared to true; nothing here sets it back.
  Text(if (cleared.value) {
        "Данные очищены"
      } else {
        "Очистить выученные слова"
      })
}

// Closes the clear-confirmation dialog without clearing.
internal fun predictionSettingsDismissConfirm(confirm: MutableState<Boolean>) {
  confirm.value = false
}

@Composable
internal fun PredictionSettingsClearButton(context: Context, cleared: MutableState<Boolean>, confirm: MutableState<Boolean>) {
  // clearAll runs on the click itself, before the flags change; both flags then update together,
  // so the label change and the dialog closing show in one recomposition.
  TextButton(onClick = {
    UserLanguageModel.get(context).clearAll()
    cleared.value = true
    confirm.value = false
  }) { Text("Очистить") }
}

@Composable
internal fun PredictionSettingsCancelButton(confirm: MutableState<Boolean>) {
  // Only hides the confirmation; learned words and the cleared flag are left as they are.
  TextButton(onClick = { confirm.value = false }) { Text("Отмена") }
}

/**
 * Settings section for premium features, with an upsell dialog.
 */
@Composable
fun PremiumFeatureSettings(prefs: SharedPreferences, isPremium: Boolean) {
  val context = LocalContext.current
  // The scope belongs to this composition, so purchase coroutines launched from the dialog are
  // cancelled if the section leaves the screen.
  val scope = androidx.compose.runtime.rememberCoroutineScope()
  val showUpsell = remember { mutableStateOf(false) }
  val upsellMessage = remember { mutableStateOf<String?>(null) }
  SettingsSection(
    icon = {
      Icon(Icons.Filled.Star, contentDescription = null,
        modifier = Modifier.size(24.dp))
    },
    title = "Premium-функции",
    subtitle = if (isPremium) "Активно" else "Доступно по подписке"
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clickable {
          // Null means no message; clearing it on each row click keeps an earlier purchase result
          // from showing again.
          upsellMessage.value = null
          if (isPremium) {
            android.widget.Toast.makeText(context, "В следующей версии появятся премиум-словари и плагины от профессиональных авторов.", android.widget.Toast.LENGTH_SHORT).show()
          } else {
            showUpsell.value = true
          }
        }
        .padding(14.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text("Подборка расширенных словарей и языков из облака")
    }
    // Passes the same scope and state holders on, so both calls share one dialog flag and one
    // message.
    PremiumFeatureSettings(isPremium, prefs, scope, context, showUpsell, upsellMessage)
  }
  if (showUpsell.value) {
    AlertDialog(
      onDismissRequest = {
        showUpsell.value = false
      },
      title = { Text("Премиум-функции") },
      text = {
        Text("Расширить словарь и языки из облака — премиум-функция. Оформить подписку или посмотреть рекламу для доступа на 1 день.")
      },
      confirmButton = { UpsellPurchaseButton(context, scope, upsellMessage, showUpsell) },
      dismissButton = { UpsellCloseButton(showUpsell) }
    )
  }
}

// The upsell's purchase button: the purchase result, success or not, lands in the message line.
@Composable
private fun UpsellPurchaseButton(context: Context, scope: CoroutineScope, message: MutableState<String?>, upsell: MutableState<Boolean>) {
  // Nothing happens unless the context is an Activity.
  TextButton(onClick = { (context as? Activity)?.let { scope.launch { purchaseMonthly(it, message, upsell) } } }) { Text("Оформить") }
}

@Composable
private fun UpsellCloseButton(upsell: MutableState<Boolean>) {
  // Closing leaves the message as it is until the next row click resets it.
  TextButton(onClick = { upsell.value = false }) { Text("Закрыть") }
}
