/*
 * Binds to an Android service on demand and keeps the binder converted to type B. bind suspends
 * until onServiceConnected stores the converted binder and resumes the parked continuation. A
 * mutex serializes bind and unBind, so only one bind is in flight at a time. isBound is simply
 * whether a binder is stored. When the service disconnects, the lost binder goes to onUnBind and
 * is then cleared.
 */
package com.rentenix.vpncore.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.rentenix.vpncore.VpnStatusService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * 服务绑定持有工具类
 */
internal class ServiceBindHolder<B>(
    private val context: Context,
    private val bind: (IBinder) -> B? = { it as? B },
    private val onUnBind: (B) -> Unit = {},
) {
    val tag = "ServiceBindHolder"
    private val connection = BindConnection()

    // This lock makes a second bind wait until the first finishes, so it then sees isBound and
    // skips binding again.
    private val mutex: Mutex = Mutex()

    // bindService 挂起期间等待 onServiceConnected 恢复的续体
    private var bindContinuation: Continuation<Unit>? = null


    // Volatile because the service callbacks write it while coroutines on other threads read it
    // through isBound.
    @Volatile
    var binder: B? = null
        private set

    private inner class BindConnection : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            Log.d(tag, "onServiceConnected, thread = ${Thread.currentThread().name}")
            // If the converter returns null, isBound stays false even though the connection
            // exists.
            this@ServiceBindHolder.binder = bind.invoke(iBinder)
            VpnStatusService.onServiceBound(context)
            // Resumes the suspended bind call once; if nothing is waiting (or the service is
            // reconnecting after its process died), the continuation is null and this is skipped.
            bindContinuation?.let { bindContinuation = null; it.resume(Unit) }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            Log.d(tag, "onServiceDisconnected, thread = ${Thread.currentThread().name}")
            // Hands the binder that was just lost to onUnBind before it is cleared.
            onUnBind.invoke(binder!!)
            binder = null
        }

    }

    private suspend fun bindService(intent: Intent) = suspendCoroutine<Unit> { continuation ->
        bindContinuation = continuation
        try {
            Log.d(tag, "bindService, thread = ${Thread.currentThread().name}")
            // A false return from bindService is thrown as an exception, then caught and delivered
            // to the suspended caller.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) throw IllegalStateException("cannot bind $intent")
        } catch (e: Exception) {
            bindContinuation = null
            continuation.resumeWithException(e)
        }
    }

    private fun unbindService() {
        // onServiceDisconnected does not run after an explicit unbind, so the binder and the
        // pending continuation are cleared here, and onUnBind is not invoked on this path.
        context.unbindService(connection)
        binder = null
        bindContinuation = null
    }

    suspend fun bind(intent: Intent) {
        mutex.withLock {
            if (!isBound) bindService(intent)
        }
    }

    val isBound: Boolean get() = binder != null

    suspend fun unBind() {
        mutex.withLock {
            if (isBound) unbindService()
        }
    }
}
