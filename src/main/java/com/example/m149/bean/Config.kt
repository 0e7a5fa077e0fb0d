/*
 * Immutable pair of integer outtimeout and type values, and both must be supplied.
 */
package com.example.m149.bean

data class Config(
    val outtimeout: Int,
    val type: Int,
)
