/*
 * Holds the process-wide map from VPN type to factory, along with the notification factories and
 * an optional class used to build a content intent. Factories are added through register, and
 * createVpn later resolves one to build a fresh VPN. initDefaults fills each notification factory
 * only if nothing was set before, so any custom factory must be assigned before it runs.
 */
package com.rentenix.vpncore

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.rentenix.vpncore.base.VPN
import com.rentenix.vpncore.impl.DefaultNotificationFactory
import defaults.DefaultNotificationChannelFactory
import factory.NotificationChannelFactory
import factory.NotificationFactory
import factory.VpnFactory
import types.VpnType
import java.util.LinkedHashMap
import java.util.NoSuchElementException

internal object VpnFactoryRegistry {
    /**
     * Keeps insertion order; registering the same type again replaces its factory but keeps its
     * original position.
     */
    private val factories = LinkedHashMap<VpnType, VpnFactory<*>>()

    lateinit var notificationChannelFactory: NotificationChannelFactory
    lateinit var notificationFactory: NotificationFactory
    private var serviceClass: Class<*>? = null


    @JvmStatic
    fun register(type: VpnType, factory: VpnFactory<*>) {
        factories[type] = factory
    }

    private fun instantiate(factory: VpnFactory<*>): VPN {
        return factory.create()
    }

    @JvmStatic
    fun createContentIntent(context: Context): PendingIntent? {
        val serviceClass = serviceClass ?: return null
        val intent = Intent(context, serviceClass)
        // Android 12 and later require an explicit mutability flag on a PendingIntent, so
        // FLAG_MUTABLE is added only there.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE) else PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getActivity(context, 0, intent, flags)
    }

    fun createVpn(type: VpnType): VPN {
        // A type with no registered factory fails at once with NoSuchElementException instead of
        // returning null.
        val factory = factories[type] ?: throw NoSuchElementException("can`t find VpnFactory, type=$type")

        return instantiate(factory)
    }

    fun initDefaults() {
        if (!this::notificationChannelFactory.isInitialized) {
            notificationChannelFactory = DefaultNotificationChannelFactory()
        }
        if (!this::notificationFactory.isInitialized) {
            notificationFactory = DefaultNotificationFactory()
        }
    }

    fun setServiceClass(serviceClass: Class<*>?) {
        this.serviceClass = serviceClass
    }
}
