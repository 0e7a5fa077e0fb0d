package com.example.ad

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import com.example.attrs.scope
import com.example.attrs.upAdValue
import com.example.m149.bean.AdValueBean
import com.google.android.gms.ads.OnPaidEventListener
import kotlinx.coroutines.launch

/**
 * Loads and shows one kind of ad; [type] is the "type" of the ad configs it serves. What loadAd
 * hands back is only ever passed back into showAd, which runs done (onUsed, then after) on every
 * path, and reports the shown ad's paid value through upAdValue.
 */
abstract class AdProvider<T : Any>(val type: String) {

    /**
     * Keeps the ad together with its onUsed hook so that showAd can run the hook once the ad has
     * been shown.
     */
    class Loaded<T>(val ad: T, val onUsed: () -> Unit)

    /** Null when no ad was had; [onUsed] runs once the loaded ad has been shown, so a fresh one can load. */
    suspend fun loadAd(id: String, context: Context, place: String, onUsed: () -> Unit): Loaded<T>? {
        /**
         * A failed load returns null before logging, and the onUsed hook is then discarded.
         */
        val ad = load(id, context) ?: return null
        Log.d("AdFactory", "loaded $type $id for $place")
        return Loaded(ad, onUsed)
    }

    @Suppress("UNCHECKED_CAST")
    fun showAd(
        obj: Any,
        activity: Activity?,
        viewGroup: ViewGroup?,
        isVpnShow: Boolean,
        vpnRequested: Boolean,
        serverIp: String,
        adId: String,
        after: () -> Unit
    ) {
        // obj must come from this provider's loadAd. Any other object throws ClassCastException
        // here. A Loaded that holds another ad type fails only when show uses the ad.
        val loaded = obj as Loaded<T>
        // The server address is sent only for ads that went through the VPN.
        val paid = OnPaidEventListener { value ->
            scope.launch {
                // The paid callback is not a coroutine, so reporting is launched on the shared
                // scope, with one upload per paid event.
                upAdValue(
                    listOf(
                        AdValueBean(
                            serverAddr = if (vpnRequested || isVpnShow) serverIp else "",
                            adUnitID = adId,
                            adUnitCode = value.currencyCode,
                            precision = value.precisionType,
                            minMicros = value.valueMicros,
                            platform = "admob",
                            format = type
                        )
                    )
                )
            }
        }
        // onUsed runs before after, so a fresh ad can already be requested when the caller
        // continues.
        show(loaded.ad, activity, viewGroup, paid) {
            loaded.onUsed()
            after()
        }
    }

    protected abstract suspend fun load(id: String, context: Context): T?

    protected abstract fun show(ad: T, activity: Activity?, viewGroup: ViewGroup?, paid: OnPaidEventListener, done: () -> Unit)
}
