package extra

import storage.KvStore

/**
 * The backend's extra interstitial switches: boostExtraInt gates the ad after the speed test,
 * wifiExtraInt the one after the Wi-Fi check. ConfigManager stores them; both are off until a
 * config turns them on.
 */
object ExtraIntConfig {

    /**
     * Read from KvStore on every access, so an update shows at once. It is false when nothing was
     * stored.
     */
    val boostExtraInt: Boolean
        get() = KvStore.getBoolean("boostExtraInt", false)

    val wifiExtraInt: Boolean
        get() = KvStore.getBoolean("wifiExtraInt", false)

    fun updateBoost(show: Boolean) {
        KvStore.putBoolean("boostExtraInt", show)
    }

    fun updateWifi(show: Boolean) {
        KvStore.putBoolean("wifiExtraInt", show)
    }
}
