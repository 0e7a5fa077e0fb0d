/*
 * Tracks VPN state for a screen and turns particular state sequences into callback results. init
 * registers the model as a state listener, and onCleared removes it. onStateChanged posts each
 * state, checks the two previous states to choose success or failure, then records the state.
 * requestPermisson runs on the main thread and either shows the system permission prompt or calls
 * connect. connect disconnects an active connection or starts a new one.
 */
package com.example.attrs

import android.app.Activity
import android.net.VpnService
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ad.AdFactory
import com.example.m149.util.BoundedQueue
import com.example.m149.util.DialogUtil
import com.example.m149.util.VpnUtil
import com.rentenix.vpncore.VpnStatusManager
import com.rentenix.vpncore.base.VPN
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableSharedFlow

class MainViewModel : ViewModel(), VPN.StateListener {
    /**
     * Set by connect when it tears down a connection; the next NOT_CONNECTED reads it and then
     * clears it.
     */
    var userDisconnected = false

    val vpnState = MutableLiveData<VPN.VPNState>(VPN.VPNState.NOT_CONNECTED)
    private val stateHistory = BoundedQueue<VPN.VPNState>(5)

    val loading = MutableLiveData(false)

    // Set true when the VPN permission prompt is granted; the screen then starts the connection.
    private val loginState = MutableLiveData<Boolean>()

    fun getLoginState(): MutableLiveData<Boolean> = loginState

    var callback: Callback? = null

    val events = Channel<Unit>()

    private val eventFlow = MutableSharedFlow<Unit>()

    /**
     * The collector launched here is the receiver that trySend needs: a rendezvous Channel hands a
     * value only to a waiting receiver, and trySend drops the value otherwise.
     */
    fun init() {

        viewModelScope.launch {

            events.consumeEach { }
        }

        VpnStatusManager.addStateListener(this)
    }

    override fun onStateChanged(state: VPN.VPNState) {
        vpnState.postValue(state)
        when (state) {
            VPN.VPNState.CONNECTING -> {}
            VPN.VPNState.CONNECTED -> {

                try {
                    // The history does not yet hold the current state, so its last entry is the
                    // previous state. Success is reported only after NOT_CONNECTED or
                    // CONNECT_FAIL, then CONNECTING, then CONNECTED. With fewer than two entries
                    // the index throws, and the catch skips the callback.
                    if (stateHistory.toList()[stateHistory.size - 1] == VPN.VPNState.CONNECTING &&
                        (stateHistory.toList()[stateHistory.size - 2] == VPN.VPNState.NOT_CONNECTED || stateHistory.toList()[stateHistory.size - 2] == VPN.VPNState.CONNECT_FAIL)
                    ) {

                        scope.launch {// wait up to 10 s for both the finish and report ads to be ready
                            // If both ads are ready on the first pass, count goes 10, 0, -1 and
                            // the loop ends after one 1 s delay; otherwise ten passes run.
                            var count = 10
                            while (count > 0) {
                                if ((AdFactory.tasks.find { it.place == "finish" && it.isAdReady() } != null)
                                    && (AdFactory.tasks.find { it.place == "report" && it.isAdReady() } != null)
                                ) {
                                    count = 0
                                }
                                count--
                                delay(1000)
                            }
                            callback?.onSuccess()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            VPN.VPNState.NOT_CONNECTED -> {
                try {
                    // Reports a user-requested disconnect: CONNECTED, then DISCONNECTING, then
                    // NOT_CONNECTED, with userDisconnected set.
                    if (stateHistory.toList()[stateHistory.size - 1] == VPN.VPNState.DISCONNECTING &&
                        stateHistory.toList()[stateHistory.size - 2] == VPN.VPNState.CONNECTED && userDisconnected
                    ) {
                        callback?.onFailure()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The mark covers this disconnect only; a later drop is not the user's.
                userDisconnected = false
            }
            VPN.VPNState.CONNECT_FAIL -> {
                callback?.onFailure()
            }
            VPN.VPNState.DISCONNECTING -> {}
        }
        stateHistory.offer(state)
    }

    fun connect(activity: Activity, isUserDis: Boolean = false, mode: Int = 0) {
        viewModelScope.launch {
            val vpnState = App.vpnHelper ?: return@launch
            // A live or pending connection is disconnected instead, and isUserDis is stored for
            // the NOT_CONNECTED that follows.
            if (vpnState.state.isConnected() || vpnState.state.isConnecting()) {
                userDisconnected = isUserDis
                vpnState.disconnect()
                return@launch
            }

            VpnUtil.connect(vpnState, activity, mode)
        }
    }

    override fun onCleared() {
        super.onCleared()
        VpnStatusManager.removeStateListener(this)
    }

    suspend fun requestPermisson(activity: Activity, isUserDis: Boolean = false, mode: Int = 0) =
        withContext(Dispatchers.Main) {
            val isChinaMcc = VpnUtil.isChinaMcc()
            if (isChinaMcc) {
                DialogUtil.createSingleDialog(activity) {
                    it.dismiss()
                }.show()
                return@withContext
            }
            events.trySend(Unit)
            // prepare returns null when permission is already held, so connect runs at once;
            // otherwise the prompt's result returns to the activity with request code 100.
            val intent = VpnService.prepare(activity)
            if (intent != null) {
                activity.startActivityForResult(intent, 100)
            } else {
                connect(activity, isUserDis, mode)
            }
        }
}
