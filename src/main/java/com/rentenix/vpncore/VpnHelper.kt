/*
 * Implements VpnManager on top of a bound VpnStatusService. The state is read from
 * VpnStatusManager, while connect and disconnect requests go through the service binder held by
 * ServiceBindHolder. Both operations call checkBind before fetching the binder, then wait by
 * calling join on what the service returns. autoConnect first secures VPN consent, either by
 * launching the system consent screen without awaiting a result, or by suspending on a fragment
 * request until the user answers.
 */
package com.rentenix.vpncore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.fragment.app.FragmentActivity
import logging.Logger
import com.rentenix.vpncore.base.VPN
import com.rentenix.vpncore.bean.ConnectTask
import com.rentenix.vpncore.permission.PermissionRequestFragment
import com.rentenix.vpncore.util.ServiceBindHolder
import callback.PermissionCallback
import kotlinx.coroutines.suspendCancellableCoroutine
import api.VpnManager

internal class VpnHelper(
    private val context: Context
) : VpnManager {

    private val serviceBindHolder = ServiceBindHolder<VpnStatusService.Binder>(context)

    override val state: VPN.VPNState
        get() = VpnStatusManager.getState()

    override fun isConnected(): Boolean = state.isConnected()

    override suspend fun autoConnect(context: Context, tasks: List<ConnectTask>) {
        // When consent is missing, or the consent screen was only launched, no connection is
        // attempted.
        if (!checkAndRequestPermission(context)) return
        // A connect is issued only from the idle state; in any other state the call does nothing.
        if (state.isIdle()) {
            checkBind()
            getStatusService().connect(tasks).join()
        }
    }

    override suspend fun disconnect() {
        // When the VPN is idle or already stopping there is nothing to stop, so the service is not
        // bound.
        if (state.isDisconnecting() || state.isIdle()) {
            return
        }
        checkBind()
        getStatusService().disconnect().join()
        Logger.log("Core VpnHelper: disconnect")
    }

    /**
     * 结果回调只会在 fragment 请求的时候才会使用
     */
    private suspend fun checkAndRequestPermission(context: Context): Boolean {
        // prepare returns null when this app already holds VPN consent, which yields true at once;
        // otherwise the intent it returns must be shown to the user.
        val intent = VpnService.prepare(context)
        return if (intent != null) {
            if (context !is FragmentActivity) {
                Logger.log("Core VpnHelper: connectWithCheck, requestPermission with no result")
                if (context !is Activity) {
                    // Starting an activity from a non-Activity context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                // The outcome of the consent screen is not observed here, so the connect is
                // abandoned.
                false
            } else {
                Logger.log("Core VpnHelper: connectWithCheck, requestPermission with result")
                // Suspends until PermissionCallback resumes cont with the user's answer.
                val granted = suspendCancellableCoroutine<Boolean> { cont ->
                    PermissionRequestFragment.request(
                        context,
                        PermissionCallback(cont)
                    )
                }
                Logger.log("Core VpnHelper: connectWithCheck, requestPermission result=${granted}")
                granted
            }
        } else {
            true
        }
    }

    /**
     * Returns true if already bound; otherwise it starts binding and returns false.
     */
    suspend fun checkBind(): Boolean {
        if (!isBound()) {
            bindVpn()
            return false
        }
        return true
    }

    fun isBound(): Boolean {
        return serviceBindHolder.isBound
    }

    suspend fun bindVpn() {
        Logger.log("Core VpnHelper: bindVpn")
        val bindIntent = VpnStatusService.createIntent(context)
        serviceBindHolder.bind(bindIntent)
    }

    private fun getStatusService(): VpnStatusService.Binder {
        // Throws if the holder has no binder.
        return serviceBindHolder.binder!!
    }

}
