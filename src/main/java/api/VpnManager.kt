package api

import android.content.Context
import com.rentenix.vpncore.base.VPN
import com.rentenix.vpncore.bean.ConnectTask

/**
 * What the app asks of the VPN core: its state, connect through the given tasks, disconnect.
 */
interface VpnManager {
    val state: VPN.VPNState

    fun isConnected(): Boolean

    /**
     * Suspends, so it must be called from a coroutine; the tasks are handed to the core in the
     * order given.
     */
    suspend fun autoConnect(context: Context, tasks: List<ConnectTask>)

    suspend fun disconnect()
}
