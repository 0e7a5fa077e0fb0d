// Plain stand-in for the Google Mobile Ads SDK's banner view (AdView): loading on the main looper
// succeeds for any unit id and puts a TextView saying "Ad" in it; once it is on screen (attached to
// a window) it reports its paid value.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var onPaidEventListener: OnPaidEventListener? = null
    private var reported = false

    fun loadAd(callback: AdLoadCallback<AdView>) {
        StandIn.post {
            removeAllViews()
            addView(TextView(context).apply { text = "Ad" })
            callback.onAdLoaded(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!reported) {
            onPaidEventListener?.let {
                reported = true
                it.onPaidEvent(StandIn.paidValue())
            }
        }
    }
}
