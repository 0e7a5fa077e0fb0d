/*
 * Holds configuration values whose properties are all nullable and mutable, so any may be absent
 * or reassigned.
 */
package com.example.m149.bean

/**
 * Generated equals, hashCode and copy cover all sixteen constructor properties.
 */
data class ConfigBean(
    var adconfigsss: List<Adconfigss>?,
    var configTime: Int?,
    var connectWays: List<ConnectWay>?,
    var launchTime: Int?,
    var timeMax: Int?,
    var trafficMax: Int?,
    var updialog: Updialog?,
    var vpnCountry: String?,
    var showStart: Boolean?,
    var showNavClick: Int?,
    var navFirst: Boolean?,
    var vpsListAd: Boolean?,
    var reportBackAd: Boolean?,
    var blackApp: String?,
    var boostExtraInt: Boolean?,
    var wifiExtraInt: Boolean?,
)
