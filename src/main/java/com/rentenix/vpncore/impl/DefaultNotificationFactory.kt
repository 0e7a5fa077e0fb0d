/*
 * Builds the ongoing VPN status notification from the current state and traffic counters.
 * buildNotification needs the companion's notificationIcon to be set first. It turns the state
 * into a status string through getVpnStatusString. When connected, that status is the title and
 * the traffic summary is the text. In every other state the app label becomes the title and the
 * status moves to the text. The channel id and the optional tap intent both come from
 * VpnFactoryRegistry.
 */
package com.rentenix.vpncore.impl

import factory.NotificationFactory
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.rentenix.vpncore.VpnFactoryRegistry
import com.rentenix.vpncore.base.VPN
import com.rentenix.vpncore.util.NetStats
import resources.StringResources

class DefaultNotificationFactory : NotificationFactory {
    override fun createNotification(context: Context, state: VPN.VPNState): Notification {
        // Adds nothing of its own and hands the call to the NotificationFactory default.
        return super.createNotification(context, state)
    }

    override fun buildNotification(
        context: Context,
        state: VPN.VPNState,
        byteIn: Long,
        byteOut: Long,
        diffIn: Long,
        diffOut: Long,
    ): Notification {
        // Zero is the companion field's initial value, so it means the icon was never assigned and
        // building stops with NotificationFactoryException.
        if (notificationIcon == 0) {
            throw NotificationFactoryException("The notification icon is not set")
        }
        var title: CharSequence = context.getString(getVpnStatusString(state))
        var text: CharSequence =
            if (state == VPN.VPNState.CONNECTED) {
                NetStats.getTrafficText(
                    context,
                    byteIn,
                    byteOut,
                    diffIn,
                    diffOut,
                )
            } else {
                val pm = context.packageManager
                val ai = context.applicationInfo
                val appName = pm.getApplicationLabel(ai)
                // 未连接时标题显示应用名，正文显示连接状态
                val status = title
                // Swaps title and text. For example, NOT_CONNECTED gives the app label as title
                // and the not-connected string as text.
                title = appName
                status
            }
        val channelId = VpnFactoryRegistry.notificationChannelFactory.getChannelId(context)
        // Ongoing makes the notification persistent, so the user cannot swipe it away.
        val mBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(notificationIcon)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
        val contentIntent: PendingIntent? =
            VpnFactoryRegistry.createContentIntent(context)
        // The registry may return no intent, and then tapping the notification opens nothing.
        if (contentIntent != null) {
            mBuilder.setContentIntent(contentIntent)
        }
        return mBuilder.build()
    }

    @StringRes
    private fun getVpnStatusString(state: VPN.VPNState): Int {
        // The when is exhaustive over VPNState. DISCONNECTING reuses the connecting string, so
        // both transitional states read the same.
        return when (state) {
            VPN.VPNState.CONNECTED -> {
                StringResources.statusConnected
            }

            VPN.VPNState.CONNECTING, VPN.VPNState.DISCONNECTING -> {
                StringResources.statusConnecting
            }

            VPN.VPNState.CONNECT_FAIL -> {
                StringResources.statusConnectFail
            }

            VPN.VPNState.NOT_CONNECTED -> {
                StringResources.statusNotConnected
            }
        }
    }

    class NotificationFactoryException(message: String) :
        RuntimeException(message)

    companion object {

        // 通知栏小图标资源 ID，构建通知前必须设置
        @JvmField
        var notificationIcon = 0

    }
}
