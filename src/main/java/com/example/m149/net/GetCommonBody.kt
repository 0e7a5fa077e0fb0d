/*
 * Builds the JSON object of device and app fields that every ApiService call sends by default. The
 * top-level values are computed once, when this file's properties are first read, so locale,
 * operator, SIM country, version code and install time stay fixed for the process. getCommonBody
 * also reads the advertising id, VPN state and current time on each call. Failed lookups fall back
 * to 0, an empty string or 1 instead of throwing.
 */
package com.example.m149.net

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.pm.PackageInfoCompat
import com.blankj.utilcode.util.Utils
import com.example.attrs.App
import com.google.gson.JsonObject

val app: Application = Utils.getApp()

val androidid: String = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)

/**
 * First install time in epoch milliseconds, or 0L when the package lookup throws.
 */
val firstInstalltime = try {
    app.packageManager.getPackageInfo(
        app.packageName,
        0
    ).firstInstallTime
} catch (e: Exception) {
    0L
}

// 系统的国家和当前的语言
val country: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    // Country comes from the system resources, so it follows the device locale even if the app
    // applies its own.
    Resources.getSystem().configuration.locales[0].country
} else {
    @Suppress("DEPRECATION")
    Resources.getSystem().configuration.locale.country
}


/**
 * Language comes from the app's resources, so an in-app locale override shows here but not in
 * country.
 */
val lang: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    app.resources.configuration.locales[0].language
} else {
    @Suppress("DEPRECATION")
    app.resources.configuration.locale.language
}

/**
 * 获取运营商代码
 */
val operatorCode: String = try {
    val telManager = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // The network operator is used first, and the SIM operator only when that is empty. Any
    // Throwable gives an empty string.
    var plmn = telManager.networkOperator
    if (plmn.isEmpty()) plmn = telManager.simOperator
    plmn
} catch (e: Throwable) {
    e.printStackTrace()
    ""
}

val iso: String = try {
    val telManager = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    telManager.simCountryIso
} catch (e: Exception) {
    e.printStackTrace()
    ""
}
val version = try {
    val packageInfo = app.packageManager.getPackageInfo(app.packageName, 0)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // The long version code is cut to Int, which keeps only its low 32 bits.
        PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
    } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode
    }
} catch (e: PackageManager.NameNotFoundException) {
    e.printStackTrace()
    1
}


/**
 * 获取公用的body
 */
fun getCommonBody() = JsonObject().apply {
    addProperty("adId", App.googleAdId)
    addProperty("devicebs", androidid)
    // This is false whenever App.vpnHelper is null.
    addProperty("isconnect", App.vpnHelper?.isConnected() ?: false)
    addProperty("country", country)
    addProperty("lang", lang)
    addProperty("packageName", "com.rentenix.liteproxy")
    addProperty("ggldydw", operatorCode)
    addProperty("sdkcode", Build.VERSION.SDK_INT)
    addProperty("simcountry", iso)
    addProperty("buildcode", version)
    addProperty("rqt", System.currentTimeMillis())
    addProperty("firstOpen", firstInstalltime)
}
