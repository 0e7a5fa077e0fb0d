/*
 * Loads an AdMob app-open ad for an ad unit id and shows it full screen over the given activity
 * with the paid-value listener attached. done runs when the ad's full screen callback is invoked,
 * or at once without an activity.
 */
package com.example.ad

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.appopen.AppOpenAd
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** App-open ads ("start"), shown full screen over the splash. */
class AdmobOpenAdapter : AdProvider<AppOpenAd>("start") {
    override suspend fun load(id: String, context: Context): AppOpenAd? = suspendCoroutine { cont ->
        AppOpenAd.load(context, id, AdLoadCallback { cont.resume(it) })
    }

    override fun show(ad: AppOpenAd, activity: Activity?, viewGroup: ViewGroup?, paid: OnPaidEventListener, done: () -> Unit) {
        if (activity == null) {
            done()
            return
        }
        ad.onPaidEventListener = paid
        // The callback is set before show, so it is in place whenever the ad invokes it; it calls
        // done, which runs onUsed and then the caller's after.
        ad.fullScreenContentCallback = FullScreenContentCallback { done() }
        ad.show(activity)
    }
}
