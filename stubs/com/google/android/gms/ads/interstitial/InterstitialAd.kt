// Plain stand-in for the Google Mobile Ads SDK's interstitial ad: loads on the main looper for any
// unit id; show reports the paid value and dismisses.
package com.google.android.gms.ads.interstitial

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.StandIn

class InterstitialAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {
    companion object {
        fun load(context: Context, adUnitId: String, callback: AdLoadCallback<InterstitialAd>) {
            StandIn.post { callback.onAdLoaded(InterstitialAd(adUnitId)) }
        }
    }
}
