/*
 * Sets up VPN, ads, attribution and remote config when the process starts, then watches VPN state
 * and traffic to enforce session limits. The companion object holds process-wide state that other
 * screens read: the VPN manager, the ad flag and live data for byte counts. The init block
 * configures the VPN notification and service class before onCreate runs. onCreate creates the
 * VpnHelper before registering listeners and starting the timers that query it. Sessions are
 * capped by duration (timeMax minutes) and by downloaded bytes (trafficMax GiB), and both limits
 * are read from KvStore each time they are checked.
 */
package com.example.attrs

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils
import com.blankj.utilcode.util.ResourceUtils
import com.example.m149.activity.NewMainActivity
import com.example.m149.activity.NewStartActivity
import com.example.ad.AdFactory
import com.example.m149.bean.GroupBean
import com.example.m149.net.ApiService
import com.example.m149.net.RetrofitUtils
import com.example.m149.net.request
import com.example.m149.util.AdIdHelper
import com.example.m149.util.VpnUtil
import com.rentenix.liteproxy.R
import com.rentenix.vpncore.VpnCore
import com.rentenix.vpncore.VpnFactoryRegistry
import com.rentenix.vpncore.VpnHelper
import com.rentenix.vpncore.VpnStatusManager
import com.rentenix.vpncore.base.VPN
import com.rentenix.vpncore.impl.DefaultNotificationFactory
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus

import storage.KvStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import settings.RuntimeSettings

import api.VpnManager

open class App : Application(), VPN.ByteCountListener, VPN.StateListener {
    companion object {
        /**
         * Only App can assign this; it stays null until onCreate creates the VpnHelper.
         */
        var vpnHelper: VpnManager? = null
            private set
        /**
         * Holds the timer that ends a session once the time limit is reached; it is cancelled on
         * NOT_CONNECTED.
         */
        private var connectionJob: Job? = null
        var canShowAd = false
        var googleAdId = ""
        val visibleState = mutableStateOf(true)
        val groupList: MutableList<GroupBean> = mutableListOf()
        val model = MutableLiveData(0)
        val statusLiveData = MutableLiveData(true)
        val downloadBytes = MutableLiveData(0L)
        val uploadBytes = MutableLiveData(0L)

        /**
         * Records that attribution arrived and stores the user source: "Organic" when the network
         * is exactly that string, otherwise "Buy". Only the organic branch also sets "openfloder"
         * to false.
         */
        private fun handleAttribution(attribution: AdjustAttribution) {
            KvStore.putBoolean("isinitadjust", true)

            if (attribution.network == "Organic") {
                Log.d("reason", "自然量")
                KvStore.putBoolean("openfloder", false)
                KvStore.putString("userfrom", "Organic")
            } else {
                KvStore.putString("userfrom", "Buy")
                Log.d("reason", "买量")
            }
        }

        private fun onMobileAdsInitialized(initializationStatus: InitializationStatus) {}
    }
    /**
     * VPN state callback. CONNECTING clears the old connection info; CONNECTED starts the
     * time-limit timer and calls upState after 2 s; CONNECT_FAIL calls upState at once. upState
     * exceptions are printed so they do not end the coroutine.
     */
    override fun onStateChanged(state: VPN.VPNState) {
        when(state){
            VPN.VPNState.CONNECTING -> {
                VpnStatusManager.connectionInfos.clear()

            }
            VPN.VPNState.CONNECTED -> {
                // 超过最长连接时长后断开
                connectionJob = scope.launch {
                    // With the default of 60 minutes the delay is 60 × 60 000 = 3 600 000 ms.
                    // After that, the timer disconnects only if the VPN is still up.
                    KvStore.getInt("timeMax", 60).times(60 * 1000L).let { delay(it)
                        if (vpnHelper?.isConnected() == true) vpnHelper?.disconnect()
                    }
                }
                scope.launch {
                    delay(2000)
                    try {
                        upState()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            VPN.VPNState.NOT_CONNECTED -> {
                //清楚定时
                connectionJob?.cancel()

            }
            VPN.VPNState.CONNECT_FAIL -> {
                scope.launch {
                    try {
                        upState()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            else -> {}
        }
    }
    override fun onByteCountChanged(
        byteIn: Long,
        byteOut: Long,
        diffIn: Long,
        diffOut: Long
    ) {
        // postValue is used because this callback is not guaranteed to run on the main thread.
        uploadBytes.postValue(byteOut)
        downloadBytes.postValue(byteIn)
        // Only downloaded bytes count toward the cap. With the default trafficMax of 2, the limit
        // is 2 × 1024³ = 2 147 483 648 bytes.
        if (byteIn>KvStore.getInt("trafficMax", 2).times(1024 * 1024 * 1024L)){
            if (vpnHelper?.isConnected() == true) {
                scope.launch {
                    vpnHelper?.disconnect()
                }

            }
        }
    }
    init {
        // Runs at construction, before onCreate, so the VPN core has its icon and service class
        // before any connection starts.
        DefaultNotificationFactory.notificationIcon = R.drawable.default_logo
        VpnFactoryRegistry.setServiceClass(NewMainActivity::class.java)
    }
    override fun onCreate() {
        super.onCreate()
        // The advertising ID is fetched on the IO dispatcher; googleAdId stays an empty string
        // until the fetch returns.
        scope.launch(Dispatchers.IO) {
            googleAdId = AdIdHelper.getAdvertisingId(this@App)
        }

        MobileAds.initialize(this) { onMobileAdsInitialized(it) }
        // Created before the interval tasks start, so the VPS refresh loop sees a non-null helper.
        vpnHelper = VpnHelper(this)

        RuntimeSettings.setDebugEnabled(true)
        RuntimeSettings.setLogEnabled(true)
        VpnStatusManager.addStateListener(this)
        AppUtils.registerAppStatusChangedListener(ForegroundTracker())
        VpnStatusManager.addByteCountListener(this)
        scope.launch {

            // The server list and the config are fetched in separate coroutines so they run
            // concurrently.
            val data = RetrofitUtils.retrofit.create(ApiService::class.java).getVps()
            data.request(vpsDeal)
        }
        scope.launch {
            val data = RetrofitUtils.retrofit.create(ApiService::class.java).getConfig()
            data.request(configDeal)

        }
        scope.launch {
            VpnUtil.loadAndInit(this@App)
        }
        AdFactory.refreshConfigs()
        startIntervalTasks()
        initAdjust(this)
        try {
            // The asset list "black" and the stored "blackApp" value (default "1") are joined with
            // a comma and split. The Set drops duplicates. A failure to read either source is
            // printed and skipped.
            VpnCore.setBlackApps(this, (ResourceUtils.readAssets2String("black")+","+ KvStore.getString("blackApp","1")).split(",").toSet())
        }catch (e:Exception){
            e.printStackTrace()
        }

    }
    fun startIntervalTasks() {

        // 每隔 configTime 分钟执行一次
        scope.launch {
            // configTime is read again on every pass, so a changed value applies to the next wait;
            // the default 100 minutes is 6 000 000 ms.
            delay(KvStore.getInt("configTime", 100).times(60 * 1000L)) // 第一次等待 configTime 分钟
            while (true) {
                val startTime=System.currentTimeMillis()
                val data = RetrofitUtils.retrofit.create(ApiService::class.java).getConfig()
                val endTime=System.currentTimeMillis()
                // The second argument is the number of milliseconds spent in the getConfig call.
                data.request(configDeal, endTime-startTime)
                delay(KvStore.getInt("configTime", 100).times(60 * 1000L)) // 等待 configTime 分钟
            }
        }

        // 每30分钟执行一次
        scope.launch {
            delay(1800000L) // 第一次等待30分钟
            while (true) {
                // The server list is refreshed only while the helper exists and no session is
                // connected.
                if (vpnHelper!=null&&vpnHelper?.isConnected()==false){
                    val startTime=System.currentTimeMillis()
                    val data = RetrofitUtils.retrofit.create(ApiService::class.java).getVps()
                    val endTime=System.currentTimeMillis()
                    data.request(vpsDeal, endTime-startTime)
                }
                delay(1800000L) // 等待30分钟

            }
        }

    }
    private fun initAdjust(context: Context) {
        val environment = AdjustConfig.ENVIRONMENT_PRODUCTION
        val config = AdjustConfig(context, "YOUR_ADJUST_APP_TOKEN", environment)
        // The attribution listener is set on config after it is passed to Adjust.initSdk.
        Adjust.initSdk(config)
        registerActivityLifecycleCallbacks(ActivityLogger())
        config.apply {
            setLogLevel(LogLevel.WARN)
            setOnAttributionChangedListener { attribution ->
                handleAttribution(attribution)
            }
        }
    }

    /**
     * When the app returns from the background, opens NewStartActivity unless the current
     * activity's class name contains "Start".
     */
    class ForegroundTracker : Utils.OnAppStatusChangedListener {
        override fun onForeground(activity: Activity?) {
            if (canShowAd) {
                val activityName = activity?.localClassName
                if (activity != null && activityName != null && !activityName.contains("Start")) {
                    val intent = Intent(activity, NewStartActivity::class.java)
                    activity.startActivity(intent)
                }
            }
            // Reset on every foreground event, so the start screen opens again only after another
            // trip to the background.
            canShowAd = false
        }


        override fun onBackground(activity: Activity?) {
            canShowAd = true
        }
    }
}
