/*
 * Persists fields of a remote ConfigBean into KvStore and keeps an in-memory list of connection
 * rules parsed from the stored "rule" string. saveConfig writes the non-null fields, then
 * refreshes AdFactory, reparses connectWays and hands a combined app blacklist to VpnCore. Until a
 * rule has been stored, connectWays holds a built-in default of three entries.
 */
package com.example.attrs

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ResourceUtils
import com.example.ad.AdFactory
import com.example.m149.bean.ConfigBean
import com.example.m149.bean.ConnectWay
import com.rentenix.vpncore.VpnCore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import extra.ExtraIntConfig
import storage.KvStore

object ConfigManager {

    /**
     * Parsed once, when the object is first accessed; only saveConfig replaces it afterwards, by
     * parsing storage again.
     */
    var connectWays: MutableList<ConnectWay> = loadDefaultRules()
        private set

    private fun loadDefaultRules(): MutableList<ConnectWay> {
        // Parses the stored "rule" JSON, falling back to the built-in three-entry default when
        // nothing is stored under that key.
        return Gson().fromJson<MutableList<ConnectWay>>(
            KvStore.getString(
                "rule",
                "[{\"ways\":1,\"config\":[{\"outtimeout\":15,\"type\":2}]},{\"ways\":1,\"config\":[{\"outtimeout\":15,\"type\":1}]},{\"ways\":2,\"config\":[{\"outtimeout\":15,\"type\":1}]}]"
            ),
            object : TypeToken<List<ConnectWay?>?>() {
            }.getType()
        )
    }

    /**
     * Each field is written only when it is non-null, so a partial config leaves earlier stored
     * values in place.
     */
    fun saveConfig(bean: ConfigBean) {
        if (bean.launchTime != null) {
            KvStore.putInt("launchTime", bean.launchTime!!)
        }
        if (bean.configTime != null) {
            KvStore.putInt("configTime", bean.configTime!!)
        }
        if (bean.timeMax != null) {
            KvStore.putInt("timeMax", bean.timeMax!!)
        }
        if (bean.trafficMax != null) {
            KvStore.putInt("trafficMax", bean.trafficMax!!)
        }
        if (bean.vpnCountry != null) {
            KvStore.putString("vpnCountry", bean.vpnCountry)
        }
        if (bean.connectWays != null) {
            KvStore.putString("rule", Gson().toJson(bean.connectWays))
        }
        if (bean.adconfigsss != null) {
            KvStore.putString("adConfig", Gson().toJson(bean.adconfigsss))
        }
        if (bean.updialog != null) {
            KvStore.putString("upDialog", Gson().toJson(bean.updialog!!))
        }
        if (bean.showStart != null) {
            KvStore.putBoolean("showStart", bean.showStart!!)
        }
        if (bean.showNavClick != null) {
            KvStore.putInt("showNavClick", bean.showNavClick!!)
        }


        if (bean.vpsListAd != null) {
            KvStore.putBoolean("vpsListAd", bean.vpsListAd!!)
        }
        if (bean.reportBackAd != null) {
            KvStore.putBoolean("reportBackAd", bean.reportBackAd!!)
        }
        if (bean.navFirst != null) {
            KvStore.putBoolean("navFirst", bean.navFirst!!)
        }

        if (bean.blackApp != null) {
            KvStore.putString("blackApp", bean.blackApp)
        }

        if (bean.boostExtraInt != null) {
            ExtraIntConfig.updateBoost(bean.boostExtraInt!!)
        }
        if (bean.wifiExtraInt != null) {
            ExtraIntConfig.updateWifi(bean.wifiExtraInt!!)
        }




        AdFactory.refreshConfigs()
        // Parsing again after the writes picks up any new "rule" stored above.
        connectWays = loadDefaultRules()


        try {
            // Joins the "black" asset with the stored blackApp value (default "1") and splits on
            // commas into a set, so duplicates collapse: asset "a,b" and stored "b,c" give
            // {a,b,c}. Any failure here is printed and not rethrown.
            val set = (ResourceUtils.readAssets2String("black") + "," + KvStore.getString("blackApp", "1")).split(",").toSet()
            LogUtils.i(set)
            VpnCore.setBlackApps(app2, set)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
