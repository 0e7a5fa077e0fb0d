/*
 * Adapts a bound VpnStateService to the VPN interface and reports its state and traffic upward.
 * start creates a ServiceBindHolder and binds; on bind, a state flow is seeded and this object
 * registers as the service's listener. connect turns the list from setConnects into EAP profiles,
 * stores them and asks the service to connect, while disconnect forwards directly. Each state
 * callback is mapped through stateOf into the flow and the status service, and also starts or
 * stops the NetStats monitor whose traffic goes to updateStats. start must come first, because
 * connect and disconnect return at once while no holder exists.
 */
package com.rentenix.ikev2

import android.content.Intent
import android.os.Bundle
import com.rentenix.ikev2.data.VpnProfile
import com.rentenix.ikev2.data.VpnType
import com.rentenix.ikev2.logic.VpnStateService
import com.rentenix.vpncore.VpnStatusService
import com.rentenix.vpncore.base.VPN
import com.rentenix.vpncore.base.VPN.VPNState
import com.rentenix.vpncore.bean.Connection
import com.rentenix.vpncore.util.NetStats
import com.rentenix.vpncore.util.ServiceBindHolder
import kotlinx.coroutines.flow.MutableStateFlow
import logging.Logger
import profiles.ProfileStore

class Ikev2 : VPN, VpnStateService.StateListener, NetStats.TrafficListener {

    private var statusService: VpnStatusService? = null
    private var bindHolder: ServiceBindHolder<VpnStateService>? = null
    private var stateFlow: MutableStateFlow<VPNState?>? = null
    /**
     * Set by setConnects; each element's list position becomes its profile id, and element 0 names
     * the profile that connect asks for.
     */
    private var connections: List<Connection>? = null

    private val connectionMonitor = NetStats()

    init {
        // This object stays registered with the monitor for its whole life; onStateChanged and
        // onDetach decide when the monitor runs.
        connectionMonitor.addListener(this)
    }

    private suspend fun bindService() {
        bindHolder?.bind(Intent(statusService, VpnStateService::class.java))
    }

    private val currentState: VPNState?
        get() {
            // Null before the first bind and after onDetach clears the holder, which isConnected
            // reads as false.
            val service = bindHolder?.binder ?: return null
            return stateOf(service)
        }

    override fun isConnected(): Boolean
        = currentState?.isActive() ?: false

    private fun sendProfiles() {
        val vpnUsername = Ikev2Credentials.username
        val vpnPassword = Ikev2Credentials.password
        val vpnIdentity = Ikev2Credentials.identity
        val profilesList = ArrayList<VpnProfile>()
        connections?.let { list ->
            for ((index, vpnObject) in list.withIndex()) {
                val profile = VpnProfile()
                // Ids follow list order, so three connections get ids 0, 1 and 2.
                profile.setId(index)
                profile.setFlags(0)
                profile.setVpnType(VpnType.IKEV2_EAP)
                profile.setUsername(vpnUsername)
                profile.setPassword(vpnPassword)
                profile.setIdentity(vpnIdentity)
                profile.setName(vpnObject.name)
                profile.setServer(vpnObject.server)
                profile.setPort(vpnObject.port.toInt())
                profilesList.add(profile)
            }
        }
        // Clearing before saving leaves only this call's profiles, so a null or empty list leaves
        // the store empty.
        ProfileStore.getInstance().also { store ->
            store.clear()
            store.saveProfiles(profilesList)
        }
        val bundle = Bundle()
        bundle.putString("username", vpnUsername)
        bundle.putString("password", vpnPassword)
        // With no connections, the bundle is still sent, only without PROFILE_NAME.
        if (!connections.isNullOrEmpty()) {
            bundle.putString("PROFILE_NAME", connections!![0].name)
        }
        // When nothing is bound yet, the binder is null and the connect request is skipped without
        // notice.
        bindHolder?.binder?.connect(bundle, true)
    }

    override suspend fun start(statusService: VpnStatusService) {
        this.statusService = statusService
        bindHolder = ServiceBindHolder(
            context = statusService,
            bind = {
                (it as VpnStateService.LocalBinder).getService().also { service ->
                    this@Ikev2.stateFlow = MutableStateFlow(stateOf(service))
                    service.registerListener(this@Ikev2)
                    Logger.log("Ikev2, registerListener")
                }
            },
            onUnBind = {
                it.unregisterListener(this@Ikev2)
            }
        )
        bindService()
    }

    override suspend fun onDetach() {
        bindHolder?.binder?.unregisterListener(this)
        unbindService()
        // A detached instance is not attached again, so its stats end here.
        connectionMonitor.stop()
        Logger.log("Ikev2, unregisterListener")
        // Because the holder is cleared here, later connect and disconnect calls return
        // immediately.
        stateFlow = null
        bindHolder = null
        statusService = null
    }

    override suspend fun disconnect() {
        val holder = bindHolder ?: return
        // Rebinds first when the earlier binding is gone, so the disconnect can reach the service.
        if (!holder.isBound) bindService()
        Logger.log("Ikev2: disconnect")
        bindHolder?.binder?.disconnect()
    }

    override suspend fun connect() {
        val holder = bindHolder ?: return
        if (!holder.isBound) bindService()
        Logger.log("Ikev2: startConnect")
        sendProfiles()
    }

    override fun setConnects(connections: List<Connection>) {
        this.connections = connections
    }

    override fun onStateChanged() {
        val state = currentState
        // The flow also receives null when the service is unbound; only non-null states go on to
        // the monitor and the status service.
        stateFlow?.value = state
        state ?: return
        when (state) {
            // Stats run only while CONNECTED: DISCONNECTING, NOT_CONNECTED and CONNECT_FAIL end
            // them, and CONNECTING leaves the monitor as it is.
            VPNState.CONNECTED -> connectionMonitor.start()
            VPNState.DISCONNECTING, VPNState.NOT_CONNECTED, VPNState.CONNECT_FAIL -> connectionMonitor.stop()
            else -> {}
        }
        statusService?.onStateChanged(state)
    }

    override fun onTraffic(rxTotal: Long, txTotal: Long, rxDiff: Long, txDiff: Long) {
        statusService?.updateStats(rxTotal, txTotal, rxDiff, txDiff)
    }

    override fun getType(): types.VpnType = TYPE

    private suspend fun unbindService() {
        bindHolder?.unBind()
    }

    private fun stateOf(service: VpnStateService): VPNState {
        val error = service.getErrorState()
        // Any error overrides the reported state, so a CONNECTED service with an error still maps
        // to CONNECT_FAIL.
        if (error != VpnStateService.ErrorState.NO_ERROR) return VPNState.CONNECT_FAIL
        return when (service.getState()) {
            VpnStateService.State.DISABLED -> VPNState.NOT_CONNECTED
            VpnStateService.State.CONNECTING -> VPNState.CONNECTING
            VpnStateService.State.CONNECTED -> VPNState.CONNECTED
            VpnStateService.State.DISCONNECTING -> VPNState.DISCONNECTING
            else -> VPNState.NOT_CONNECTED
        }
    }

    // Type descriptor returned by getType()
    companion object TYPE : types.VpnType("ikev2")
}
