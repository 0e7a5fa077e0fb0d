// Plain stand-in for the Google Mobile Ads SDK's shared ad types: the paid value of a shown ad
// (AdValue, OnPaidEventListener), the load callback and the full-screen ads' dismiss callback.
package com.google.android.gms.ads

import android.app.Activity

/** The value an ad earned when shown: [valueMicros] millionths of [currencyCode]. */
class AdValue(val valueMicros: Long, val precisionType: Int, val currencyCode: String)

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

/** The stand-in's loads succeed for any unit id, so only the loaded ad is reported. */
fun interface AdLoadCallback<T> {
    fun onAdLoaded(ad: T)
}

fun interface FullScreenContentCallback {
    fun onAdDismissedFullScreenContent()
}

/** An interstitial or app-open ad: showing it reports its paid value, then it is dismissed. */
abstract class FullScreenAd internal constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var onPaidEventListener: OnPaidEventListener? = null

    fun show(activity: Activity) {
        println("ad stand-in: ${javaClass.simpleName} $adUnitId shown over ${activity.javaClass.simpleName}, then dismissed")
        onPaidEventListener?.onPaidEvent(StandIn.paidValue())
        // Nothing is drawn, unlike the SDK; dismissal follows on a later looper turn.
        StandIn.post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }
}
