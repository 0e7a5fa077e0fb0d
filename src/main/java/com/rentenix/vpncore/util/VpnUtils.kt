package com.rentenix.vpncore.util

import android.content.Context
import logging.Logger

/**
 * Process-wide VPN helpers prepared once by VpnSdk.initialize.
 */
object VpnUtils {

    /**
     * Loads the bundled "app_black_list" asset, so the list is ready before any tunnel is built.
     */
    @JvmStatic
    fun setup(context: Context) {
        AppBlackListCache.load(context)
        // Logged only while RuntimeSettings has logging on.
        Logger.log("Core VpnUtils, setup, blacklist entries=${AppBlackListCache.getEntries().size}")
    }
}
