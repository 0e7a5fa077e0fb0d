package com.example.m149

import com.example.m149.activity.NewStartActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The start command (README): the real App and NewStartActivity under Robolectric, with the stub
 * backend and VPN endpoints up. -Dtaps="A|B" taps views by id name or text, one after another;
 * -Dseconds=N is how long the main looper runs after the launch and after each tap; -Dwifi=SSID is the
 * device's Wi-Fi network on this machine's network interface (default HomeNet, empty: no Wi-Fi).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        /**
         * Brings the stub backend up before the app starts, as in ScreensTest.
         */
        @BeforeClass @JvmStatic fun up() { Backend.server }
    }

    @Test
    fun start() {
        val host = Host(RuntimeEnvironment.getApplication())
        // An empty -Dwifi skips wifiOn, so the device has no Wi-Fi.
        System.getProperty("wifi", "HomeNet").takeIf { it.isNotEmpty() }?.let { host.wifiOn(it) }
        val seconds = System.getProperty("seconds", "12").toDouble()
        // Splitting "" gives one blank entry; the filter drops it, so no -Dtaps means no taps.
        val taps = System.getProperty("taps", "").split("|").filter { it.isNotBlank() }
        var shot = 0
        fun show(after: String) {
            println("-- $after")
            println(host.screen())
            // shot numbers the files in order; with no activity the name part reads null.
            host.screenshot(File("target/screens/${shot++}-${host.current?.javaClass?.simpleName}.png"))
        }
        // runs the app for the given time; prints the screens it passes on the way, then the one it is on
        fun settle(after: String) {
            var passed = host.current
            // Four quarter-second steps per second: the default 12 gives 48 steps.
            repeat((seconds * 4).toInt()) {
                host.run(0.25)
                if (host.current != passed) passed = host.current.also { _ -> show("$after, passing") }
            }
            show(after)
        }
        host.launch(NewStartActivity::class.java)
        settle("start")
        for (tap in taps) {
            host.tap(tap)
            settle("tap '$tap'")
        }
    }
}
