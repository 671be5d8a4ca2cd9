/*
 * Shows a Yandex sticky banner in a rounded, tinted column and keeps retrying the load until one
 * succeeds. The AndroidView factory builds the view, sizes it to the screen width, attaches a
 * listener that writes load results into Compose state, and sends the first request. A
 * LaunchedEffect bumps a counter every 30 seconds while nothing has loaded. The update block turns
 * each new counter value into one fresh request, using a view tag to remember the last value it
 * acted on.
 */
package com.dralalin.keyboard.ui.ads

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.dralalin.keyboard.R
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.YandexAds

import kotlinx.coroutines.delay

@Composable
fun YandexBannerAd(
    modifier: Modifier = Modifier,
    adUnitId: String? = null,
    onImpression: () -> Unit = {}
) {
    // A null id falls back to a fixed built-in unit id, while any non-null id, even an empty one,
    // is used as given.
    val actualAdUnitId = adUnitId ?: "demo-banner-yandex"
    var isAdLoaded by remember { mutableStateOf(false) }
    var adErrorMsg by remember { mutableStateOf<String?>(null) }

    // Auto-Refresh: reload the ad every 30 seconds if it hasn't loaded yet
    var reloadAttempt by remember { mutableIntStateOf(0) }
    // Keyed on the counter, so each increment cancels and restarts this effect, and it re-arms
    // every 30 seconds until it restarts and reads the state as loaded. A load that finishes
    // during the delay still causes one last increment, which the update block ignores because
    // isAdLoaded is then true.
    LaunchedEffect(reloadAttempt) {
        if (!isAdLoaded) {
            delay(30_000L) // 30 seconds
            reloadAttempt++ // trigger a reload pass down in the composition
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AndroidView(
            factory = { context ->
                val adView = BannerAdView(context)
                try {
                    YandexAds.initialize(context) {}

                    // Calculate screen width in density-independent pixels (dp)
                    val displayMetrics = context.resources.displayMetrics
                    // Example: 1080 px at density 2.75 gives 392 dp, while 700 px at density 2.5
                    // gives 280, which is raised to 320. A non-positive density skips the
                    // division.
                    val deviceWidthDp = if (displayMetrics.density > 0) {
                        (displayMetrics.widthPixels / displayMetrics.density).toInt().coerceAtLeast(320)
                    } else {
                        320
                    }

                    // Sticky banner sized to the screen width
                    adView.setAdSize(BannerAdSize.sticky(context, deviceWidthDp))

                    // The callbacks write into remembered state, so a load result triggers
                    // recomposition and the update block sees the new isAdLoaded.
                    adView.setBannerAdEventListener(object : BannerAdEventListener {
                        override fun onAdLoaded() {
                            isAdLoaded = true
                            adErrorMsg = null
                        }

                        override fun onAdFailedToLoad(error: AdRequestError) {
                            isAdLoaded = false
                            adErrorMsg = error.description
                        }

                        override fun onAdClicked() {}

                        override fun onImpression(impressionData: ImpressionData?) {
                            onImpression()
                        }
                    })

                    // This is the only request made here; later ones come from the update block.
                    val adRequest = AdRequest.Builder(actualAdUnitId).build()
                    adView.loadAd(adRequest)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    adErrorMsg = e.localizedMessage
                }
                adView
            },
            modifier = Modifier.fillMaxWidth(),
            update = { adView ->
                val lastAttempt = adView.getTag(R.id.ad_reload_attempt) as? Int ?: 0
                if (reloadAttempt != lastAttempt && !isAdLoaded) {
                    // Storing the counter on the view before requesting means each counter value
                    // triggers at most one request, even when update runs again for other state
                    // changes. A missing tag reads as 0, so the first composition does not repeat
                    // the factory's request.
                    adView.setTag(R.id.ad_reload_attempt, reloadAttempt)
                    try {
                        val adRequest = AdRequest.Builder(actualAdUnitId).build()
                        adView.loadAd(adRequest)
                    } catch (e: Throwable) {
                        // A failed reload is only logged, and the next counter bump tries again.
                        e.printStackTrace()
                    }
                }
            }
        )
    }
}
