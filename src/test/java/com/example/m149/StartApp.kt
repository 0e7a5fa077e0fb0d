package com.example.m149

import com.example.m149.activity.NewStartActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The start command (README): the real App and NewStartActivity under Robolectric, with the stub
 * backend and VPN endpoints up. -Dtaps="A|B" taps views by id name or text, one after another;
 * -Dseconds=N is how long the main looper runs after the launch and after each tap.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        private val backend = stubserver.StubServer()
        @BeforeClass @JvmStatic fun up() = backend.start()
        @AfterClass @JvmStatic fun down() = backend.stop()
    }

    @Test
    fun start() {
        val host = Host(RuntimeEnvironment.getApplication())
        val seconds = System.getProperty("seconds", "12").toDouble()
        val taps = System.getProperty("taps", "").split("|").filter { it.isNotBlank() }
        var shot = 0
        fun show(after: String) {
            println("-- $after")
            println(host.screen())
            host.screenshot(File("target/screens/${shot++}-${host.current?.javaClass?.simpleName}.png"))
        }
        host.launch(NewStartActivity::class.java)
        host.run(seconds)
        show("start")
        for (tap in taps) {
            host.tap(tap)
            host.run(seconds)
            show("tap '$tap'")
        }
    }
}
