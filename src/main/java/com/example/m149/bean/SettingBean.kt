/*
 * Pairs a required integer icon with a required title string, both immutable.
 */
package com.example.m149.bean

import androidx.annotation.Keep

@Keep
data class SettingBean(val icon: Int, val title: String)
