/*
 * Keeps the current VPN state and traffic counters in one place and passes changes on to
 * registered listeners. setState notifies only on a real change and posts the dispatch to the main
 * thread through VpnStateFlow's handler. updateByteCount stores the four counters and calls byte
 * listeners directly on the caller's thread. New listeners of either kind get the current values
 * as soon as they are added, so they need no separate first read.
 */
package com.rentenix.vpncore

import com.rentenix.vpncore.base.VPN
import logging.Logger
import types.VpnType
import java.util.LinkedList

internal object VpnStatusManager {
    private val stateListeners = LinkedList<VPN.StateListener>()
    @JvmField val connectionInfos: MutableList<VPN.ConnectionInfo> = ArrayList()

    private val byteCountListeners = LinkedList<VPN.ByteCountListener>()
    private var state: VPN.VPNState = VPN.VPNState.NOT_CONNECTED
    private var byteIn: Long = 0
    private var diffIn: Long = 0
    private var byteOut: Long = 0
    private var diffOut: Long = 0
    private var vpnType: VpnType? = null

    private fun notifyByteCountChanged(
        byteIn: Long,
        byteOut: Long,
        diffIn: Long,
        diffOut: Long,
    ) {
        Logger.log("Core VpnStatusManager, byte count change, in=$byteIn, out=$byteOut, diffIn=$diffIn, diffOut=$diffOut")
        for (listener in byteCountListeners) {
            listener.onByteCountChanged(byteIn, byteOut, diffIn, diffOut)
        }
    }

    // State listeners are always notified on the main thread.
    private fun notifyStateChanged(state: VPN.VPNState) {
        Logger.log("Core VpnStatusManager, state change, state=$state")
        // The state is captured when the message is posted, so listeners get each value in order
        // even if the state changes again before the message runs.
        VpnStateFlow.mainHandler.post { dispatchState(state) }
    }

    private fun dispatchState(state: VPN.VPNState) {
        for (listener in stateListeners) {
            listener.onStateChanged(state)
        }
    }

    fun addByteCountListener(byteCountListener: VPN.ByteCountListener) {
        byteCountListeners.add(byteCountListener)
        byteCountListener.onByteCountChanged(byteIn, byteOut, diffIn, diffOut)
    }

    fun addStateListener(stateListener: VPN.StateListener) {
        stateListeners.add(stateListener)
        // This first callback runs on the caller's thread, while later changes arrive on the main
        // thread.
        stateListener.onStateChanged(state)
    }

    fun updateByteCount(
        byteIn: Long,
        byteOut: Long,
        diffIn: Long,
        diffOut: Long,
    ) {
        this.byteIn = byteIn
        this.diffIn = diffIn
        this.byteOut = byteOut
        this.diffOut = diffOut
        notifyByteCountChanged(byteIn, byteOut, diffIn, diffOut)
    }

    fun getConnectionInfos(): List<VPN.ConnectionInfo> {
        return connectionInfos
    }

    fun getDiffIn(): Long {
        return diffIn
    }

    fun getDiffOut(): Long {
        return diffOut
    }

    fun getByteIn(): Long {
        return byteIn
    }

    fun getByteOut(): Long {
        return byteOut
    }

    fun getState(): VPN.VPNState {
        return state
    }

    fun removeStateListener(stateListener: VPN.StateListener) {
        stateListeners.remove(stateListener)
    }

    fun setVpnType(type: VpnType?) {
        this.vpnType = type
    }

    fun setState(newState: VPN.VPNState) {
        // Setting the state it already has is ignored, so listeners are never told the same state
        // twice in a row.
        if (state != newState) {
            state = newState
            notifyStateChanged(newState)
        }
    }
}
