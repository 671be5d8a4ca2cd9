// Stand-in for the Yandex Mobile Ads SDK's banner (com.yandex.android:mobileads), which no registry here serves:
// only the members this project calls. The banner stays empty; every load reports a no-fill AdRequestError.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdClicked()
    fun onImpression(impressionData: ImpressionData?)
}

class BannerAdSize private constructor(val width: Int) {
    companion object {
        fun sticky(context: Context, width: Int) = BannerAdSize(width)
    }
}

class BannerAdView(context: Context) : FrameLayout(context) {
    private var listener: BannerAdEventListener? = null
    var adSize: BannerAdSize? = null
        private set

    fun setAdSize(size: BannerAdSize) {
        adSize = size
    }

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            listener?.onAdFailedToLoad(AdRequestError(AdRequestError.CODE_NO_FILL, "No ad for ${request.adUnitId}"))
        }
    }
}
