/*
 * Immutable record of an ad unit's address, identifiers, platform, format and value fields.
 */
package com.example.m149.bean

data class AdValueBean(
    val serverAddr: String,
    val adUnitID: String,
    val adUnitCode: String,
    val precision: Int,
    val minMicros: Long,
    val platform: String,
    val format: String,
)
