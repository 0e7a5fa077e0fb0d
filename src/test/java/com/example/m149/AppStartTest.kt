/*
 * Robolectric test that the application is the app's App class and that launching the start
 * activity on a first run ends on the privacy screen.
 */
package com.example.m149

import com.example.attrs.App
import com.example.m149.activity.NewStartActivity
import com.example.m149.activity.PrivacyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun firstRunOpensThePrivacyNotice() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val host = Host(app)
        host.launch(NewStartActivity::class.java)
        host.run(1.0)
        // After one second of running, the activity in front must be PrivacyActivity.
        assertEquals(PrivacyActivity::class.java, host.current!!.javaClass)
    }
}
