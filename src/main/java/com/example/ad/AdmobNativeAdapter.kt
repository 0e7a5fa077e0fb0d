/*
 * Loads an AdMob native ad for an ad unit id and, when shown, places it through showIn in the
 * emptied container with the paid-value listener attached. done runs straight after, container or
 * not.
 */
package com.example.ad

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.nativead.NativeAd
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Native ads ("nav"), shown in place of what the container held. */
class AdmobNativeAdapter : AdProvider<NativeAd>("nav") {
    override suspend fun load(id: String, context: Context): NativeAd? = suspendCoroutine { cont ->
        NativeAd.load(context, id, AdLoadCallback { cont.resume(it) })
    }

    override fun show(ad: NativeAd, activity: Activity?, viewGroup: ViewGroup?, paid: OnPaidEventListener, done: () -> Unit) {
        if (viewGroup != null) {
            ad.onPaidEventListener = paid
            // Emptied first, so the native ad replaces whatever the container held.
            viewGroup.removeAllViews()
            ad.showIn(viewGroup)
        }
        done()
    }
}
