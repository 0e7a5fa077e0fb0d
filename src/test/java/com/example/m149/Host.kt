package com.example.m149

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.airbnb.lottie.LottieAnimationView
import com.rentenix.ikev2.logic.VpnStateService
import com.rentenix.openvpn.core.OpenVPNService
import com.rentenix.vpncore.VpnStatusService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/**
 * The host's part that Robolectric does not do: binders for bound services, starting the activities
 * the app asks for, the system's dialogs, the device's Wi-Fi and traffic, and reading what a screen shows.
 */
class Host(private val app: Application) {
    /**
     * The screens in start order; the top one is last.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    val current: Activity? get() = stack.lastOrNull()?.get()
    /**
     * The screen whose window was last made visible.
     */
    private var shown: Activity? = null
    /**
     * The permission request last answered. It is compared by identity, so each request is
     * answered once.
     */
    private var answered: Any? = null

    init {
        // a display's frame rate (Robolectric draws a frame every millisecond)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Android calls no onServiceDisconnected on an unbind of the app's own; Robolectric does
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Gives bindService a real binder for each service. The intent must match the app's own,
        // so OpenVPNService's carries START_SERVICE.
        for (cls in listOf(VpnStatusService::class.java, OpenVPNService::class.java, VpnStateService::class.java)) {
            val intent = Intent(app, cls)
            if (cls == OpenVPNService::class.java) intent.action = OpenVPNService.START_SERVICE
            val service: Service = Robolectric.buildService(cls, intent).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), service.onBind(intent))
        }
    }

    // the device's traffic counters (received, sent) are this machine's, counted from the start
    private fun traffic(): LongArray = runCatching {
        // The first two lines are headers. After the interface name, column 0 holds received bytes
        // and column 8 sent bytes. Where the file cannot be read, the counters are zero.
        java.io.File("/proc/net/dev").readLines().drop(2).map { it.substringAfter(':').trim().split(Regex("\\s+")) }
            .fold(LongArray(2)) { sum, row -> sum[0] += row[0].toLong(); sum[1] += row[8].toLong(); sum }
    }.getOrDefault(LongArray(2))
    private val traffic0 = traffic()

    fun launch(cls: Class<out Activity>) = start(Intent(app, cls))

    private fun start(intent: Intent) {
        // The covered screen pauses, as on a device.
        stack.lastOrNull()?.pause()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // the window manager focuses the window on top
        val controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true)
        stack.add(controller)
    }

    /** Runs the main looper for [seconds] of its clock, real threads alongside; follows started and finished activities. */
    fun run(seconds: Double) {
        // Steps of 50 ms; a remainder rounds up to a whole step. For example, 0.12 s runs three
        // steps, 150 ms.
        var left = (seconds * 1000).toLong()
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Robolectric keeps windows hidden and draws no frames: a shown animation plays, and a sliding
            // drawer moves on (computeScroll), as on a screen
            current?.let { a -> views(a.window.decorView).forEach { it.computeScroll(); if (it is LottieAnimationView && it.drawable?.isVisible == false) it.drawable.setVisible(true, false) } }
            // Real threads get only a few ms per step, far less than the looper's 50 ms.
            Thread.sleep(5)
            left -= 50
            // ShadowTrafficStats takes ints, so each count is capped at Int.MAX_VALUE.
            val (rx, tx) = traffic().mapIndexed { i, bytes -> (bytes - traffic0[i]).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }
            ShadowTrafficStats.setTotalRxBytes(rx)
            ShadowTrafficStats.setTotalTxBytes(tx)
            while (true) {
                // Takes every activity started during this step, not just one.
                val next = shadowOf(app).nextStartedActivity ?: break
                if (next.component?.packageName == app.packageName) start(next)
                else if (android.net.VpnService.prepare(app)?.filterEquals(next) == true) {
                    // the system's VPN consent dialog, accepted as a person would
                    ShadowVpnService.setPrepareResult(null)
                    // to the screen that asked: the top one still in use (a screen that picked a server finishes as it asks)
                    stack.lastOrNull { !it.get().isFinishing }?.let { shadowOf(it.get()).receiveResult(next, Activity.RESULT_OK, null) }
                } else println("-> to another app: ${(next.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: next).toUri(0)}")
            }
            // the system's permission dialog, allowed as a person would
            current?.let { a ->
                val request = shadowOf(a).lastRequestedPermission
                if (request != null && request !== answered) {
                    answered = request
                    shadowOf(app).grantPermissions(*request.requestedPermissions)
                    // Zeros are PERMISSION_GRANTED for every permission asked.
                    a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
                }
            }
            // Several screens may finish in one step. Each is destroyed from the top, and the one
            // below resumes with focus.
            while (stack.size > 0 && stack.last().get().isFinishing) {
                stack.removeAt(stack.size - 1).pause().stop().destroy()
                stack.lastOrNull()?.resume()?.windowFocusChanged(true)
            }
            // the window on top is shown and the one it covers hidden (views such as a clock tick only when shown)
            if (current !== shown) {
                shown?.window?.decorView?.dispatchWindowVisibilityChanged(View.GONE)
                shown = current
                shown?.window?.decorView?.dispatchWindowVisibilityChanged(View.VISIBLE)
            }
        }
    }

    /**
     * The device's Wi-Fi network [ssid], on this machine's first network interface with an IPv4
     * and a hardware address (loopback when it has none).
     */
    fun wifiOn(ssid: String) {
        // The first interface with a nonzero hardware address and an IPv4 address.
        val nic = java.net.NetworkInterface.getNetworkInterfaces().toList()
            .firstOrNull { n -> n.hardwareAddress?.any { it != 0.toByte() } == true && n.inetAddresses.toList().any { it is java.net.Inet4Address } }
        val ip = nic?.inetAddresses?.toList()?.first { it is java.net.Inet4Address }?.address ?: byteArrayOf(127, 0, 0, 1)
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
            android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
        val wm = app.getSystemService(android.net.wifi.WifiManager::class.java)
        val info = org.robolectric.shadows.ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        // In MHz, within the 5 GHz band.
        shadowOf(info).setFrequency(5180)
        shadowOf(wm).setConnectionInfo(info)
        // DhcpInfo holds the address with its first byte lowest
        shadowOf(wm).setDhcpInfo(android.net.DhcpInfo().apply { ipAddress = java.nio.ByteBuffer.wrap(ip.reversedArray()).int })
    }

    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        // Depth-first; the first Compose root found wins.
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /**
     * A hidden view's whole subtree is left out, so texts and taps see only what is visible.
     */
    private fun views(v: View): List<View> =
        if (!v.isShown) emptyList() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The window on top: a dialog the screen shows, else the screen's own. */
    private val top: View? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: current?.window?.decorView

    /** The texts a person sees on the current screen (or its dialog), views and Compose alike. */
    fun texts(): List<String> {
        val root = top ?: return emptyList()
        val viewTexts = views(root).mapNotNull { (it as? TextView)?.text?.toString() }
        val composeTexts = composeRoot(root)?.let { r -> nodes(r.semanticsOwner.unmergedRootSemanticsNode).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() } } ?: emptyList()
        // Blank texts are dropped.
        return (viewTexts + composeTexts).filter { it.isNotBlank() }
    }

    /**
     * Line breaks are collapsed, so a failure message stays on one line.
     */
    fun screen(): String = "== ${current?.javaClass?.simpleName}: " + texts().joinToString(" | ") { it.replace(Regex("\\s*\n\\s*"), " ") }

    /** Taps a view by its id name (name#n: its n-th child), or the view or Compose node showing [target]; BACK is the back key. */
    fun tap(target: String) {
        val activity = current ?: error("no screen")
        // The match is case-sensitive: "Back" is looked up as an id or text, not pressed as the
        // key.
        @Suppress("DEPRECATION") if (target == "BACK") return activity.onBackPressed()
        val root = top!!
        // getIdentifier gives 0 when no such id exists; then the text is matched instead.
        val id = activity.resources.getIdentifier(target.substringBefore('#'), "id", activity.packageName)
        val view = (if (id != 0) root.findViewById<View>(id) else null)
            ?.let { v -> target.substringAfter('#', "").toIntOrNull()?.let { (v as ViewGroup).getChildAt(it - 1) } ?: v }
            ?: views(root).firstOrNull { (it as? TextView)?.text?.toString() == target }
        if (view != null) {
            var v: View? = view
            // Climbs to the nearest clickable ancestor, since a text inside a clickable row is not
            // clickable itself.
            while (v != null && !v.isClickable) v = v.parent as? View
            // With no clickable ancestor, the view itself must report the click as handled.
            check((v ?: view).performClick()) { "nothing handles a tap on $target" }
            return
        }
        // Matches a node's text or content description in the unmerged tree.
        val node = composeRoot(root)?.let { r -> nodes(r.semanticsOwner.unmergedRootSemanticsNode) }
            ?.firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == target } == true || n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(target) == true }
            ?: error("no '$target' on ${activity.javaClass.simpleName}")
        var n: SemanticsNode? = node
        // Climbs to the nearest node with a click action.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "nothing handles a tap on $target" }.invoke()
    }
}

/** A wireframe picture of the current screen (Robolectric draws no pixels here): view bounds, colours and texts. */
fun Host.screenshot(file: java.io.File) {
    val root = current?.window?.decorView ?: return
    // At least 1×1, since BufferedImage rejects a zero size.
    val image = java.awt.image.BufferedImage(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), java.awt.image.BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = java.awt.Color.WHITE
    g.fillRect(0, 0, image.width, image.height)
    fun draw(v: View) {
        if (!v.isShown) return
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        (v.background as? android.graphics.drawable.ColorDrawable)?.let { g.color = java.awt.Color(it.color, true); g.fillRect(at[0], at[1], v.width, v.height) }
        g.color = java.awt.Color.LIGHT_GRAY
        g.drawRect(at[0], at[1], v.width, v.height)
        if (v is TextView) { g.color = java.awt.Color(v.currentTextColor); g.drawString(v.text.toString(), at[0] + 2, at[1] + v.height / 2 + 5) }
        if (v is ViewGroup) for (i in 0 until v.childCount) draw(v.getChildAt(i))
    }
    draw(root)
    file.parentFile.mkdirs()
    javax.imageio.ImageIO.write(image, "png", file)
}

/** The stub backend and VPN endpoints, started once for the whole test run. */
object Backend {
    /**
     * Lazy: started on first use, then shared by every test in the JVM.
     */
    val server: stubserver.StubServer by lazy { stubserver.StubServer().also { it.start() } }
}
