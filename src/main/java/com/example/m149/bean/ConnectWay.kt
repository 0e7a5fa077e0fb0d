/*
 * Pairs a non-null, read-only list of Config entries with an integer ways.
 */
package com.example.m149.bean

data class ConnectWay(
    val config: List<Config>,
    val ways: Int
)
