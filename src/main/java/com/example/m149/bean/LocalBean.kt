/*
 * Seven mutable string fields all default to empty, so Kotlin also generates a no-argument
 * constructor.
 */
package com.example.m149.bean

import androidx.annotation.Keep

@Keep
data class LocalBean(
    var country_l: String = "",
    var country_s: String = "",
    var ew: String = "",
    var iploc: String = "",
    var ns: String = "",
    var sheng: String = "",
    var shi: String = "",
)
