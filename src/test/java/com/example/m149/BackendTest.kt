package com.example.m149

import android.view.View
import com.example.aescbc.RemoteED
import com.example.attrs.App
import com.example.attrs.ConfigManager
import com.example.attrs.app2
import com.example.attrs.configDeal
import com.example.m149.activity.NewVpsActivity
import com.example.m149.bean.ConfigBean
import com.example.m149.bean.FreeServer
import com.example.m149.net.ResultData
import com.example.m149.net.request
import com.example.m149.util.FileCryptoUtil
import com.example.m149.util.VpnUtil
import com.rentenix.ikev2.Ikev2Credentials
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.KvStore
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    companion object {
        /**
         * Touches Backend.server once per class, before the app's start-up fetch.
         */
        @BeforeClass @JvmStatic fun up() { Backend.server }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    /**
     * The group and server names the stub serves.
     */
    private val servedGroups = setOf("United States", "Germany", "Japan")
    private val servedUs = setOf("United States New York", "United States Dallas")

    private fun until(seconds: Int, done: () -> Boolean) {
        // Half-second steps: 30 s is 60 steps. The message lists the screen, groups and server, to
        // show where it stopped.
        var left = seconds * 2
        while (!done() && left-- > 0) host.run(0.5)
        assertTrue("not reached; ${host.screen()}; groups ${App.groupList.map { it.groupName }}, server ${VpnUtil.serverLiveData.value?.servername}", done())
    }

    /** App.onCreate's fetch of /conf and /new/vpslist from the stub has been stored, and a served server picked. */
    private fun startUpDone() = until(30) {
        // Start-up is done only when the config, the connect ways and a served server pick are all
        // in place.
        KvStore.getInt("launchTime", 0) == 4 && ConfigManager.connectWays[0].ways == 2 && VpnUtil.serverLiveData.value?.servername in servedUs
    }

    @Test
    fun startUpStoresTheServedConfigAndPicksAServedServer() {
        startUpDone()
        // the stub decoded both requests: the device fields getCommonBody fills
        for (path in listOf("/conf", "/new/vpslist")) assertTrue(path, Backend.server.received.any {
            it.first == path && "\"devicebs\":\"5f2b7c1d9e8a4b36\"" in it.second && "\"packageName\":\"${app.packageName}\"" in it.second && "\"sdkcode\":35" in it.second
        })
        assertEquals("US", KvStore.getString("vpnCountry"))
        // The stub's configTime, checked again after the failed requests below.
        assertEquals(100, KvStore.getInt("configTime"))
        // the stub's connect ways (IKEv2 first, 10 s) replace the built-in ones
        assertEquals(listOf(2, 1, 1), ConfigManager.connectWays.map { it.ways })
        assertEquals(servedGroups, App.groupList.map { it.groupName }.toSet())
        // the preferred country (US) leads, with its fastest server first and the picked one checked
        assertEquals("US", App.groupList[0].scountry)
        val picked = VpnUtil.serverLiveData.value!!
        // The stub's servers run on loopback addresses.
        assertTrue(picked.serverip.startsWith("127.0.0.") && picked.ischeck)
        assertEquals(1, App.groupList.flatMap { it.childs }.count { it.ischeck })
        // the bundled config's IKEv2 certificate went into the engine's certificate store
        val store = java.security.KeyStore.getInstance("LocalCertificateStore").apply { load(null, null) }
        assertTrue(store.aliases().toList().any { store.getCertificate(it) is java.security.cert.X509Certificate })
        // a certificate that does not parse is passed over
        Ikev2Credentials.importCertificate("not a certificate")
    }

    @Test
    fun serverListRefreshFetchesTheListAgain() {
        startUpDone()
        // the refresh writes the list through the JVM's first Application (app2) and reads it back through
        // the screen: one file on a device, two data folders when the tests create an Application each
        val written = File(app2.filesDir, "vps").apply { delete() }
        val read = File(app.filesDir, "vps")
        // The link makes this screen read the file the refresh writes.
        if (read.canonicalPath != written.canonicalPath) { read.delete(); Files.createSymbolicLink(read.toPath(), written.toPath()) }
        App.groupList.clear()
        host.launch(NewVpsActivity::class.java)
        host.run(0.5)
        // with the backend down the refresh fails, and a later one may start
        Backend.server.stop()
        host.tap("refresh")
        until(10) { App.statusLiveData.value == true }
        Backend.server.start()
        host.tap("refresh")
        until(90) { App.statusLiveData.value == true && App.groupList.map { it.groupName }.toSet() == servedGroups }
        host.run(1.0)
        assertTrue(host.texts().contains(App.groupList[0].groupName))
        val loading = host.current!!.findViewById<View>(app.resources.getIdentifier("loading", "id", app.packageName))
        assertFalse(loading!!.isShown)
    }

    @Test
    fun protocolConfigAndServerChoiceRules() {
        startUpDone()
        // the body encoding round-trips; text that is not Base64 or whose last block is altered is refused
        val body = "{\"adId\":\"\",\"devicebs\":\"5f2b7c1d9e8a4b36\",\"country\":\"US\"}||c2ln".toByteArray()
        val encoded = RemoteED.encodeData(body)
        assertArrayEquals(body, RemoteED.decodeData(encoded))
        // Start of the last four-character Base64 group: a length of 100 gives index 96.
        val lastBlock = encoded.length - 4
        // Three corruptions: a non-Base64 prefix, a dropped last group, and one changed character
        // in the last group. The ternary makes sure the character differs.
        for (bad in listOf("@@" + encoded.drop(2), encoded.dropLast(4), encoded.substring(0, lastBlock) + (if (encoded[lastBlock] == 'A') "B" else "A") + encoded.substring(lastBlock + 1))) {
            // Any exception passes; a successful decode fails the test.
            try { RemoteED.decodeData(bad); fail("decoded a corrupted body: $bad") } catch (e: Exception) { }
        }

        // `request`: success by code or by status; any other answer reaches the action as a failure and stores nothing
        fun bean(launchTime: Int?, vpnCountry: String?) = ConfigBean(null, null, null, launchTime, null, null, null, vpnCountry, null, null, null, null, null, null, null, null)
        val seen = ArrayList<Boolean>()
        runBlocking {
            ResultData(200, null, bean(41, null), "ok").request(configDeal)
            assertEquals(41, KvStore.getInt("launchTime"))
            ResultData(null, 200, bean(42, null), null).request(configDeal)
            assertEquals(42, KvStore.getInt("launchTime"))
            // This result fails by both code and status. Its configDeal is called with ok false,
            // and the checks below show nothing was stored.
            ResultData(500, 403, bean(43, "XX"), "denied").request({ r, _, ok -> seen += ok; configDeal(r, 0L, ok) })
            "not an envelope".request({ _, _, ok -> seen += ok })
        }
        assertEquals(listOf(false, true), seen)
        // saveConfig leaves absent fields as they were
        assertEquals(42, KvStore.getInt("launchTime"))
        assertEquals("US", KvStore.getString("vpnCountry"))
        assertEquals(100, KvStore.getInt("configTime"))
        assertEquals(listOf(2, 1, 1), ConfigManager.connectWays.map { it.ways })

        // pingVps: fastest server first in each group, groups of the preferred country (when reachable) first,
        // unreachable ones last; the pick comes from the preferred country, else from the first group
        fun server(name: String, short: String, ip: String) = FreeServer(servername = name, groupname = short, country_short = short, serverip = ip)
        // Servers with an empty ip are unreachable.
        val list = listOf(server("US none", "US", ""), server("US 1", "US", "127.0.0.1"), server("DE 3", "DE", "127.0.0.3"), server("JP none", "JP", ""))
        // DE is preferred and reachable, so its group leads and DE 3 is picked. JP has no
        // reachable server, so no order is checked and the pick is the first group's fastest.
        for ((country, order, pick) in listOf(Triple("DE", "DE", "DE 3"), Triple("JP", null, null))) {
            KvStore.putString("vpnCountry", country)
            val groups = VpnUtil.buildGroups(list).toMutableList()
            runBlocking { VpnUtil.pingVps(groups) }
            assertEquals(listOf("US 1", "US none"), groups.first { it.groupName == "US" }.childs.map { it.servername })
            assertEquals("JP", groups.last().groupName)
            if (order != null) assertEquals(order, groups[0].groupName)
            val chosen = VpnUtil.getSelectedServer()!!
            assertEquals(pick ?: groups[0].fastVps!!.servername, chosen.servername)
            assertTrue(chosen.serverip.isNotEmpty() && chosen.ischeck && groups[0].ischoose)
        }
        // Restores the preferred country that startUpDone expects.
        KvStore.putString("vpnCountry", "US")

        // a stored server list or config that no longer decrypts is replaced by the bundled one
        for (name in listOf("vps", "vpsConfig.txt")) File(app.filesDir, name).writeText("not encrypted")
        runBlocking { VpnUtil.loadAndInit(app) }
        assertArrayEquals(app.assets.open("vps").readBytes(), File(app.filesDir, "vps").readBytes())
        assertArrayEquals(app.assets.open("config").readBytes(), File(app.filesDir, "vpsConfig.txt").readBytes())
        assertTrue(App.groupList.flatMap { it.childs }.any { it.servername == "US-NewYork-01" })
        // and one that cannot be read is refused, not read as empty text
        assertThrows(NullPointerException::class.java) { FileCryptoUtil.readEncrypted(app, "missing") }
    }
}
