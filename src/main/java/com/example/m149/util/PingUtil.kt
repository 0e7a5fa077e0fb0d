package com.example.m149.util

import java.util.concurrent.TimeUnit

/**
 * Measures a server's round trip with one system ping.
 */
object PingUtil {

    private const val UNREACHABLE = 1000f

    /**
     * Sends one echo request with a one second wait and returns the reported time in ms; a server
     * that does not answer, or a ping that cannot run, gives 1000.
     */
    fun ping(ip: String): Float {
        return try {
            val process = ProcessBuilder("ping", "-c", "1", "-W", "1", ip)
                .redirectErrorStream(true)
                .start()
            // Output is read to the end before waiting, so a full pipe cannot stall ping; readText
            // returns once ping closes its output.
            val output = process.inputStream.bufferedReader().use { it.readText() }
            // A non-zero exit, as when no reply came, or a run longer than three seconds counts as
            // unreachable.
            if (!process.waitFor(3, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroy()
                return UNREACHABLE
            }
            // "time=23.4 ms" gives 23.4 and "time<1" gives 1; output without a time gives 1000.
            Regex("time[=<]([0-9.]+)").find(output)?.groupValues?.get(1)?.toFloatOrNull() ?: UNREACHABLE
        } catch (e: Exception) {
            UNREACHABLE
        }
    }
}
