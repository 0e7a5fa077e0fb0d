/*
 * Checks library and helper code outside the connect flow: Moshi decoding, the bounded queue, the
 * app blacklist cache, traffic formatting, the IKEv2 log provider, the rating view and the
 * chronometer. Each test builds its own objects on the shared Robolectric application, with no
 * state passed between tests. The view tests advance time by idling the main looper, so their
 * asserted texts and ratings depend on the durations given to idleFor.
 */
package com.example.m149

import android.app.Activity
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import com.example.attrs.RatingView
import com.example.m149.ui.view.DRChronometer
import com.example.m149.util.BoundedQueue
import com.rentenix.ikev2.data.LogContentProvider
import com.rentenix.liteproxy.R
import com.rentenix.vpncore.util.AppBlackListCache
import com.rentenix.vpncore.util.NetStats
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun moshiDecodesArraysAndCollections() {
        val moshi = Moshi.Builder().build()
        assertArrayEquals(arrayOf("a", "b"), moshi.adapter(Array<String>::class.java).fromJson("""["a","b"]"""))
        assertArrayEquals(intArrayOf(3, 1), moshi.adapter(IntArray::class.java).fromJson("[3,1]"))
        // The element type is the boxed Integer, because a parameterized List type needs a
        // reference type argument.
        val list = moshi.adapter<List<Int>>(Types.newParameterizedType(List::class.java, Int::class.javaObjectType))
        assertEquals(listOf(3, 1, 3), list.fromJson("[3,1,3]"))
        // The JSON has "b" twice, so the set keeps two entries in first-seen order, which is why
        // the next lines expect a LinkedHashSet.
        val set = moshi.adapter<Set<String>>(Types.newParameterizedType(Set::class.java, String::class.java)).fromJson("""["b","a","b"]""")!!
        assertEquals(listOf("b", "a"), set.toList())
        assertTrue(set is LinkedHashSet)
        // JSON null passes through nullSafe
        assertNull(list.fromJson("null"))
        assertNull(moshi.adapter(Array<String>::class.java).fromJson("null"))
        // a document with more after its value is rejected
        val extra = runCatching { list.fromJson("[1] [2]") }.exceptionOrNull()
        assertTrue("$extra", extra is JsonDataException || extra is IOException)
    }

    @Test
    fun boundedQueueDropsTheOldestOnOffer() {
        // Capacity 2: offering 1, 2 and 3 pushes 1 out, so 2 is both the first listed element and
        // the one poll returns.
        val queue = BoundedQueue<Int>(2)
        (1..3).forEach { queue.offer(it) }
        assertEquals(listOf(2, 3), queue.toList())
        assertEquals(2, queue.poll())
    }

    @Test
    fun blackListIsReadOnceAtSdkStart() {
        // the SDK start (VpnProvider -> VpnSdk.initialize -> VpnUtils.setup) has read the asset
        val entries = setOf("com.android.vending", "com.google.android.gms", "com.google.android.gsf")
        assertEquals(entries, AppBlackListCache.getEntries())
        // Any asset read through this context throws, so the unchanged entries and the lack of an
        // exception show that a second load reads nothing.
        AppBlackListCache.load(object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = error("read again")
        })
        assertEquals(entries, AppBlackListCache.getEntries())
    }

    @Test
    fun netStatsFormatsTraffic() {
        val res = app.resources
        // Byte sizes step by 1024: 1536 is 1.5 kB, 2621440 is 2.5 MB, and 5 shl 40 is 5120 GB
        // because GB is the largest unit.
        assertEquals("0 B", NetStats.formatBytes(0, false, res))
        assertEquals("1.5 kB", NetStats.formatBytes(1536, false, res))
        // With the bits flag, 1000 bytes are shown as 8.0 kbit.
        assertEquals("8.0 kbit", NetStats.formatBytes(1000, true, res))
        assertEquals("2.5 MB", NetStats.formatBytes(2621440, false, res))
        assertEquals("5120.0 GB", NetStats.formatBytes(5L shl 40, false, res))
        assertEquals("↓ 2.0 kB ↑ 1.0 kbit (100 B/s ↓ 500.0 kbit/s ↑)", NetStats.getTrafficText(app, 2048, 250, 100, 125000))
    }

    @Test
    fun logProviderAnswersThroughTheResolver() {
        val authority = "${app.packageName}.ikev2.logs"
        assertEquals(LogContentProvider::class.java.name, app.packageManager.resolveContentProvider(authority, 0)!!.name)
        val uri = Uri.parse("content://$authority/charon.log")
        val resolver = app.contentResolver
        assertEquals("text/plain", resolver.getType(uri))
        // no grant: nothing to list
        assertNull(resolver.query(uri, arrayOf("_display_name"), null, null, null))
        assertNull(resolver.insert(uri, android.content.ContentValues()))
        assertEquals(0, resolver.delete(uri, null, null))
        // a granted URI names and serves the log
        java.io.File(app.filesDir, "charon.log").writeText("IKE_SA established\n")
        // The main looper is idled after the grant so that any work the provider posts has run
        // before the query.
        val granted = LogContentProvider.createContentUri(app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        resolver.query(granted, arrayOf("_display_name"), null, null, null)!!.use { it.moveToFirst(); assertEquals("charon.log", it.getString(0)) }
        assertEquals("IKE_SA established\n", resolver.openInputStream(granted)!!.reader().readText())
    }

    @Test
    fun ratingViewStepsAndReports() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each call builds a four-star view from the given step and starting rating, makes it the
        // activity's content and records every reported rating in the given list.
        fun view(step: String, seen: MutableList<Float>, start: String = "0"): RatingView {
            val attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.starCount, "4").addAttribute(R.attr.stepSize, step).addAttribute(R.attr.starStep, start)
                .addAttribute(R.attr.starEmpty, "@drawable/dialog_star_empty")
                .addAttribute(R.attr.starFilled, "@drawable/dialog_star_filled")
                .addAttribute(R.attr.starHalf, "@drawable/ic_i_rateus").build()
            return RatingView(activity, attrs).apply {
                activity.setContentView(this)
                setOnRatingChangeListener(object : RatingView.OnRatingChangeListener {
                    override fun onRatingChanged(rating: Float) { seen += rating }
                })
            }
        }
        // Each tap is followed by 250 ms of looper time so the view can settle and report before
        // the next tap.
        fun RatingView.tap(i: Int) {
            getChildAt(i).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
        fun RatingView.star(i: Int) = (getChildAt(i) as ImageView).drawable

        val half = ArrayList<Float>()
        val h = view("half", half)
        assertEquals(4, h.childCount)
        // Half steps: tapping star 2 gives 3, tapping it again halves it to 2.5, a third tap fills
        // it back to 3, and tapping star 0 gives 1.
        h.tap(2); h.tap(2); h.tap(2); h.tap(0)
        assertEquals(listOf(3f, 2.5f, 3f, 1f), half)
        // These taps end at 2.5, so stars 0 and 1 share the filled drawable, star 2 shows the half
        // one and star 3 the empty one.
        h.tap(2); h.tap(2)
        assertSame(h.star(0), h.star(1))
        assertTrue(h.star(2) !== h.star(1) && h.star(2) !== h.star(3))

        val full = ArrayList<Float>()
        val f = view("full", full)
        // Full steps: the second tap on star 2 leaves the rating at 3 and reports nothing, so only
        // 3 and 1 are recorded.
        f.tap(2); f.tap(2); f.tap(0)
        assertEquals(listOf(3f, 1f), full)

        // a layout's starting rating shows: star 2 of 2.5 is half, so a tap on it fills it
        val started = ArrayList<Float>()
        view("half", started, "2.5").tap(2)
        assertEquals(listOf(3f), started)
    }

    @Test
    fun chronometerShowsTimeFromItsBase() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val clock = DRChronometer(activity)
        activity.setContentView(clock)
        // 3723 seconds is 1 h 2 min 3 s, hence "01:02:03".
        clock.base = SystemClock.elapsedRealtime() - 3723_000
        assertEquals("01:02:03", clock.text.toString())
        // the window is shown, as on a screen (Robolectric keeps it hidden)
        clock.dispatchWindowVisibilityChanged(android.view.View.VISIBLE)
        clock.start()
        // 2.1 s of running moves the display two whole seconds, to 01:02:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals("01:02:05", clock.text.toString())
        // hidden, it stands still; shown again, it shows the time at once
        clock.dispatchWindowVisibilityChanged(android.view.View.GONE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals("01:02:05", clock.text.toString())
        // After 2 s hidden, showing the window updates the text at once to the elapsed 01:02:07
        // with no further looper time.
        clock.dispatchWindowVisibilityChanged(android.view.View.VISIBLE)
        assertEquals("01:02:07", clock.text.toString())
    }
}
