/*
 * Bundles a VPN type with its list of connections as one value.
 */
package com.rentenix.vpncore.bean

import androidx.annotation.Keep
import types.VpnType

@Keep
data class ConnectTask(
    val type: VpnType,
    val connects: List<Connection>
)
