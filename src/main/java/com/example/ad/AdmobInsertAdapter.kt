/*
 * Loads an AdMob interstitial for an ad unit id and shows it full screen over the given activity
 * with the paid-value listener attached. done runs when the ad's full screen callback is invoked,
 * or at once when there is no activity.
 */
package com.example.ad

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Interstitial ads ("int"), shown full screen over the activity. */
class AdmobInsertAdapter : AdProvider<InterstitialAd>("int") {
    override suspend fun load(id: String, context: Context): InterstitialAd? = suspendCoroutine { cont ->
        InterstitialAd.load(context, id, AdLoadCallback { cont.resume(it) })
    }

    override fun show(ad: InterstitialAd, activity: Activity?, viewGroup: ViewGroup?, paid: OnPaidEventListener, done: () -> Unit) {
        // Without an activity nothing can be shown, yet done still runs, so onUsed and the
        // caller's after are not left waiting.
        if (activity == null) {
            done()
            return
        }
        ad.onPaidEventListener = paid
        ad.fullScreenContentCallback = FullScreenContentCallback { done() }
        ad.show(activity)
    }
}
