/*
 * Every field has a default (zeroes, empty strings, an empty list and a new LimitConf), so
 * construction needs no arguments.
 */
package com.example.m149.bean

import kotlin.collections.emptyList
import androidx.annotation.Keep

@Keep
data class VpsBean(
    var certurl: String = "",
    var certver: Int = 0,
    var freeServer: List<FreeServer> = emptyList(),
    var limitConf: LimitConf = LimitConf()
)
