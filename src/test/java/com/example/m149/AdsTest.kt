package com.example.m149

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.example.ad.AdFactory
import com.example.attrs.App
import com.example.attrs.ConfigManager
import com.example.m149.activity.NewMainActivity
import com.example.m149.activity.NewReportActivity
import com.example.m149.activity.NewStartActivity
import com.example.m149.bean.AdContent
import com.example.m149.bean.Adconfigss
import com.example.m149.bean.ConfigBean
import com.rentenix.vpncore.base.VPN
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.runners.MethodSorters
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.KvStore

// the job runs first: the rules test stores its own ad config and leaves the VPN core disconnected
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    companion object {
        /**
         * Touches Backend.server once per class, before any test starts the app.
         */
        @BeforeClass @JvmStatic fun up() { Backend.server }
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own Host.
     */
    private val host = Host(RuntimeEnvironment.getApplication())

    /** Runs the app until [done], for at most [seconds] of real time (the ad code also waits on real-time delays). */
    private fun until(seconds: Int, done: () -> Boolean): Boolean {
        // A Long product avoids Int overflow: 30 s is 30 000 000 000 ns.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        // done is checked before each step and once more after the deadline.
        while (System.nanoTime() < end) { if (done()) return true; host.run(0.25) }
        return done()
    }

    /** Ad unit ids of the paid values the stub backend has received since [from]. */
    private fun paidUnits(from: Int) = Backend.server.received.drop(from).filter { it.first == "/report/values" }
        .flatMap { Regex("\"adUnitID\":\"([^\"]*)\"").findAll(it.second).map { m -> m.groupValues[1] } }

    /** Waits until the start-up fetch of the stub's config (launchTime 4) has been stored. */
    private fun configFetched() = assertTrue(until(30) { KvStore.getInt("launchTime", 0) == 4 && AdFactory.configs.isNotEmpty() })

    @Test
    fun adsFromSplashToReport() {
        configFetched()
        // Stored as false before launch, unlike the fresh run in AppStartTest, which opens the
        // privacy notice.
        KvStore.putBoolean("isFirst", false)
        // Taken before launch, so paidUnits sees only this test's reports.
        val from = Backend.server.received.size
        host.launch(NewStartActivity::class.java)
        assertTrue(host.screen(), until(60) { host.current is NewMainActivity })
        // the start ad was shown on the way from the splash to the main screen
        assertTrue(paidUnits(from).toString(), until(10) { "stub-start-start" in paidUnits(from) })
        val main = host.current!!
        // the window manager's part, which Host does not do: the front window gets focus
        main.onWindowFocusChanged(true)
        // Looked up by name; !! fails the test at once when the layout lacks the container.
        val box = main.findViewById<ViewGroup>(main.resources.getIdentifier("adContainer", "id", main.packageName))!!
        assertTrue("home banner", until(30) { box.childCount > 0 })
        assertTrue(until(10) { "stub-home-ban" in paidUnits(from) })
        host.tap("lottie")
        assertTrue(host.screen(), until(90) { host.current is NewReportActivity })
        // the report opens only once the finish ad (the interstitial) has been shown
        assertTrue(paidUnits(from).toString(), until(10) { "stub-finish-int" in paidUnits(from) })
    }

    @Test
    fun placesTasksAndShowRules() {
        configFetched()
        host.run(2.0)
        // a connection left by another test ends first (the VPN core is process-wide)
        App.vpnHelper?.let { v ->
            if (v.state != VPN.VPNState.NOT_CONNECTED) GlobalScope.launch(Dispatchers.IO) { v.disconnect() }
            assertTrue(until(30) { v.state == VPN.VPNState.NOT_CONNECTED })
        }
        // Ids take the form "$loc-$type", for example "finish-int", so reports can be matched to
        // places.
        fun place(loc: String, open: Boolean, type: String) = Adconfigss(listOf(AdContent(id = "$loc-$type", type = type)), open, loc)
        ConfigManager.saveConfig(ConfigBean(listOf(place("start", false, "start"), place("x", true, "nav"), place("x", true, "ban"),
            place("finish", true, "int")), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null))
        // Both lists start empty, so the first rebuild creates every task.
        AdFactory.tasks.clear()
        AdFactory.pendingTasks.clear()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdFactory.rebuildTasks(activity)
        // Runs the work rebuildTasks posted to the main looper.
        shadowOf(activity.mainLooper).idle()
        // one task per location; finish is parked while the VPN is not connected
        assertEquals(listOf("start", "x", "finish"), AdFactory.tasks.map { it.place })
        assertEquals(listOf("finish"), AdFactory.pendingTasks.map { it.place })
        val x = AdFactory.tasks[1]
        // A second rebuild keeps the same object for the unchanged place.
        AdFactory.rebuildTasks(activity)
        shadowOf(activity.mainLooper).idle()
        assertEquals(3, AdFactory.tasks.size)
        assertSame(x, AdFactory.tasks[1])
        assertTrue(until(5) { x.isAdReady() })
        assertFalse(AdFactory.tasks.last().isAdReady())

        // a closed place and a place without a config run after at once
        val start = AdFactory.tasks[0]
        val ran = ArrayList<String>()
        // Both launches wait on the main looper until idle runs them in order.
        for (place in listOf("start", "nowhere")) GlobalScope.launch(Dispatchers.Main) { AdFactory.showAd("start", place, activity) { ran += place } }
        shadowOf(activity.mainLooper).idle()
        assertEquals(listOf("start", "nowhere"), ran)
        assertTrue("the start ad stays unshown", AdFactory.tasks.contains(start) && start.isAdReady())

        // a nav ad without a container fails and keeps its ad; with one it is shown there once
        var shown = 0
        // A null container makes the nav ad fail while it stays ready.
        assertFalse(runBlocking { x.showAd(activity, null, { shown++ }) })
        assertTrue(x.isAdReady())
        // a task that cannot show leaves after to the factory, which runs it once when no task showed
        assertFalse(runBlocking { AdFactory.tasks.last().showAd(activity, null, { shown++ }) })
        GlobalScope.launch(Dispatchers.Main) { AdFactory.showAd("nav", "x", activity) { ran += "none shown" } }
        shadowOf(activity.mainLooper).idle()
        assertEquals(listOf("start", "nowhere", "none shown"), ran)
        val box = FrameLayout(activity)
        assertTrue(runBlocking { x.showAd(activity, box, { shown++ }) })
        assertEquals(1, shown)
        assertEquals(1, box.childCount)
        // A shown task leaves the list.
        assertFalse(AdFactory.tasks.contains(x))
    }
}
