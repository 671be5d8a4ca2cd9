/*
 * Loads native ads through both the callback and the suspending form of loadAds with no ads
 * available. It checks that each form reports a no-fill failure once the main looper runs, and
 * that cancelLoading drops a load still waiting on the looper. Failures reach the test through a
 * listener that collects errors and through the suspended call's result.
 */
package com.yandex.mobile.ads.nativeads

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Both forms of loadAds end in a failure through the ads stand-in; cancelLoading drops a pending load. */
@RunWith(RobolectricTestRunner::class)
class NativeBulkAdLoaderTest {
    private val loader = NativeBulkAdLoader(ApplicationProvider.getApplicationContext())
    private val request = AdRequest.Builder("demo-native").build()
    private val errors = mutableListOf<AdRequestError>()
    /**
     * A successful load throws here, which fails the test.
     */
    private val listener = object : NativeBulkAdLoadListener {
        override fun onAdsLoaded(nativeAds: List<g>) = throw AssertionError("no ad is served")
        override fun onAdsFailedToLoad(error: AdRequestError) {
            errors += error
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun loadsFailInBothFormsAndCancelDropsAPendingLoad() {
        loader.loadAds(request, 3, listener)
        // Unconfined starts the suspending call at once on this thread; the call completes only
        // when the looper delivers its result.
        val result = CoroutineScope(Dispatchers.Unconfined).async { loader.loadAds(request, 2) }
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one error arrives: the suspending form has no listener and reports only through
        // its result.
        assertEquals(AdRequestError.CODE_NO_FILL, errors.single().code)
        assertTrue(result.getCompleted() is NativeBulkAdLoadResult.Failure)

        loader.loadAds(request, 1, listener)
        // Cancelling before the looper runs means this load's report is never delivered, so the
        // error count stays at one.
        loader.cancelLoading()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, errors.size)
    }
}
