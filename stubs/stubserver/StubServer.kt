// Stand-in for the app's backend (POST /conf, /new/vpslist, /client/useserver, /report/values, and
// GET /__down for the speed test), on loopback 127.0.0.1:18080. It speaks the protocol of
// M149InterCepter: request and reply bodies are RemoteED-encoded, then gzipped; a request that
// does not decode gets status 400. start() also starts the stand-in VPN endpoints (StubVpnEndpoints).
package stubserver

import com.example.aescbc.RemoteED
import com.example.m149.bean.AdContent
import com.example.m149.bean.Adconfigss
import com.example.m149.bean.Config
import com.example.m149.bean.ConfigBean
import com.example.m149.bean.ConnectWay
import com.example.m149.bean.FreeServer
import com.example.m149.bean.LimitConf
import com.example.m149.bean.Updialog
import com.example.m149.bean.VpsBean
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class StubServer(private val port: Int = PORT) {
    /** Decoded JSON bodies received, in order: (path, body). */
    val received: MutableList<Pair<String, String>> = CopyOnWriteArrayList()
    val vpnEndpoints = StubVpnEndpoints()
    private val gson = Gson()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    fun start() {
        vpnEndpoints.start()
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(HOST, port), 0).apply {
            createContext("/conf") { post(it) { configBean() } }
            createContext("/new/vpslist") { post(it) { vpsBean() } }
            createContext("/client/useserver") { post(it) { null } }
            createContext("/report/values") { post(it) { null } }
            createContext("/__down") { down(it) }
            executor = pool
            start()
        }
        executor = pool
        println("stub backend: listening on http://$HOST:$port")
    }

    fun stop() {
        server?.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
        vpnEndpoints.stop()
    }

    /** Decodes the request as M149InterCepter builds it, then answers data in the ResultData envelope. */
    private fun post(ex: HttpExchange, data: () -> Any?) {
        ex.use {
            if (!ex.requestMethod.equals("POST", true)) return ex.sendResponseHeaders(405, -1)
            val body = try {
                val text = String(RemoteED.decodeData(String(gunzip(ex.requestBody.readBytes()))))
                val cut = text.lastIndexOf("||")
                require(cut >= 0) { "no signature part" }
                text.substring(0, cut).also { JsonParser.parseString(it).asJsonObject }
            } catch (e: Exception) {
                println("stub backend: ${ex.requestURI.path} rejected a body that does not decode: $e")
                return ex.sendResponseHeaders(400, -1)
            }
            println("stub backend: ${ex.requestURI.path} <- $body")
            received.add(ex.requestURI.path to body)
            val reply = gson.toJson(mapOf("code" to 200, "status" to 200, "message" to "ok", "data" to data()))
            val bytes = gzip(RemoteED.encodeData(reply.toByteArray()).toByteArray())
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
    }

    /** Streams `bytes` (query parameter, at most MAX_DOWN) zero bytes. */
    private fun down(ex: HttpExchange) {
        ex.use {
            val asked = ex.requestURI.query.orEmpty().split("&")
                .firstOrNull { it.startsWith("bytes=") }?.substringAfter("=")?.toLongOrNull() ?: MAX_DOWN
            var left = asked.coerceIn(0, MAX_DOWN)
            ex.responseHeaders.add("Content-Type", "application/octet-stream")
            ex.sendResponseHeaders(200, if (left == 0L) -1 else left)
            val chunk = ByteArray(64 * 1024)
            while (left > 0) {
                val n = minOf(left, chunk.size.toLong()).toInt()
                ex.responseBody.write(chunk, 0, n)
                left -= n
            }
        }
    }

    private fun gunzip(bytes: ByteArray): ByteArray = GZIPInputStream(bytes.inputStream()).use { it.readBytes() }

    private fun gzip(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

    private fun place(loc: String, vararg types: String) =
        Adconfigss(types.map { AdContent(id = "stub-$loc-$it", type = it) }, true, loc)

    private fun configBean() = ConfigBean(
        adconfigsss = listOf(
            place("start", "start"),
            place("home", "ban", "nav"),
            place("finish", "int"),
            place("report", "nav")
        ),
        configTime = 100,
        connectWays = listOf(
            ConnectWay(listOf(Config(10, 2)), 2),
            ConnectWay(listOf(Config(10, 2)), 1),
            ConnectWay(listOf(Config(10, 1)), 1)
        ),
        launchTime = 4,
        timeMax = 60,
        trafficMax = 2,
        updialog = Updialog(),
        vpnCountry = "US",
        showStart = true,
        showNavClick = 1,
        navFirst = true,
        vpsListAd = true,
        reportBackAd = true,
        blackApp = "",
        boostExtraInt = true,
        wifiExtraInt = true
    )

    private fun server(ip: String, short: String, country: String, city: String) = FreeServer(
        city = city, country_short = short, countryname = country, groupname = country, icon = short,
        ikevport = "udp:${StubVpnEndpoints.IKEV2_PORT}", serverip = ip, servername = "$country $city",
        tcpport = "tcp:${StubVpnEndpoints.OPENVPN_PORT}",
        encryptPort = "tcp:${StubVpnEndpoints.OPENVPN_PORT},udp:${StubVpnEndpoints.OPENVPN_PORT}",
        userName = "stub", passWord = "stub", weight = 1
    )

    private fun vpsBean() = VpsBean(
        freeServer = listOf(
            server("127.0.0.1", "US", "United States", "New York"),
            server("127.0.0.2", "US", "United States", "Dallas"),
            server("127.0.0.3", "DE", "Germany", "Frankfurt"),
            server("127.0.0.9", "JP", "Japan", "Tokyo")
        ),
        limitConf = LimitConf()
    )

    companion object {
        const val HOST = "127.0.0.1"
        const val PORT = 18080
        const val MAX_DOWN = 8L * 1024 * 1024

        @JvmStatic
        fun main(args: Array<String>) {
            val stub = StubServer()
            stub.start()
            Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
            Thread.currentThread().join()
        }
    }
}
