/*
 * Robolectric tests that drive the app's screens through Host. Each test launches an activity,
 * advances the main looper in steps and taps views by their text or id name. It then checks which
 * activity is in front, what the views show, flags kept in KvStore, or the intents handed to other
 * apps. started() removes those intents from the shadow application's queue, so each call sees the
 * next one in start order. Backend.server is read once before the first test, and App.groupList
 * and VpnUtil.serverLiveData are read straight from the app's static state.
 */
package com.example.m149

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.ProgressBar
import android.widget.TextView
import com.example.attrs.App
import com.example.attrs.RatingView
import com.example.m149.activity.*
import com.example.m149.util.VpnUtil
import com.rentenix.liteproxy.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import storage.KvStore

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    companion object {
        /**
         * The value is dropped; the read only matters for what Backend does when server is first
         * accessed, which then happens once, before any test of the class.
         */
        @BeforeClass @JvmStatic fun up() { Backend.server }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val host = Host(app)

    // blankj Utils keeps the first test's Application in a static field; each test has a new one
    init { com.blankj.utilcode.util.Utils.init(app) }

    /** Lets the star rating's 200 ms delayed callback run. */
    private fun tick() = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))

    /** Runs the app until [done] holds, at most [seconds] of the main looper's clock. */
    private fun until(seconds: Int, done: () -> Boolean) {
        // Each host.run(0.5) step is half a second, so until(40) allows at most 80 steps; when
        // done already holds no step runs, and the assertion afterwards prints host.screen() if
        // the budget ran out.
        var left = seconds * 2
        while (!done() && left-- > 0) host.run(0.5)
        assertTrue("not reached; on ${host.screen()}", done())
    }

    /**
     * Compares the exact class, so a subclass of cls in front does not count.
     */
    private fun on(cls: Class<out Activity>) = until(40) { host.current?.javaClass == cls }

    private fun text(id: Int) = host.current!!.findViewById<TextView>(id)!!.text.toString()

    /** An intent the app handed to another app (a chooser wraps the real one). */
    private fun started(): Intent {
        // nextStartedActivity removes the intent it returns, so each call sees the next one
        // started; with none left the !! throws.
        val i = shadowOf(app).nextStartedActivity!!
        return if (i.action == Intent.ACTION_CHOOSER) i.getParcelableExtra(Intent.EXTRA_INTENT)!! else i
    }

    /**
     * Makes the market link resolve to an activity; the rating tests rate once before this call
     * and once after, expecting a mailto link first and then a market link.
     */
    private fun marketInstalled() = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.packageName}")),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store.app"; name = "store.app.Details" } })

    @Test
    fun laterRunSplashOpensMain() {
        KvStore.putBoolean("isFirst", false)
        host.launch(NewStartActivity::class.java)
        on(NewMainActivity::class.java)
    }

    @Test
    fun privacyCloseKeepsFirstRunAndAgreeOpensSplash() {
        host.launch(PrivacyActivity::class.java)
        host.tap("") // the close icon (its content description is empty)
        // Closing only finishes the activity: isFirst, read with a default of true, stays true.
        assertTrue(host.current!!.isFinishing)
        assertTrue(KvStore.getBoolean("isFirst", true))
        // Lets the finish complete before the second launch.
        host.run(0.5)
        host.launch(PrivacyActivity::class.java)
        host.tap("Agree")
        assertFalse(KvStore.getBoolean("isFirst", true))
        // The splash is read from the started-intent queue, not from host.current.
        assertEquals(NewStartActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun drawerMenuItems() {
        KvStore.putBoolean("isFirst", false)
        host.launch(NewMainActivity::class.java)
        host.run(1.0)
        host.tap("imageView6")
        host.run(1.0)
        // Opens the rating dialog, taps the given star by its ratingView#N name, lets the delayed
        // callback run, checks that the dialog closed and returns the intent the app handed out.
        fun rate(stars: Int): Intent {
            host.tap("Rate us")
            val dialog = ShadowDialog.getLatestDialog()
            host.tap("ratingView#$stars")
            tick()
            assertFalse(dialog.isShowing)
            return started()
        }
        // Three stars give the feedback mail address; after marketInstalled, four stars give the
        // store page of this package.
        assertEquals("mailto:feedback@mail.example", rate(3).data.toString())
        marketInstalled()
        assertEquals("market://details?id=${app.packageName}", rate(4).data.toString())
        host.tap("Share to Friends")
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=${app.packageName}"))
        host.tap("Feedback")
        assertEquals(Intent.ACTION_SENDTO, started().action)
        host.tap("Privacy Policy")
        on(PrivacyDetail::class.java)
        // Some text longer than 100 characters shows that the policy text is on screen.
        assertTrue(host.texts().any { it.length > 100 })
    }

    @Test
    fun serverListPicksAServer() {
        // The list screen reads App.groupList, so the groups are awaited first, within 30 s of
        // looper time.
        until(30) { App.groupList.isNotEmpty() }
        host.launch(NewVpsActivity::class.java)
        host.run(0.5)
        val group = App.groupList[0]
        assertTrue(host.screen(), host.texts().contains(group.groupName))
        host.tap(group.groupName!!)
        host.run(0.5)
        // Picks a server other than the selected one, so the assertion below proves a change;
        // first throws if the group has no such server.
        val server = group.childs.first { it.servername != VpnUtil.serverLiveData.value?.servername }
        host.tap(server.servername)
        host.run(0.5)
        assertEquals(server.servername, VpnUtil.serverLiveData.value?.servername)
        // Choosing a server leaves the list screen.
        assertFalse(host.current is NewVpsActivity)
    }

    @Test
    fun reportShowsFailureAndRatingBranches() {
        host.launch(NewReportActivity::class.java)
        host.run(0.5)
        assertEquals("Connect Report", text(R.id.title))
        val stars = host.current!!.findViewById<RatingView>(R.id.ratingView)!!
        // Child 1 is expected to lead to the support mail and set isRating; child 4, once the
        // store resolves, is expected to lead to a market link.
        stars.getChildAt(1).performClick()
        tick()
        assertEquals("mailto:support@app.example", started().data.toString())
        assertTrue(KvStore.getBoolean("isRating", false))
        marketInstalled()
        stars.getChildAt(4).performClick()
        tick()
        assertEquals("market", started().data!!.scheme)
    }

    @Test
    fun wifiCheckReportsTheNetworkOrItsAbsence() {
        host.launch(SecurityActivity::class.java)
        // Before wifiOn the check ends on WifiFailActivity; after it, the check ends on the report
        // for that network.
        on(WifiFailActivity::class.java)
        host.wifiOn("HomeNet")
        host.launch(SecurityActivity::class.java)
        on(SecurityReportActivity::class.java)
        assertEquals("HomeNet", text(R.id.wifiName))
        assertEquals("5180", text(R.id.sign))
        // the interface with the Wi-Fi address gives the MAC, in colon-separated upper-case hex
        assertTrue(text(R.id.wifiIp), Regex("[0-9.]+").matches(text(R.id.wifiIp)))
        assertTrue(text(R.id.mac), Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(text(R.id.mac)))
    }

    @Test
    fun speedTestMeasuresTheDownloadAndPicksATier() {
        host.launch(TestSpeedActivity::class.java)
        on(SpeedReportActivity::class.java)
        val measured = text(R.id.textView9)
        // A leading digit from 1 to 9 rules out a zero result; the unit is K, M or G followed by
        // B, as in 1.46MB.
        assertTrue(measured, Regex("[1-9][0-9.]*[KMG]B").matches(measured))
        // Each speed is passed as the speed extra. Progress steps to 33, 66 and 100 just above
        // 1024, 2048 and 3072, while 1024 itself still gives 0. A speed of 1500 shows as 1500 /
        // 1024 = 1.4648, which is 1.46MB to two decimals.
        for ((speed, progress) in listOf(1024 to 0, 1500 to 33, 2049 to 66, 3073 to 100)) {
            // Built with Robolectric directly, outside Host, so the extra can be chosen; setup()
            // takes the activity through create, start and resume.
            val a = Robolectric.buildActivity(SpeedReportActivity::class.java, Intent(app, SpeedReportActivity::class.java).putExtra("speed", speed)).setup().get()
            assertEquals(progress, a.findViewById<ProgressBar>(R.id.progress)!!.progress)
            if (speed == 1500) assertEquals("1.46MB", a.findViewById<TextView>(R.id.textView9)!!.text.toString())
        }
    }
}
