package com.rentenix.vpncore

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.rentenix.vpncore.base.VPN
import com.rentenix.vpncore.bean.ConnectTask
import com.rentenix.vpncore.bean.Connection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import logging.Logger

/**
 * Bound service at the heart of the VPN core: runs the connect tasks through the VPN engines,
 * publishes the overall state and traffic through VpnStatusManager and keeps the status
 * notification in the foreground while a connection is active.
 *
 * While a connect or disconnect runs, the engine's own states are only listened to, so the app
 * sees one CONNECTING until CONNECTED or CONNECT_FAIL, however many servers are tried; once
 * connected, the engine's states are passed on as they come.
 */
class VpnStatusService : Service() {
    /**
     * Main.immediate keeps vpn, connectJob and the channel reads on the main thread, and a launch
     * made from the main thread runs at once up to its first suspension. SupervisorJob keeps one
     * failing launch from cancelling the scope or the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val binder = Binder()

    // Every state the engine reports, read in order by the attempt that waits for its result.
    private val engineEvents = Channel<VPN.VPNState>(Channel.UNLIMITED)

    @Volatile
    private var engineState: VPN.VPNState? = null

    // True only while connected and no connect or disconnect of this service is running.
    @Volatile
    private var forwarding = false

    private var vpn: VPN? = null
    private var connectJob: Job? = null

    inner class Binder : android.os.Binder() {
        fun connect(tasks: List<ConnectTask>): Job {
            // Remembered so that a later disconnect can cancel the connect and wait for it to end.
            return scope.launch { runTasks(tasks) }.also { connectJob = it }
        }

        fun disconnect(): Job {
            return scope.launch { stopVpn() }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * Cancelling the scope ends any running connect or disconnect at its next suspension point.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Called by the engine with its state, from any thread.
     */
    fun onStateChanged(state: VPN.VPNState) {
        Logger.log("Core VpnStatusService, engine state=$state")
        engineState = state
        // An UNLIMITED channel never lacks room, so trySend does not block the engine's thread.
        engineEvents.trySend(state)
        // This is checked twice. The first check avoids a launch when nothing is forwarded. The
        // second, on the main thread, drops the state if a connect or disconnect began in between.
        if (forwarding) {
            scope.launch {
                if (forwarding) {
                    // An engine that drops by itself ends the connection the app sees.
                    if (state.isIdle()) forwarding = false
                    publishState(state)
                }
            }
        }
    }

    /**
     * Called by the engine with its traffic: totals since connecting and the change since the
     * previous report.
     */
    fun updateStats(byteIn: Long, byteOut: Long, diffIn: Long, diffOut: Long) {
        VpnStatusManager.updateByteCount(byteIn, byteOut, diffIn, diffOut)
        // The notification is refreshed with the counters only while connected. Other states post
        // their own notification through publishState.
        if (VpnStatusManager.getState() == VPN.VPNState.CONNECTED) {
            val notification = VpnFactoryRegistry.notificationFactory.createNotification(this, VPN.VPNState.CONNECTED)
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
        }
    }

    private suspend fun runTasks(tasks: List<ConnectTask>) {
        // Cleared first, so states from the old engine's teardown are not passed on while this
        // connect runs.
        forwarding = false
        // Published before anything suspends, so a second connect sees the service busy.
        publishState(VPN.VPNState.CONNECTING)
        // A new connection starts its counters from zero.
        VpnStatusManager.updateByteCount(0, 0, 0, 0)
        // A VPN left by an earlier connect is detached before any new engine is created.
        detachVpn()
        for (task in tasks) {
            val vpn = try {
                VpnFactoryRegistry.createVpn(task.type)
            } catch (e: NoSuchElementException) {
                Logger.log("Core VpnStatusService, skip task: ${e.message}")
                continue
            }
            this.vpn = vpn
            // Cleared so stopEngine does not take an idle state of the previous engine as this
            // one's.
            engineState = null
            VpnStatusManager.setVpnType(task.type)
            Logger.log("Core VpnStatusService, start ${task.type}")
            try {
                vpn.start(this)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.log("Core VpnStatusService, start failed: $e")
                detachVpn()
                continue
            }
            for (connection in task.connects) {
                // The first successful connection ends the whole run, and later connections and
                // tasks are never tried.
                if (attempt(vpn, task, connection)) {
                    forwarding = true
                    publishState(VPN.VPNState.CONNECTED)
                    return
                }
            }
            // Every connection of this task failed, so this engine is dropped before the next
            // task.
            detachVpn()
        }
        // This is also reached with an empty task list.
        publishState(VPN.VPNState.CONNECT_FAIL)
    }

    /**
     * Connects through one server and waits up to its timeout for CONNECTED; a failure is a
     * CONNECT_FAIL, or NOT_CONNECTED once the attempt had been CONNECTING.
     */
    private suspend fun attempt(vpn: VPN, task: ConnectTask, connection: Connection): Boolean {
        // Drops what the engine said before this attempt.
        while (engineEvents.tryReceive().isSuccess) {
        }
        val startTime = SystemClock.elapsedRealtime()
        val success = try {
            vpn.setConnects(listOf(connection))
            vpn.connect()
            var connecting = false
            // The timeout is given in seconds: 10 becomes 10 000 ms. On a timeout the block yields
            // null, which counts as a failure. A timeout of zero or less fails at once.
            withTimeoutOrNull(connection.timeout * 1000L) {
                var result: Boolean? = null
                while (result == null) {
                    when (engineEvents.receive()) {
                        VPN.VPNState.CONNECTED -> result = true
                        VPN.VPNState.CONNECT_FAIL -> result = false
                        VPN.VPNState.CONNECTING -> connecting = true
                        // A NOT_CONNECTED before this attempt's CONNECTING is ignored. Only one
                        // after CONNECTING ends the attempt.
                        VPN.VPNState.NOT_CONNECTED -> if (connecting) result = false
                        else -> {}
                    }
                }
                result
            } ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.log("Core VpnStatusService, connect failed: $e")
            false
        }
        // elapsedRealtime is not moved by wall-clock changes. A timed-out attempt records close to
        // the full timeout.
        val time = SystemClock.elapsedRealtime() - startTime
        // Failed attempts are recorded too.
        VpnStatusManager.connectionInfos.add(
            VPN.ConnectionInfo(connection.server, connection.port, task.type, connection.isUseUdp, time, success)
        )
        Logger.log("Core VpnStatusService, ${connection.server}:${connection.port} udp=${connection.isUseUdp} ${task.type}, success=$success, time=$time")
        // The engine is stopped before the next connection of the same task reuses it.
        if (!success) stopEngine(vpn)
        return success
    }

    // Tells the engine to stop and waits a little for it to settle.
    private suspend fun stopEngine(vpn: VPN) {
        try {
            vpn.disconnect()
            // The wait is skipped when the engine last reported an idle state. Otherwise it waits
            // up to STOP_TIMEOUT (5 s) for one.
            if (engineState?.isIdle() != true) {
                withTimeoutOrNull(STOP_TIMEOUT) {
                    while (!engineEvents.receive().isIdle()) {
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.log("Core VpnStatusService, disconnect failed: $e")
        }
    }

    private suspend fun detachVpn() {
        val vpn = this.vpn ?: return
        // Cleared before onDetach, so a throwing onDetach leaves no VPN behind and a second call
        // returns at once.
        this.vpn = null
        try {
            vpn.onDetach()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.log("Core VpnStatusService, detach failed: $e")
        }
    }

    private suspend fun stopVpn() {
        // A pending connect is abandoned.
        connectJob?.cancelAndJoin()
        connectJob = null
        forwarding = false
        publishState(VPN.VPNState.DISCONNECTING)
        // vpn is null when no engine was started or it was already detached.
        vpn?.let { stopEngine(it) }
        detachVpn()
        publishState(VPN.VPNState.NOT_CONNECTED)
        Logger.log("Core VpnStatusService, disconnected")
    }

    private fun publishState(state: VPN.VPNState) {
        VpnStatusManager.setState(state)
        showNotification(state)
    }

    /**
     * The notification is in the foreground while a connection is active or changing, and stays
     * posted with the idle state afterwards.
     */
    private fun showNotification(state: VPN.VPNState) {
        val notification = VpnFactoryRegistry.notificationFactory.createNotification(this, state)
        if (state.isIdle()) {
            // DETACH leaves the notification posted, and notify replaces it with the idle-state
            // one.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
        } else {
            // Each non-idle state calls startForeground again with the same id, replacing the
            // notification.
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        /**
         * Shared by the foreground notification, the traffic updates and the idle notification, so
         * they replace one another.
         */
        private const val NOTIFICATION_ID = 1001
        private const val STOP_TIMEOUT = 5000L

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, VpnStatusService::class.java)
        }

        /**
         * Called when a bind completes: also starts the service, so it keeps running with its
         * foreground notification when the binding side goes away.
         */
        @JvmStatic
        fun onServiceBound(context: Context) {
            // A started service is not destroyed when its last client unbinds.
            context.startService(createIntent(context))
        }
    }
}
