/*
 * Shows details of the current Wi-Fi connection: IP address, SSID, the MAC of the interface
 * holding that IP, and the frequency. These values are read once in initView and never refreshed.
 * A native ad is loaded into adContainer. Tapping the animation opens the speed test and closes
 * this screen. Back can also trigger an ad when the stored flag reportBackAd is true.
 */
package com.example.m149.activity

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.BarUtils
import com.example.ad.AdFactory
import com.example.m149.base.BaseActivity
import com.example.m149.databinding.ActivitySecurityReportBinding
import com.rentenix.liteproxy.R
import java.net.NetworkInterface
import kotlinx.coroutines.launch
import storage.KvStore

class SecurityReportActivity : BaseActivity<ActivitySecurityReportBinding>() {

    override fun initData() {}

    override fun initView(savedInstanceState: Bundle?) {
        BarUtils.transparentStatusBar(this)
        mBinding.imageView3.setOnClickListener { onBackPressed() }
        val ip = NetworkUtils.getIpAddressByWifi().toString()
        val name = getWifiSsid()
        val mac = getMacAddress(NetworkUtils.getIpAddressByWifi())
        val freq = getWifiFrequency()
        mBinding.wifiIp.text = ip
        mBinding.wifiName.text = name
        mBinding.mac.text = mac
        mBinding.sign.text = freq.toString()
        lifecycleScope.launch {
            AdFactory.showAd(
                "nav",
                "report",
                this@SecurityReportActivity,
                findViewById<ViewGroup>(R.id.adContainer)
            )
        }
        mBinding.lottieAnimationView.setOnClickListener {
            startActivity(Intent(this, TestSpeedActivity::class.java))
            finish()
        }
    }

    /**
     * Returns the first interface whose address list text contains ip and that has a hardware
     * address. Matching is by substring, so several interfaces could match. If none matches or an
     * exception occurs, it returns the literal text "null", which is then shown as is.
     */
    fun getMacAddress(ip: String): String {
        try {
            val allNetInterfaces = NetworkInterface.getNetworkInterfaces()
            var netInterface: NetworkInterface
            while (allNetInterfaces.hasMoreElements()) {
                netInterface = allNetInterfaces.nextElement()
                if (netInterface.interfaceAddresses.toString().contains(ip)) {
                    if (netInterface.hardwareAddress == null) {
                        continue
                    }
                    val macBytes = netInterface.hardwareAddress
                    return formatMacAddress(macBytes)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return "null"
    }

    /**
     * Each byte becomes two uppercase hex digits, and negative bytes print unsigned. For example,
     * bytes 0x0A, 0x1B and -1 give "0A:1B:FF". An empty array gives an empty string.
     */
    fun formatMacAddress(hardwareAddress: ByteArray): String { //处理mac地址的格式
        val sb = StringBuilder()
        for (i in hardwareAddress.indices) {
            sb.append(String.format("%02X", hardwareAddress[i]))
            if (i != hardwareAddress.size - 1) {
                sb.append(":")
            }
        }
        return sb.toString()
    }

    // 获取wifi用的是哪的信号
    fun getWifiFrequency(): Int {
        val wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        return if (wifiInfo != null) {
            // The value is in MHz, for example 2412 on 2.4 GHz or 5180 on 5 GHz. The caller shows
            // this raw number.
            wifiInfo.frequency
        } else {
            0 // 未知信号
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The flag defaults to false when never stored, so the ad is requested only when enabled.
        // It is launched after the default back handling has run.
        if (KvStore.getBoolean("reportBackAd", false)) {
            lifecycleScope.launch {
                AdFactory.showAd(
                    "int",
                    "finish",
                    this@SecurityReportActivity
                ) {}
            }
        }
    }

    fun getWifiSsid(): String {
        val wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        if (wifiInfo != null) {
            val ssid = wifiInfo.ssid
            // 只返回带引号的 SSID，去掉两端引号
            if (ssid.length > 2 && ssid.get(0) == '"' && ssid.get(ssid.length - 1) == '"') {
                return ssid.substring(1, ssid.length - 1)
            }
        }
        return ""
    }

}
