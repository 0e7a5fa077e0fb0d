/*
 * Every mutable field has a default (zero versions, empty strings, false upforce), which gives a
 * no-argument constructor.
 */
package com.example.m149.bean

import androidx.annotation.Keep

@Keep
data class Updialog(
    var endver: Int = 0,
    var newpkg: String = "",
    var startver: Int = 0,
    var upcontent: String = "",
    var upforce: Boolean = false,
    var uptitle: String = ""
)
