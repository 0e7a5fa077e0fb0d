/*
 * Loads an AdMob banner for an ad unit id and, when shown, puts it alone into the given container
 * with the paid-value listener attached. done runs right after.
 */
package com.example.ad

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnPaidEventListener
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Banner ads ("ban"), shown in place of what the container held. */
class AdmobBanAdapter : AdProvider<AdView>("ban") {
    override suspend fun load(id: String, context: Context): AdView? = suspendCoroutine { cont ->
        val adView = AdView(context)
        adView.adUnitId = id
        adView.loadAd(AdLoadCallback { cont.resume(it) })
    }

    override fun show(ad: AdView, activity: Activity?, viewGroup: ViewGroup?, paid: OnPaidEventListener, done: () -> Unit) {
        // Without a container nothing is shown, yet done still runs, so onUsed and the caller's
        // after fire either way.
        if (viewGroup != null) {
            ad.onPaidEventListener = paid
            // Clearing first leaves the banner as the container's only child.
            viewGroup.removeAllViews()
            viewGroup.addView(ad)
        }
        done()
    }
}
