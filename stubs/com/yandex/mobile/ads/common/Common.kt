// Stand-in for the Yandex Mobile Ads SDK (com.yandex.android:mobileads), which no registry here serves:
// only the members this project calls. It serves no ad; every load fails with an AdRequestError.
package com.yandex.mobile.ads.common

import android.content.Context

fun interface InitializationListener {
    fun onInitializationCompleted()
}

object YandexAds {
    var isInitialized = false
        private set

    fun initialize(context: Context, listener: InitializationListener) {
        isInitialized = true
        listener.onInitializationCompleted()
    }
}

class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = AdRequest(adUnitId)
    }
}

class AdRequestError(val code: Int, val description: String) {
    companion object {
        const val CODE_NO_FILL = 4
    }
}

class ImpressionData(val rawData: String)
