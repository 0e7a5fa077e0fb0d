/*
 * Implements NotificationChannelFactory with one fixed channel id; create builds the channel from
 * that id and a localized name, so every status notification lands on the same channel.
 */
package defaults

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.annotation.RequiresApi
import com.rentenix.liteproxy.R
import factory.NotificationChannelFactory

/**
 * One low-importance channel, so the traffic updates of the status notification make no sound.
 */
class DefaultNotificationChannelFactory : NotificationChannelFactory {
    /**
     * The context is ignored and CHANNEL_ID is always returned, so create and whoever posts the
     * notification agree on the id.
     */
    override fun getChannelId(context: Context): String {
        return CHANNEL_ID
    }

    /**
     * NotificationChannel exists only from API 26, so callers must check the SDK level first.
     */
    @RequiresApi(26)
    override fun create(context: Context): NotificationChannel {
        val channel = NotificationChannel(
            getChannelId(context),
            context.getString(R.string.vpncore_channel_name),
            NotificationManager.IMPORTANCE_LOW
        )
        // No launcher badge for the ongoing status notification.
        channel.setShowBadge(false)
        return channel
    }

    companion object {
        const val CHANNEL_ID = "vpn_status"
    }
}
