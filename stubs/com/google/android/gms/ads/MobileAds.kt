// Plain stand-in for the Google Mobile Ads SDK (MobileAds): no ad network is contacted; the app's
// ad code runs against it unchanged.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    /** Completes on the main looper, as the SDK's start-up does. */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        StandIn.post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

/** What every stand-in ad shares: callbacks arrive later on the main looper, and the paid value. */
internal object StandIn {
    /** The paid value a shown stand-in ad reports, in micros of [CURRENCY]. */
    const val VALUE_MICROS = 1000L
    const val PRECISION_ESTIMATED = 1
    const val CURRENCY = "USD"

    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * Every shown ad reports a fixed 0.001 USD, unlike the SDK's real earnings.
     */
    fun paidValue() = AdValue(VALUE_MICROS, PRECISION_ESTIMATED, CURRENCY)
}
