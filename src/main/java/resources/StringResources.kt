/*
 * Gathers the core's string resource ids in one object; @JvmField exposes each as a plain static
 * field, so Java callers read it without a getter.
 */
package resources

import com.rentenix.liteproxy.R

/**
 * The string ids the VPN core formats its traffic and state texts with.
 */
object StringResources {
    @JvmField val trafficFormat = R.string.traffic_format
    /**
     * Rate units run from bits to gigabits per second, and the volume units below run from bytes
     * to gigabytes.
     */
    @JvmField val bits = R.string.bits_per_second
    @JvmField val kilobits = R.string.kbits_per_second
    @JvmField val megabits = R.string.mbits_per_second
    @JvmField val gigabits = R.string.gbits_per_second
    @JvmField val bytes = R.string.volume_byte
    @JvmField val kilobytes = R.string.volume_kbyte
    @JvmField val megabytes = R.string.volume_mbyte
    @JvmField val gigabytes = R.string.volume_gbyte
    /**
     * These are resource ids, not texts; resolve them with Context.getString.
     */
    @JvmField val statusConnected = R.string.state_connected
    @JvmField val statusConnecting = R.string.state_connecting
    @JvmField val statusConnectFail = R.string.state_connect_fail
    @JvmField val statusNotConnected = R.string.state_not_connected
}
