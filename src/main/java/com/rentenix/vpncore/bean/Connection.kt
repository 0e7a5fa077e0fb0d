package com.rentenix.vpncore.bean

import androidx.annotation.Keep

/**
 * One server endpoint of a ConnectTask: the engine tries it over UDP or TCP and gives up after
 * timeout seconds.
 */
@Keep
data class Connection(
    val name: String,
    val server: String,
    val port: String,
    val isUseUdp: Boolean,
    val timeout: Int
)
