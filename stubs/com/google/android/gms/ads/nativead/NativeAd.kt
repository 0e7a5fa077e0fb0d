// Plain stand-in for the Google Mobile Ads SDK's native ad: loads on the main looper for any unit
// id; shown into a container it adds a TextView saying "Ad" and reports the paid value.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.StandIn

class NativeAd private constructor(val adUnitId: String) {
    var onPaidEventListener: OnPaidEventListener? = null

    fun showIn(container: ViewGroup) {
        container.addView(TextView(container.context).apply { text = "Ad" })
        onPaidEventListener?.onPaidEvent(StandIn.paidValue())
    }

    companion object {
        fun load(context: Context, adUnitId: String, callback: AdLoadCallback<NativeAd>) {
            StandIn.post { callback.onAdLoaded(NativeAd(adUnitId)) }
        }
    }
}
