/*
 * Drives MainActivity through a Compose test rule under Robolectric, covering navigation, settings
 * persistence, premium gating, key activation, purchase and ad startup. Settings are read back
 * from the PremiumManager.PREFS_NAME preferences through KeyboardBehaviour.fromPrefs and the other
 * prefs keys. Keyboard typing is simulated on a directly created MariInputMethodService through
 * its key and action handlers. A rule chain resets PremiumManager's static initialized flag around
 * the activity rule, so each test starts it with its own application.
 */
package com.dralalin.keyboard

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dralalin.keyboard.data.UserLanguageModel
import com.dralalin.keyboard.premium.MariTransliterator
import com.dralalin.keyboard.premium.PremiumManager
import com.dralalin.keyboard.premium.PremiumSource
import com.dralalin.keyboard.premium.key.PremiumKey
import com.dralalin.keyboard.service.KeyboardBehaviour
import com.dralalin.keyboard.service.MariInputMethodService
import com.dralalin.keyboard.service.startInput
import com.dralalin.keyboard.ui.keyboard.MariLetterInput
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.YandexAds
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainAppScreenTest {
    /**
     * Launches MainActivity before each test. Being wrapped by the reset rule below, the launch
     * happens after the flag is cleared.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    // PremiumManager keeps the first application it was given for the whole JVM: each test (and
    // whatever runs after it) starts it anew with its own.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        val initialized = PremiumManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        object : Statement() {
            /**
             * Clearing the flag first lets the launch done by the inner rule initialize
             * PremiumManager again. Doing it again in finally leaves it cleared even when the test
             * fails.
             */
            override fun evaluate() = try { initialized.setBoolean(null, false); base.evaluate() } finally { initialized.setBoolean(null, false) }
        }
    }.around(compose)

    /**
     * This is a getter rather than a stored value, so every use asks the current compose.activity
     * for the preferences.
     */
    private val prefs get() = compose.activity.getSharedPreferences(PremiumManager.PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Text the home screen shows, used to confirm that back navigation returned there.
     */
    private val home = "Марий мут – мемнан поянлык!"

    /**
     * The home screen must have exactly one scrollable node. The list is scrolled until the tile
     * is composed, since lazy items offscreen may not exist yet.
     */
    private fun open(title: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(title))
        compose.onNodeWithText(title).performClick()
    }

    /**
     * For controls inside a scrollable screen: each is scrolled into view before it is clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Premium state is written with an expiry 10 × 86,400,000 ms, that is ten days, from now, and
     * source KEY.
     */
    private fun writePremium(active: Boolean) = PremiumManager.writeState(
        prefs, active, System.currentTimeMillis() + 10 * 86_400_000L, PremiumSource.KEY
    )

    @Test fun everyScreenOpensAndLeadsBack() {
        compose.onNodeWithText("Подключить клавиатуру").assertExists()
        compose.onNodeWithText("Первый запуск: подготовка словаря на некоторых телефонах может занять некоторое время.").assertExists()
        // Each pair is a home tile title and a text expected on the screen it opens. After each,
        // the back arrow must lead to home again.
        mapOf(
            "Языки" to "Горный марийский", "Клавиатура" to "Выбрать клавиатуру", "Словарь" to "Импорт слов из файла",
            "Настройки" to "Настройки · версия 5.8.1", "Помощь" to "Как включить Марий клавиатур", "О приложении" to "Наше слово живёт!",
        ).forEach { (title, shown) ->
            open(title)
            compose.onNodeWithText(shown).assertExists()
            compose.onNodeWithText("‹").performClick()
            compose.onNodeWithText(home).assertExists()
        }
        // An open_tab extra of "settings" is expected to open the settings screen directly,
        // checked by its version title.
        val intent = Intent(compose.activity, MainActivity::class.java).putExtra("open_tab", "settings")
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.onNodeWithText("Настройки · версия 5.8.1").assertExists()
        }
    }

    @Test fun keyboardSettingsLandWhereTheKeyboardReadsThem() {
        // A background file and the enabled flag are set up first, so the test can check
        // afterwards that the settings clicks removed both.
        val background = File(compose.activity.filesDir, "keyboard_bg.jpg").apply { writeText("x") }
        prefs.edit().putBoolean("keyboard_bg_enabled", true).commit()
        // One learned word gives the erase step something to clear. The check at the end expects 0
        // entries.
        val model = UserLanguageModel.get(compose.activity).apply { learn("салам", null) }
        open("Настройки")
        click("Строка цифр (ряд 1)")
        click("Левая")
        click("Доп. ряд")
        click("Свайп по пробелу двигает курсор")
        click("Убрать фото")
        click("Стереть обученные данные")
        // The erase action asks for confirmation, and this accepts it.
        compose.onNodeWithText("Да").performClick()
        val behaviour = KeyboardBehaviour.fromPrefs(prefs, false)
        assertTrue(behaviour.numberRow)
        assertFalse(behaviour.spaceSwipeMovesCursor)
        // Passes only if the flag is off and the file is deleted.
        assertFalse(behaviour.backgroundEnabled || background.exists())
        assertEquals(2, prefs.getInt("one_handed_mode", 0)) // the keyboard docks 2 to the left
        // The letter-input choice is stored as the enum constant's name.
        assertEquals(MariLetterInput.EXTRA_ROW.name, prefs.getString("mari_letter_input", null))
        assertEquals(0, model.learnedEntryCount())
    }

    /**
     * Starts as a free user, so the translit entry shows with a lock.
     */
    @Test fun premiumFeaturesForPremiumAndUpsellForFree() {
        open("Настройки")
        compose.onNodeWithText("🔒 Транслитерация").assertExists()
        val keyboard = Robolectric.buildService(MariInputMethodService::class.java).create().get()
        // Two words are typed while the user is still free. The counter later reads 2, which shows
        // that typing is counted before premium is active.
        typeOnKeyboard(keyboard, "ал ал ")
        writePremium(true)
        // restore is a suspend function, so it runs blocking here and reloads premium state from
        // the prefs just written.
        runBlocking { PremiumManager.restore() }
        compose.onNodeWithText("Слов: 2", substring = true).assertExists()
        click("Сбросить статистику")
        compose.onNodeWithText("Слов: 0 · автозамен: 0 · отменено: 0").assertExists()
        // One more word after the reset. Leaving and reopening settings must then show 1, so the
        // screen reads the counter again on entry.
        typeOnKeyboard(keyboard, "ал ")
        compose.onNodeWithText("‹").performClick()
        open("Настройки")
        compose.onNodeWithText("Слов: 1", substring = true).assertExists()
        click("Транслитерация")
        // A single rule is typed into the first editable field of the translit section. No save
        // button is pressed, so the following lines expect the prefs to be updated as the text
        // changes.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("x=х")
        assertTrue(KeyboardBehaviour.fromPrefs(prefs, true).translitEnabled)
        // Builds a transliterator from the stored translit_rules string and expects the typed rule
        // to be applied to x.
        assertEquals("х", MariTransliterator(prefs.getString("translit_rules", "")!!).convert("x"))
    }

    /** One opening of the keyboard on a field of its own: [typed] goes through its key handlers. */
    private fun typeOnKeyboard(keyboard: MariInputMethodService, typed: String) {
        // Every call uses a fresh EditText and EditorInfo, so each is one separate input session
        // on the same service.
        val info = EditorInfo()
        keyboard.startInput(EditText(compose.activity).onCreateInputConnection(info), info)
        keyboard.onStartInputView(info, false)
        // Spaces go through the action handler as "space". Every other character goes through the
        // key handler as a one-character string.
        typed.forEach { if (it == ' ') keyboard.handleActionClick("space") else keyboard.handleKeyClick(it.toString()) }
        // Ends the session as a real field closing would.
        keyboard.onFinishInputView(true)
    }

    @Test fun keyPanelShowsDeviceCodeAndKeyChecks() {
        open("Настройки")
        // The code is computed from the activity context, and the settings screen must show
        // exactly this text.
        val code = PremiumManager.deviceCode(compose.activity)
        compose.onNodeWithText(code).assertExists()
        val field = compose.onNodeWithText("Ключ активации").performScrollTo()
        // Malformed input is expected to produce the format-error message.
        field.performTextInput("NOT-A-KEY")
        click("Активировать ключ")
        compose.onNodeWithText("Ключ введён с ошибкой — проверьте символы").assertExists()
        field.performTextClearance()
        // A well-formed key issued by PremiumKey.issue for this device code, with a 32-byte array
        // of 7s. The test expects it to be rejected with a different message and premium to stay
        // off.
        field.performTextInput(PremiumKey.issue(ByteArray(32) { 7 }, code, 5000, 1))
        click("Активировать ключ")
        compose.onNodeWithText("Ключ недействителен").assertExists()
        assertFalse(PremiumManager.isPremiumCached(compose.activity))
    }

    @Test fun purchaseIsUnavailableAndRestoreRereadsTheCache() {
        open("Настройки")
        click("Оформить Premium")
        // Confirms inside the purchase dialog, which is expected to report purchase as
        // unavailable.
        compose.onNodeWithText("Оформить").performClick()
        compose.onNodeWithText("Оформление Premium сейчас недоступно").assertExists()
        // The cache is written before pressing restore, so the expiry line appears only if restore
        // reads the prefs again. Several nodes may match, so the first is taken.
        writePremium(true)
        click("Восстановить подписку")
        compose.onAllNodesWithText("Премиум до", substring = true)[0].assertExists()
    }

    @Test fun adsStartOnlyForFreeUsersAndTheBannerShowsNoAd() {
        // Index 11 of the home list is scrolled into view so that the banner item gets composed.
        compose.onNode(hasScrollAction()).performScrollToIndex(11)
        ShadowLooper.idleMainLooper()
        // Exactly one BannerAdView must be in the view tree. With no ad loaded it holds no child
        // views.
        val banner = compose.activity.window.decorView.banners().single()
        assertEquals(0, banner.childCount)
        // isInitialized is a private field of the YandexAds object, so it is reached by reflection
        // and reset before each launch below.
        val started = YandexAds::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }
        for (premium in listOf(true, false)) {
            writePremium(premium)
            runBlocking { PremiumManager.restore() }
            started.setBoolean(YandexAds, false)
            // A fresh MainActivity is launched and closed for each premium state. Its startup
            // alone decides whether ads are initialized.
            ActivityScenario.launch(MainActivity::class.java).close()
            // Ads must start for the free user and stay off for the premium one.
            assertEquals(!premium, YandexAds.isInitialized)
        }
    }

    /**
     * Depth-first search for every BannerAdView. It does not descend into a banner once found, and
     * a non-group view with no banner gives an empty list.
     */
    private fun View.banners(): List<BannerAdView> = if (this is BannerAdView) listOf(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).banners() } }.orEmpty()
}
