/*
 * Loads one ad for a named placement and later shows it, keeping AdFactory's task lists in step.
 * Construction starts a job that tries each configured ad in order through the adapter for its
 * type. When the VPN is connected and a Google services package is missing, the load is flagged as
 * a VPN load and the current server IP is captured. showAd should only follow a completed job,
 * because await reads the finished result directly.
 */
package com.example.ad

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import com.example.attrs.App
import com.example.m149.util.VpnUtil
import com.rentenix.vpncore.VpnCore
import com.rentenix.vpncore.base.VPN
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class AdTask(val place: String, context: Context) {
    /**
     * Set when any load takes the VPN branch, and passed to the adapter at show time.
     */
    private var vpnRequested = false
    /**
     * Copied from each config tried, so it ends as the height of the config that returned or of
     * the last one.
     */
    var height: Int? = 0
        private set
    private var serverIp: String = ""
    private var adId: String = ""
    /**
     * Loading starts on the main thread once the task is constructed, dispatched so that the
     * caller lists the task before a removal below runs; the result is the first non-null ad
     * object from the configured list, or null.
     */
    private val job = GlobalScope.async(Dispatchers.Main) {
        // Only the finish and report placements wait for a VPN connection; this class only adds
        // such tasks to pendingTasks and never removes them.
        if (place == "finish" || place == "report") {
            if (App.vpnHelper?.state != VPN.VPNState.CONNECTED) {
                // 未连接 → 记录尝试，挂起任务
                AdFactory.pendingTasks.add(this@AdTask)
                return@async null
            }
        }
        // A missing placement returns null without removing the task from AdFactory.tasks, unlike
        // the paths below.
        val obj = AdFactory.getOpenAdConfigs()?.find { it.loc == place } ?: return@async null
        val adConfigs = obj.adContent ?: run {
            AdFactory.tasks.remove(this@AdTask)
            return@async null
        }
        for (adConfig in adConfigs) {
            // An unknown or null type gives a null result and moves on to the next config.
            val adapter = adConfig.type?.let { AdFactory.getAdapter(it) }
            val result = if (adapter != null) {
                if (shouldUseVpn(context)) {
                    serverIp = VpnUtil.serverLiveData.value?.serverip ?: ""
                    Log.d("AdFactory", "价值ip:$serverIp")
                    Log.d(
                        "AdFactory",
                        "AdTaskRun $place id ${adConfig.id} type ${adConfig.type} vpn 请求"
                    )
                    vpnRequested = true
                    // Both branches load the same way and differ only in logging and the VPN flag;
                    // the callback drops this task and rebuilds the task list.
                    adapter.loadAd(adConfig.id, context, place) {
                        AdFactory.tasks.remove(this@AdTask)
                        AdFactory.rebuildTasks(context)
                    }
                } else {
                    Log.d("AdFactory", "AdTaskRun $place id ${adConfig.id} type ${adConfig.type} ")
                    adapter.loadAd(adConfig.id, context, place) {
                        AdFactory.tasks.remove(this@AdTask)
                        AdFactory.rebuildTasks(context)
                    }
                }
            } else {
                null
            }
            // These are set even when result is null, so after a full miss they describe the last
            // config.
            adId = adConfig.id
            type = adConfig.type
            height = adConfig.height
            if (result != null) return@async result
        }
        AdFactory.tasks.remove(this@AdTask)
        return@async null
    }

    /**
     * Dispatchers.Main runs the job body later, so this null is set before the job writes to it.
     */
    var type: String? = null
        private set

    //不挂起
    fun isAdReady(): Boolean {

        // isCompleted is checked first because getCompleted throws while the job is still running.
        return job.isCompleted && await() != null
    }

    fun shouldUseVpn(context: Context): Boolean {
        // True only when the VPN is connected and at least one of the two Google packages is
        // absent.
        return (!VpnCore.getInstalledPackages(context)
            .contains("com.google.android.gms") ||
                !VpnCore.getInstalledPackages(context)
                    .contains("com.google.android.gsf")) &&
                (App.vpnHelper?.state == VPN.VPNState.CONNECTED)

    }

    //直接获取已完成的结果
    fun await(): Any? {
        return job.getCompleted()
    }

    suspend fun showAd(
        activity: Activity?,
        viewGroup: ViewGroup? = null,
        afterEachShow: () -> Unit,
        count: Int = -1,
        isVpnShow: Boolean = false
    ): Boolean {
        // Native ads need a container; this check uses the type of the last config tried and runs
        // before the readiness check.
        if (type == "nav" && viewGroup == null) {
            Log.e("AdFactory", "展示失败别问为什么，问就是没有传ViewGroup")
            return false
        }
        // An unready task leaves afterEachShow to the caller, which may still show another task's ad.
        if (!isAdReady()) {
            Log.e("AdFactory", "展示失败别问为什么，问就是没有拉到")
            return false
        }
        // A completed null result counts as shown: afterEachShow runs and true is returned.
        val obj = await() ?: run {
            afterEachShow()
            return true
        }
        try {
            val adSource = AdFactory.getAdapter(type!!) ?: run {
                afterEachShow()
                return true
            }
            // The task leaves AdFactory.tasks before the adapter shows the ad.
            AdFactory.tasks.remove(this)
            adSource.showAd(
                obj,
                activity,
                viewGroup,
                isVpnShow,
                vpnRequested,
                serverIp,
                adId
            ) {
                afterEachShow()

                Log.d("aaa", "1")
            }
        } catch (e: Exception) {
            // A null type (from type!!) or an adapter exception still runs afterEachShow and
            // reports true.
            afterEachShow()
            return true
        }

        return true
    }
}
