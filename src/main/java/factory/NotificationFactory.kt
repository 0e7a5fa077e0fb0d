package factory

import android.app.Notification
import android.content.Context
import com.rentenix.vpncore.VpnStatusManager
import com.rentenix.vpncore.base.VPN

/**
 * Builds the VPN status notification that VpnStatusService shows.
 */
interface NotificationFactory {

    /**
     * Builds the notification for the state with the traffic counters VpnStatusManager holds.
     */
    fun createNotification(context: Context, state: VPN.VPNState): Notification {
        // The counters are read at call time. updateStats calls this after updateByteCount, so the
        // newest values are shown.
        return buildNotification(
            context,
            state,
            VpnStatusManager.getByteIn(),
            VpnStatusManager.getByteOut(),
            VpnStatusManager.getDiffIn(),
            VpnStatusManager.getDiffOut(),
        )
    }

    /**
     * byteIn and byteOut are totals since connecting. diffIn and diffOut are the change since the
     * previous report.
     */
    fun buildNotification(
        context: Context,
        state: VPN.VPNState,
        byteIn: Long,
        byteOut: Long,
        diffIn: Long,
        diffOut: Long,
    ): Notification
}
