/*
 * Performs one-time setup of the VPN core: it sets default notification factories, finds
 * VpnFactory implementations through ServiceLoader, then registers and initializes each one. It
 * then creates the notification channel and runs VpnUtils.setup. Every step uses the application
 * context. isInitialized becomes true only after all steps finish, and later calls return early.
 */
package com.rentenix.vpncore

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.rentenix.vpncore.util.VpnUtils
import factory.VpnFactory
import logging.Logger
import java.util.ServiceLoader

object VpnSdk {

    @Volatile
    var isInitialized: Boolean = false
        private set

    private fun initDefaults() {
        VpnFactoryRegistry.initDefaults()
    }

    @Suppress("DEPRECATION")
    private fun createNotificationChannel(context: Context) {
        // Notification channels exist only from Android 8.0, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = VpnFactoryRegistry.notificationChannelFactory.create(context)
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            notificationManagerCompat.createNotificationChannel(channel)
            Logger.log("Core VpnSdk, createNotificationChannel, id=" + channel.id)
        }
    }

    private fun loadVpnFactories(context: Context) {
        ServiceLoader.load(VpnFactory::class.java).forEach {
            VpnFactoryRegistry.register(it.type, it)
            Logger.log("Core VpnSdk, Add ${it.type} implementation")
            it.initialize(context)
            Logger.log("Core VpnSdk, init vpn factory, class=${it.javaClass.name}")
        }
    }

    fun initialize(context: Context) {
        if (isInitialized) {
            Logger.log("Core VpnSdk, want to initialize the SDK, but it's done")
            return
        }
        Logger.log("Core VpnSdk, start initializing VPN SDK")
        val applicationContext = context.applicationContext
        // Must come before createNotificationChannel, which reads the lateinit
        // notificationChannelFactory and would throw if it were still unset.
        initDefaults()
        loadVpnFactories(applicationContext)
        createNotificationChannel(applicationContext)
        VpnUtils.setup(applicationContext)

        isInitialized = true
        Logger.log("core VpnSdk, VPN SDK initialization complete")
    }
}
