/*
 * Shared helpers: an Application accessor, an IO coroutine scope, handlers for config and
 * server-list responses, asset bitmap loading and two uploads. configDeal hands a successful
 * config to ConfigManager.saveConfig. vpsDeal writes the free server list to an encrypted file,
 * then reinitialises VpnUtil on scope. upAdValue and upState each build the common request body,
 * attach a JSON payload and send it through ApiService.
 */
package com.example.attrs

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import com.blankj.utilcode.util.Utils.getApp
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.example.m149.bean.AdValueBean
import com.example.m149.bean.ConfigBean
import com.example.m149.bean.StateBean
import com.example.m149.bean.VpsBean
import com.example.m149.net.ApiService
import com.example.m149.net.ResultData
import com.example.m149.net.RetrofitUtils
import com.example.m149.net.getCommonBody
import com.example.m149.net.request
import com.example.m149.util.VpnUtil
import com.example.m149.util.FileCryptoUtil
import com.rentenix.vpncore.VpnStatusManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import types.VpnType
import java.io.IOException

val app2: Application get() = getApp()

/**
 * SupervisorJob keeps one failed launch from cancelling the others; uncaught errors are only
 * logged.
 */
val scope =
    CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
                CoroutineExceptionHandler { _, throwable ->
                    LogUtils.e(throwable.message)
                })

/**
 * The time argument is ignored; nothing happens on failure or when the response has no data.
 */
val configDeal: (data: ResultData<ConfigBean>, time: Long, success: Boolean) -> Unit =
    { bean, time, success ->
        if (success) {
            bean.data?.let { ConfigManager.saveConfig(it) }
        }
    }


// Maps a ping value to an ARGB colour.
private val pingColor: (ping: Float) -> Long = { ping: Float ->
    if (ping < 250f) {
        4281008093L
    } else if (ping in 250f..650f) {
        // The range is inclusive, so a ping of exactly 250 or 650 lands here, while 650.5 falls to
        // the last branch.
        4294957354L
    } else {
        4294923091L
    }
}

val vpsDeal: (bean: ResultData<VpsBean>, long: Long, success: Boolean) -> Unit =
    { vpsbean, long, success ->
        if (success) {
            // The file is written before loadAndInit is launched, so the background reload reads
            // the new list.
            FileCryptoUtil.writeEncrypted(app2, "vps", GsonUtils.toJson(vpsbean.data?.freeServer))
            scope.launch {
                VpnUtil.loadAndInit(app2)
            }
        }
    }


/**
 * Returns null when fileName is null, the asset cannot be opened or decoding fails; use closes the
 * stream either way.
 */
fun loadBitmapFromAssets(mContext: Context, fileName: String?): Bitmap? {
    var bitmap: Bitmap? = null
    if (fileName != null) {
        try {
            mContext.assets.open(fileName)?.use { inputStream ->
                bitmap = BitmapFactory.decodeStream(inputStream)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return bitmap
}

suspend fun upAdValue(list: List<AdValueBean>) {
    try {
        val retrofit = RetrofitUtils.retrofit.create(ApiService::class.java)
        val map = getCommonBody()
        val parser = JsonParser()
        // Gson serialises the list, which is parsed back into a JSON array so it nests under
        // valuesList; any exception is printed and swallowed.
        map.add("valuesList", parser.parse(Gson().toJson(list)).asJsonArray)
        val call = retrofit.upAdValue(map)
        call.request()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

suspend fun upState() {
    val map = getCommonBody()
    val infos = VpnStatusManager.getConnectionInfos()
    val localInfos = ArrayList<StateBean.PortsInf>()
    for (info in infos) {
        val bundle = Bundle()
        LogUtils.i(info.getType())
        bundle.putString("status", if (info.isSuccess()) "success" else "fail")
        bundle.putString("time", info.getTime().toString())
        // Result code is 0 on success and 1 on failure; protocol code is 3 for UDP with type
        // ikev2, 1 for other UDP, 2 otherwise.
        localInfos.add(
            StateBean.PortsInf(
                if (info.isSuccess()) 0 else 1,
                info.getPort(), info.getTime().toInt(),
                if (info.isUseUdp()) (if (info.getType() == VpnType("ikev2")) 3 else 1) else 2
            )
        )
    }
    // Nothing is sent when there are no connection records.
    if (localInfos.isEmpty()) return
    // Missing server fields fall back to empty strings, ping 1000 and model 0.
    val stateBean = StateBean(
        VpnUtil.serverLiveData.value?.country_short ?: "",
        VpnUtil.serverLiveData.value?.ping?.toInt() ?: 1000,
        App.model.value ?: 0,
        localInfos,
        VpnUtil.serverLiveData.value?.serverip ?: "",
        VpnUtil.serverLiveData.value?.servername ?: ""
    )
    val parser = JsonParser()
    map.add("nowServer", parser.parse(Gson().toJson(stateBean)).asJsonObject)
    val call = RetrofitUtils.retrofit.create(ApiService::class.java).upState(map)
    call.request()
}
