/*
 * Starts the app by setting up premium state, then initializing the Yandex ads SDK only when the
 * user is not cached as premium. It then builds the dictionary repository over the shared Room
 * database and hands it to the Compose UI. The premium check runs after PremiumManager.initialize.
 */
package com.dralalin.keyboard

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.dralalin.keyboard.data.MariDatabase
import com.dralalin.keyboard.data.MariDictionaryRepository
import com.dralalin.keyboard.premium.PremiumManager
import com.dralalin.keyboard.ui.theme.MariKeyboardTheme
import com.yandex.mobile.ads.common.YandexAds

class MainActivity : ComponentActivity() {
    private lateinit var repository: MariDictionaryRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        PremiumManager.initialize(applicationContext)
        if (!PremiumManager.isPremiumCached(applicationContext)) {
            // Any failure in ads setup is printed, and startup continues without ads.
            try {
                YandexAds.initialize(applicationContext) {}
            } catch (error: Throwable) {
                error.printStackTrace()
            }
        }

        val database = MariDatabase.getInstance(applicationContext)
        repository = MariDictionaryRepository(database.mariWordDao(), applicationContext)

        setContent {
            MariKeyboardTheme {
                // Opens on settings only when the intent's open_tab extra equals settings; a null
                // intent or any other value starts normally.
                MainAppScreen(
                    repository = repository,
                    startOnSettings = intent?.getStringExtra("open_tab") == "settings"
                )
            }
        }
    }
}
