// Stand-in for the Yandex Mobile Ads SDK's native ads (com.yandex.android:mobileads), which no registry here
// serves: only the members that NativeBulkAdLoader calls. No ad is served: every load ends in a failure.
package com.yandex.mobile.ads.nativeads

import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import yads.pg4

class NativeAdOptions

/** A loaded native ad (the SDK's obfuscated implementation class). */
class g(val a: pg4)

interface NativeBulkAdLoadListener {
    fun onAdsLoaded(nativeAds: List<g>)
    fun onAdsFailedToLoad(error: AdRequestError)
}

sealed class NativeBulkAdLoadResult {
    class Success(val nativeAds: List<g>) : NativeBulkAdLoadResult()
    class Failure(val error: AdRequestError) : NativeBulkAdLoadResult()
}

/** Turns a request and its options into the request configuration (the SDK's obfuscated converter). */
class h {
    fun a(adRequest: AdRequest, options: NativeAdOptions): AdRequest = adRequest
}
