package factory

import android.content.Context
import com.rentenix.vpncore.base.VPN
import types.VpnType

/**
 * Builds the VPN implementation of one type. Implementations are registered for ServiceLoader
 * (@AutoService(VpnFactory.class)); VpnSdk initializes each with the application context.
 */
interface VpnFactory<T : VPN> {
    val type: VpnType

    /**
     * Gets the application context, which may be kept without holding an activity.
     */
    fun initialize(context: Context)

    fun create(): T
}
