/*
 * Adapts the OpenVPN core to the VPN interface. start() stores the VpnStatusService, registers
 * this object as state and byte-count listener on VpnStatus, and binds to OpenVPNService;
 * onDetach() undoes these steps. connect() pushes the profile held by ProfileLoader into
 * VpnManager and starts it through VpnStarter, while disconnect() asks the bound service to stop.
 * Core ConnectionStatus updates are mapped to VPNState and forwarded, together with traffic
 * counters, to the stored service. setConnects() and connect() need ProfileLoader.loadProfile to
 * have produced a profile first.
 */
package com.rentenix.openvpn

import android.content.Intent
import android.os.RemoteException
import com.rentenix.openvpn.core.ConnectionStatus
import com.rentenix.openvpn.core.OpenVPNService
import com.rentenix.openvpn.core.OpenVpnServiceInterface
import com.rentenix.openvpn.core.VpnManager
import com.rentenix.openvpn.core.VpnStarter
import com.rentenix.openvpn.core.VpnStatus
import com.rentenix.vpncore.VpnStatusService
import com.rentenix.vpncore.base.VPN
import com.rentenix.vpncore.base.VPN.VPNState
import com.rentenix.vpncore.bean.Connection
import com.rentenix.vpncore.util.ServiceBindHolder
import logging.Logger
import types.VpnType

class OpenVpn : VPN, VpnStatus.StateListener, VpnStatus.ByteCountListener {

    /**
     * Assigned only in bindVpnService, and only while a service is set, so disconnect and onDetach
     * rely on start() having run first.
     */
    private lateinit var serviceHolder: ServiceBindHolder<OpenVpnServiceInterface>
    /**
     * Stays null until the first mapped state change, and isConnected treats null as not
     * connected.
     */
    private var state: VPNState? = null
    private var service: VpnStatusService? = null

    private suspend fun bindVpnService() {
        // The status service doubles as the Context for the intent and binding, so nothing is
        // bound without one.
        val context = service ?: return
        val intent = Intent(context, OpenVPNService::class.java)
        intent.action = "com.rentenix.openvpn.START_SERVICE"
        serviceHolder = ServiceBindHolder(context, OpenVpnServiceInterface.Stub::asInterface)
        serviceHolder.bind(intent)
    }

    private fun getProfile(): VpnProfile? {
        return ProfileLoader.getProfile()
    }

    /**
     * Levels not listed map to null, which onStateChanged ignores, so they never reach the
     * service.
     */
    private fun toVpnState(status: ConnectionStatus): VPNState? {
        return when (status) {
            ConnectionStatus.LEVEL_CONNECTED -> VPNState.CONNECTED
            ConnectionStatus.LEVEL_START, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET -> VPNState.CONNECTING
            ConnectionStatus.LEVEL_NOTCONNECTED -> VPNState.NOT_CONNECTED
            ConnectionStatus.LEVEL_AUTH_FAILED -> VPNState.CONNECT_FAIL
            else -> null
        }
    }

    override fun getType(): VpnType {
        return TYPE
    }

    override fun isConnected(): Boolean {
        return state?.isActive() ?: false
    }

    private fun prepareCore() {
        val context = service?.applicationContext ?: return
        VpnManager.getInstance(context).apply {
            // Both getProfile calls return the one profile held by ProfileLoader; it is added,
            // then the list and the profile are saved.
            addProfile(getProfile())
            saveProfileList(context)
            saveProfile(context, getProfile())
        }
    }

    private fun setState(state: VPNState) {
        this.state = state
        service?.onStateChanged(state)
    }

    override suspend fun disconnect() {
        if (!isConnected()) return
        // Rebinds on demand so a dropped binding does not block the stop request.
        if (!serviceHolder.isBound) {
            bindVpnService()
        }
        try {
            // DISCONNECTING is reported before the remote call, so it is sent even if stopVpn
            // throws or the binder is null and no stop is sent.
            setState(VPNState.DISCONNECTING)
            serviceHolder.binder?.stopVpn(true)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun updateByteCount(inBytes: Long, outBytes: Long, diffIn: Long, diffOut: Long) {
        service?.updateStats(inBytes, outBytes, diffIn, diffOut)
    }

    private suspend fun unbindVpnService() {
        serviceHolder.unBind()
    }

    override suspend fun start(service: VpnStatusService) {
        // Stored first because bindVpnService reads it as its Context.
        this.service = service
        VpnStatus.addStateListener(this)
        VpnStatus.addByteCountListener(this)
        bindVpnService()
    }

    override suspend fun onDetach() {
        unbindVpnService()
        service = null
        VpnStatus.removeStateListener(this)
        VpnStatus.removeByteCountListener(this)
    }

    override fun setConnects(connections: List<Connection>) {
        val profile = getProfile() ?: return
        // Keeps the list order; an empty list yields an empty array and leaves the profile name
        // unchanged.
        val cons = Array(connections.size) {
            val con = connections[it]
            com.rentenix.openvpn.core.Connection().apply {
                mServerName = con.server
                mServerPort = con.port
                mUseUdp = con.isUseUdp
                mConnectTimeout = con.timeout
            }
        }
        if (connections.isNotEmpty()) {
            profile.mName = connections[0].name
        }
        profile.mConnections = cons
    }

    override suspend fun connect() {
        if (!isConnected()) {
            // With no loaded profile the attempt is reported as failed instead of started.
            if (getProfile() == null) {
                setState(VPNState.CONNECT_FAIL)
            } else {
                prepareCore()
                val context = service ?: return
                VpnStarter.startVpn(getProfile(), context)
            }
        }
    }

    override fun onStateChanged(
        state: String,
        logMessage: String,
        resId: Int,
        level: ConnectionStatus,
        intent: Intent?
    ) {
        Logger.log("Core ${this::class.java.name}, updateState=${level.name}, state=${state}")
        val newState = toVpnState(level)
        // Repeated levels are dropped, so a second LEVEL_START while CONNECTING emits nothing;
        // CONNECTING followed by LEVEL_NOTCONNECTED becomes CONNECT_FAIL.
        if (newState != null && this.state != newState) {
            if (this.state != VPNState.CONNECTING || newState != VPNState.NOT_CONNECTED) {
                setState(newState)
            } else {
                // dropping from connecting straight to not connected counts as a failed attempt
                setState(VPNState.CONNECT_FAIL)
            }
        }
    }

    /**
     * UUID updates from the core are ignored.
     */
    override fun onUuid(uuid: String) {

    }

    // the companion object is the VPN type of this implementation
    companion object TYPE : VpnType("openvpn")
}
