/*
 * Loads several native ads in one request, reporting either through a listener or as the return
 * value of a suspend call. Both paths first convert the AdRequest and NativeAdOptions into a
 * request configuration. Overloads without options pass a default NativeAdOptions().
 */
package com.yandex.mobile.ads.nativeads

import android.content.Context
import com.yandex.mobile.ads.common.AdRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import yads.do6
import yads.eg4
import yads.fg4
import yads.hk4
import yads.ii4
import yads.j70
import yads.jg4
import yads.k70
import yads.km6
import yads.l70
import yads.m4
import yads.mw
import yads.n70
import yads.o80
import yads.pg4
import yads.sg4
import yads.tg4
import yads.vn6

class NativeBulkAdLoader(context: Context) {

    private val sdkEnvironmentModule = do6(context)
    private val coreNativeAdLoader = o80(context, sdkEnvironmentModule, 60)
    private val nativeAdRequestConfigurationConverter = h()
    private val adLoadResultConverter = ii4()

    fun cancelLoading() {
        coreNativeAdLoader.a()
    }

    fun loadAds(adRequest: AdRequest, adsCount: Int, listener: NativeBulkAdLoadListener) {
        loadAds(adRequest = adRequest, adsCount = adsCount, options = NativeAdOptions(), listener = listener)
    }

    suspend fun loadAds(adRequest: AdRequest, adsCount: Int): NativeBulkAdLoadResult {
        return loadAds(adRequest = adRequest, adsCount = adsCount, options = NativeAdOptions())
    }

    fun loadAds(adRequest: AdRequest, adsCount: Int, options: NativeAdOptions, listener: NativeBulkAdLoadListener) {
        val nativeAdRequestConfiguration = nativeAdRequestConfigurationConverter.a(adRequest, options)
        // The caller's listener is wrapped in vn6 before the core loader receives it.
        val nativeBulkAdLoadListener = vn6(listener)
        coreNativeAdLoader.a(nativeAdRequestConfiguration, adsCount, nativeBulkAdLoadListener)
    }

    suspend fun loadAds(
        adRequest: AdRequest,
        adsCount: Int,
        options: NativeAdOptions,
    ): NativeBulkAdLoadResult {
        val nativeAdRequestConfiguration = nativeAdRequestConfigurationConverter.a(adRequest, options)
        val loader = coreNativeAdLoader
        val loaderContext = loader.a.a
        val requestPolicy = tg4(loader.b, mw.a(loaderContext, loaderContext))
        val bulkLoader = loader.d
        // Registers a bulk load task and resumes once its listener delivers the result
        val loadResult = suspendCancellableCoroutine<l70> { continuation ->
            val request = sg4(nativeAdRequestConfiguration, hk4.BULK, requestPolicy, adsCount)
            val loadTask = jg4(bulkLoader.a, bulkLoader.b, request, bulkLoader, n70.NATIVE)
            // The task is registered in bulkLoader.d before it starts, and the fg4 cancellation
            // handler below gets both the task and bulkLoader.
            bulkLoader.d.add(loadTask)
            // eg4 holds the continuation, so the coroutine resumes through this listener. It is
            // stored in listeners.e and passed to listeners.c.a before loadTask.b() starts the
            // task.
            val loadListener = eg4(continuation)
            val listeners = loadTask.b.A
            listeners.e = loadListener
            listeners.c.a(listeners.d, loadListener, listeners.f)
            loadTask.b()
            continuation.invokeOnCancellation(fg4(loadTask, bulkLoader))
        }
        // The when has no else branch, so an l70 is either a k70 or a j70. A k70 becomes Success
        // by passing each pg4 to g, and a j70 becomes Failure from its m4 via km6.a.
        return when (loadResult) {
            is k70 -> NativeBulkAdLoadResult.Success((loadResult.a as List<pg4>).map { g(it) })
            is j70 -> NativeBulkAdLoadResult.Failure(km6.a(loadResult.a as m4))
        }
    }
}
