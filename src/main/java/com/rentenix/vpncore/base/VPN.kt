/*
 * Defines the contract each VPN implementation fulfils, along with the state enum, two listener
 * callbacks and a record of a connection attempt. The lifecycle methods are suspend functions, so
 * callers run them from coroutines, and start receives the VpnStatusService it runs under. The
 * enum's helpers group states: CONNECTING and CONNECTED count as active, NOT_CONNECTED and
 * CONNECT_FAIL count as idle, and DISCONNECTING is neither.
 */
package com.rentenix.vpncore.base

import com.rentenix.vpncore.VpnStatusService
import com.rentenix.vpncore.bean.Connection
import types.VpnType

interface VPN {
    fun getType(): VpnType

    fun isConnected(): Boolean

    suspend fun connect()

    suspend fun start(service: VpnStatusService)

    suspend fun onDetach()

    suspend fun disconnect()

    fun setConnects(connects: List<Connection>)

    enum class VPNState {
        CONNECTED,
        CONNECTING,
        CONNECT_FAIL,
        DISCONNECTING,
        NOT_CONNECTED;

        fun isActive(): Boolean {
            return this == CONNECTING ||
                    this == CONNECTED
        }

        fun isIdle(): Boolean {
            return this == NOT_CONNECTED ||
                    this == CONNECT_FAIL
        }

        fun isDisconnecting(): Boolean {
            return this == DISCONNECTING
        }

        fun isConnected(): Boolean {
            return this == CONNECTED
        }

        fun isConnecting(): Boolean {
            return this == CONNECTING
        }
    }

    interface StateListener {
        fun onStateChanged(state: VPNState)
    }

    interface ByteCountListener {
        /**
         * Receives the four values given to VpnStatusManager.updateByteCount, or the stored values
         * when the listener is first added.
         */
        fun onByteCountChanged(byteIn: Long, byteOut: Long, diffIn: Long, diffOut: Long)
    }

    /**
     * Records the server, port, type, UDP choice, time and outcome of one connection. server has
     * no getter and appears only in toString, equals and hashCode.
     */
    class ConnectionInfo(
        private val server: String,
        private val port: String,
        private val type: VpnType,
        private val isUseUdp: Boolean,
        private val time: Long,
        private val isSuccess: Boolean,
    ) {
        fun getPort(): String {
            return port
        }

        fun getType(): VpnType {
            return type
        }

        fun isSuccess(): Boolean {
            return isSuccess
        }

        fun isUseUdp(): Boolean {
            return isUseUdp
        }

        fun getTime(): Long {
            return time
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ConnectionInfo) return false

            if (server != other.server) return false
            if (port != other.port) return false
            if (type != other.type) return false
            if (isUseUdp != other.isUseUdp) return false
            if (time != other.time) return false
            if (isSuccess != other.isSuccess) return false

            return true
        }

        /**
         * Combines all six fields with the usual multiplier of 31, matching equals so that equal
         * records hash alike.
         */
        override fun hashCode(): Int {
            var result = server.hashCode()
            result = 31 * result + port.hashCode()
            result = 31 * result + type.hashCode()
            result = 31 * result + (if (isUseUdp) 1 else 0)
            result = 31 * result + time.hashCode()
            result = 31 * result + (if (isSuccess) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "ConnectionInfo(server=$server, port=$port, type=$type, isUseUdp=$isUseUdp, time=$time, isSuccess=$isSuccess)"
        }
    }

}
