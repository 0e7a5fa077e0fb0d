package com.rentenix.vpncore

import android.os.Handler
import android.os.Looper
import com.rentenix.vpncore.base.VPN
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Mirrors VpnStatusManager's state into a StateFlow that starts at NOT_CONNECTED. Its listener is
 * registered when this object is first used. Because registration reports the current state at
 * once, the flow matches the manager right away.
 */
internal object VpnStateFlow {
    val mainHandler = Handler(Looper.getMainLooper())

    private val stateFlow: StateFlow<VPN.VPNState> = createStateFlow()

    private fun createStateFlow(): StateFlow<VPN.VPNState> {
        val stateFlow = MutableStateFlow(VPN.VPNState.NOT_CONNECTED)

        val stateListener = object : VPN.StateListener {
            override fun onStateChanged(state: VPN.VPNState) {
                emitState(stateFlow, state)
            }
        }

        VpnStatusManager.addStateListener(stateListener)

        return stateFlow
    }

    private fun emitState(stateFlow: MutableStateFlow<VPN.VPNState>, state: VPN.VPNState) {
        stateFlow.value = state
    }
}
