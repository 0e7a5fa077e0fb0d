/*
 * Holds AdContent slots, an isopen switch and loc, and the defaults give an empty, closed
 * configuration.
 */
package com.example.m149.bean

data class Adconfigss(
    var adContent: List<AdContent> = emptyList(),
    var isopen: Boolean = false,
    var loc: String = ""
)
