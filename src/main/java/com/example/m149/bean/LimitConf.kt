/*
 * Holds CPU, load and VPS integer limits, each defaulting to zero.
 */
package com.example.m149.bean

import androidx.annotation.Keep

@Keep
data class LimitConf(
    var cpuLimit: Int = 0,
    var loadLimit: Int = 0,
    var vpsLimit: Int = 0
)
