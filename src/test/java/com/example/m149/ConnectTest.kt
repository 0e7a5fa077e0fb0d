package com.example.m149

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.widget.TextView
import android.view.View
import com.example.attrs.App
import com.example.attrs.ConfigManager
import com.example.m149.activity.NewMainActivity
import com.example.m149.activity.NewReportActivity
import com.example.m149.activity.NewStartActivity
import com.example.m149.activity.NewVpsActivity
import com.rentenix.liteproxy.R
import com.example.m149.bean.FreeServer
import com.example.m149.util.VpnUtil
import com.rentenix.ikev2.Ikev2
import com.rentenix.openvpn.OpenVpn
import com.rentenix.openvpn.core.ConnectionStatus
import com.rentenix.openvpn.core.VpnStatus
import com.rentenix.vpncore.VpnStatusManager
import com.rentenix.vpncore.VpnStatusService
import com.rentenix.vpncore.base.VPN
import com.rentenix.vpncore.bean.ConnectTask
import com.rentenix.vpncore.bean.Connection
import com.rentenix.vpncore.util.ServiceBindHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import storage.KvStore
import types.VpnType

/**
 * The app with the stub backend and VPN endpoints, for jobs 4 (connect / disconnect) and 5 (connection
 * mode). The app and the VPN core keep their state in statics, as in one process, so each screen
 * flow is a class of its own (a JVM of its own, see the pom).
 */
@RunWith(RobolectricTestRunner::class)
abstract class ConnectRun {
    companion object {
        /**
         * Touching the lazy server starts the stub backend before any test of the class runs.
         */
        @BeforeClass @JvmStatic fun up() { Backend.server }
    }

    protected val app = RuntimeEnvironment.getApplication()
    protected val host = Host(app)
    /**
     * The `!!` fails at first use if App has not set its helper.
     */
    protected val vpn get() = App.vpnHelper!!
    /**
     * Copied to a list, so an assertion reads one snapshot even while the core adds entries.
     */
    protected val infos get() = VpnStatusManager.connectionInfos.toList()

    /** Runs the app until [done], up to [seconds] of real time (the app waits on both clocks). */
    protected fun until(seconds: Int, what: String, done: () -> Boolean) {
        // The deadline is in wall time. host.run moves the looper's clock at once, but sockets and
        // the VPN core move only in real time.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) host.run(0.5)
        // Checked once more after the loop, so a condition met at the deadline still passes and a
        // failure names what was awaited.
        assertTrue(what, done())
    }

    /**
     * MainScope runs on the main looper, so the block runs only while host.run idles it. Callers
     * wait on its effect with until.
     */
    protected fun later(block: suspend () -> Unit) { MainScope().launch { block() } }

    protected fun on(cls: Class<out Activity>) = until(60, "on ${cls.simpleName}, not ${host.screen()}") { host.current?.javaClass == cls }

    protected fun shows(vararg texts: String) = texts.forEach { assertTrue("'$it' on ${host.screen()}", it in host.texts()) }

    /** A later run: the splash leads to the main screen with the server picked from the served list. */
    protected fun main() {
        // With the first run marked as done, the splash goes straight to the main screen.
        KvStore.putBoolean("isFirst", false)
        host.launch(NewStartActivity::class.java)
        on(NewMainActivity::class.java)
        until(60, "server picked") { VpnUtil.serverLiveData.value != null }
    }

    /** The big button; the report opens once the connection succeeded or failed. */
    protected fun tapConnect() {
        host.tap("lottie")
        on(NewReportActivity::class.java)
    }

    /**
     * The disconnect runs only inside the until loop below. Each test ends with the core idle.
     */
    @After fun off() { later { vpn.disconnect() }; until(30, "disconnected") { vpn.state.isIdle() } }
}

/** Job 4: the big button connects and opens the report; a tap again disconnects; a dead server fails. */
class ConnectButtonTest : ConnectRun() {
    @Test
    fun buttonConnectsReportsAndDisconnects() {
        main()
        // Counts the requests sent so far, so only those this connect sends are searched.
        val sent = Backend.server.received.size
        tapConnect()
        // The label uses a full-width colon, as the screen shows it.
        shows("Connect Success", "IP：US  " + VpnUtil.serverLiveData.value!!.city)
        assertEquals(VPN.VPNState.CONNECTED, vpn.state)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals(app.getString(R.string.state_connected), notification.extras.getString("android.title"))
        assertTrue(Backend.server.received.drop(sent).any { it.first == "/client/useserver" && "\"isconnect\":true" in it.second })
        host.tap("Back")
        on(NewMainActivity::class.java)
        // Gives the clock time to move off 00:00:00.
        host.run(3.0)
        // connected: the server's name, the clock running, the check and boost buttons
        shows(VpnUtil.serverLiveData.value!!.servername!!, "Wi-Fi Check", "Speed Test")
        assertNotEquals("00:00:00", host.current!!.findViewById<TextView>(R.id.textCLock)!!.text.toString())
        tapConnect()
        shows("Connect Report")
        assertEquals(VPN.VPNState.NOT_CONNECTED, vpn.state)
        // picking the served list's server whose endpoint answers nothing connects to it and fails
        host.tap("Back")
        on(NewMainActivity::class.java)
        host.tap("bar")
        on(NewVpsActivity::class.java)
        host.tap("Japan")
        // Lets the country's list open before its city is tapped.
        host.run(0.5)
        host.tap("Japan Tokyo")
        on(NewReportActivity::class.java)
        shows("Connect Report", "IP：JP  Tokyo")
        // isNotEmpty is needed because all() is true on an empty list.
        assertTrue(infos.toString(), infos.isNotEmpty() && infos.all { "server=127.0.0.9" in it.toString() && !it.isSuccess() })
        assertEquals(VPN.VPNState.CONNECT_FAIL, vpn.state)
    }
}

/** Job 5: a mode button is highlighted and the connection is made again in that mode. */
class ConnectModeTest : ConnectRun() {
    @Test
    fun modeButtonsHighlightAndReconnectInThatMode() {
        main()
        tapConnect()
        host.tap("Back")
        on(NewMainActivity::class.java)
        host.tap("udp")
        host.run(1.0)
        assertEquals(View.VISIBLE, host.current!!.findViewById<View>(R.id.udpb)!!.visibility)
        assertEquals(View.INVISIBLE, host.current!!.findViewById<View>(R.id.autob)!!.visibility)
        // disconnects and connects again through OpenVPN over UDP
        on(NewReportActivity::class.java)
        // The mode change disconnects first, so CONNECTED here is the new connection.
        until(60, "reconnected") { vpn.state == VPN.VPNState.CONNECTED }
        // Exactly one entry, so the list holds only this reconnect: OpenVPN over UDP, succeeded.
        assertEquals(listOf(Triple(OpenVpn.name, true, true)), infos.map { Triple(it.getType().name, it.isUseUdp(), it.isSuccess()) })
    }

}

/** The rules jobs 4 and 5 rest on: connect ways and ports per mode, the core's fallback and limits. */
class ConnectTest : ConnectRun() {
    @Test
    fun connectWaysAndPortsPerMode() {
        val captured = mutableListOf<ConnectTask>()
        // Records the tasks the app builds instead of connecting.
        val fake = object : api.VpnManager {
            override val state = VPN.VPNState.NOT_CONNECTED
            override fun isConnected() = false
            override suspend fun autoConnect(context: Context, tasks: List<ConnectTask>) { captured += tasks }
            override suspend fun disconnect() {}
        }
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).get()
        fun ways(server: FreeServer, way: Int): List<Pair<String, List<Triple<String, Boolean, String>>>> {
            // Both the selected server and the live data are set, so connect finds the server
            // through either.
            VpnUtil.setSelectedServer(server); VpnUtil.serverLiveData.value = server; captured.clear()
            runBlocking { VpnUtil.connect(fake, activity, way) }
            return captured.map { t -> t.type.name to t.connects.map { Triple(it.server, it.isUseUdp, it.port) } }
        }
        val s = FreeServer(serverip = "127.0.0.5", servername = "s", tcpport = "tcp:1194", encryptPort = "tcp:443,udp:1195,4500", ikevport = "udp:500,4500")
        // Only entries prefixed with the mode's kind count. Way 1 takes udp:500 from ikevport, way
        // 2 takes udp:1195, and way 3 takes tcp:443. The bare 4500 is never picked.
        assertEquals(listOf("ikev2" to listOf(Triple("127.0.0.5", true, "500"))), ways(s, 1))
        assertEquals(listOf("openvpn" to listOf(Triple("127.0.0.5", true, "1195"))), ways(s, 2))
        assertEquals(listOf("openvpn" to listOf(Triple("127.0.0.5", false, "443"))), ways(s, 3))
        // without encryptPort the OpenVPN ports come from tcpport; a tcpport with no tcp entry gives no TCP connection
        assertEquals(listOf("openvpn" to listOf(Triple("127.0.0.5", false, "1194"))), ways(s.copy(encryptPort = ""), 3))
        assertEquals(listOf("openvpn" to emptyList<Triple<String, Boolean, String>>()), ways(s.copy(encryptPort = "", tcpport = "udp:1194"), 3))
        // nor does a port field without entries of the mode's kind
        assertEquals(listOf("openvpn" to emptyList<Triple<String, Boolean, String>>()), ways(s.copy(encryptPort = "udp:1195"), 3))
        assertEquals(listOf("openvpn" to emptyList<Triple<String, Boolean, String>>()), ways(s.copy(encryptPort = "tcp:443"), 2))
        assertEquals(listOf("ikev2" to emptyList<Triple<String, Boolean, String>>()), ways(s.copy(ikevport = "500"), 1))
        // several ports: one of them is drawn
        repeat(10) { assertTrue(ways(s.copy(encryptPort = "tcp:443,tcp:8443"), 3)[0].second[0].third in setOf("443", "8443")) }
        // auto (and any other value) follows the backend's connect ways in order
        val backend = ConfigManager.connectWays.map { if (it.ways == 1) "openvpn" else "ikev2" }
        assertEquals(backend, ways(s, 0).map { it.first })
        assertEquals(backend, ways(s, 7).map { it.first })
    }

    @Test
    fun serviceBindingFailsOrReconnects() {
        // a service that cannot be bound fails the bind instead of leaving it waiting
        val refused = ComponentName(app, "com.rentenix.vpncore.Nowhere")
        shadowOf(app).declareComponentUnbindable(refused)
        val holder = ServiceBindHolder<IBinder>(app)
        // Unconfined runs bind on this thread up to its first suspension. isCompleted right after
        // shows the failure came without waiting.
        val first = GlobalScope.async(Dispatchers.Unconfined) { runCatching { holder.bind(Intent().setComponent(refused)) } }
        assertTrue(first.isCompleted && first.getCompleted().isFailure)
        // a bound service whose process died connects again without resuming the finished bind
        val bound = ServiceBindHolder<IBinder>(app)
        val second = GlobalScope.async(Dispatchers.Unconfined) { bound.bind(VpnStatusService.createIntent(app)) }
        // The service connection is delivered on the main looper.
        host.run(0.5)
        assertTrue(second.isCompleted && bound.isBound)
        val component = ComponentName(app, VpnStatusService::class.java)
        // The holder's connection is the last one registered. A disconnect then a new connect must
        // leave it bound.
        shadowOf(app).boundServiceConnections.last().run { onServiceDisconnected(component); onServiceConnected(component, Binder()) }
        assertTrue(bound.isBound)
    }

    @Test
    fun coreFallsBackAndDisconnectsAtTheLimits() {
        ShadowVpnService.setPrepareResult(null) // VPN consent given earlier
        fun c(ip: String, udp: Boolean) = Connection(ip, ip, "18443", udp, 5)
        fun connect(vararg tasks: ConnectTask) { later { vpn.autoConnect(app, tasks.toList()) }; until(90, "connected") { vpn.state == VPN.VPNState.CONNECTED } }
        // a failing connection falls back to the next one, a failing task to the next task; timeMax minutes end it
        KvStore.put("timeMax", 1)
        connect(ConnectTask(OpenVpn, listOf(c("127.0.0.9", false))), ConnectTask(OpenVpn, listOf(c("127.0.0.9", true), c("127.0.0.1", false))))
        assertEquals(listOf(false, false, true), infos.map { it.isSuccess() })
        // timeMax is 1 minute, so up to 80 s covers it.
        until(80, "disconnected after timeMax") { vpn.state == VPN.VPNState.NOT_CONNECTED }
        // traffic beyond trafficMax GB ends it
        KvStore.put("timeMax", 60)
        KvStore.put("trafficMax", 1)
        connect(ConnectTask(OpenVpn, listOf(c("127.0.0.1", false))))
        (app as App).onByteCountChanged(1L shl 29, 0, 0, 0)
        host.run(2.0)
        assertEquals(VPN.VPNState.CONNECTED, vpn.state)
        (app as App).onByteCountChanged(3L shl 29, 0, 0, 0)
        until(30, "disconnected after trafficMax") { vpn.state == VPN.VPNState.NOT_CONNECTED }
        // the OpenVPN core dropping from connecting (a reconnect) to not connected is a failed connection
        connect(ConnectTask(OpenVpn, listOf(c("127.0.0.1", false))))
        // updateState is private and static, so it is opened by reflection and invoked with a null
        // receiver.
        val core = VpnStatus::class.java.getDeclaredMethod("updateState", String::class.java, String::class.java, ConnectionStatus::class.java).apply { isAccessible = true }
        core.invoke(null, "RECONNECTING", "", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
        core.invoke(null, "NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED)
        until(10, "failed") { vpn.state == VPN.VPNState.CONNECT_FAIL }
    }
}
