package factory

import android.app.NotificationChannel
import android.content.Context
import androidx.annotation.RequiresApi

/**
 * Supplies the notification channel the VPN status notification is posted on.
 */
interface NotificationChannelFactory {
    /**
     * Must be the id of the channel that create builds.
     */
    fun getChannelId(context: Context): String

    @RequiresApi(26)
    fun create(context: Context): NotificationChannel
}
