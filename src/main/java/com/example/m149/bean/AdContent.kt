/*
 * Describes one ad slot's id, type and sizes, and since every field has a default it can be built
 * empty.
 */
package com.example.m149.bean

data class AdContent(
    var btsize : Int = 0,
    var height : Int = 0,
    var id : String = "",
    var type : String = "",
)
