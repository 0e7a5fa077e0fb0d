package com.example.m149.bean

import androidx.annotation.Keep

/**
 * No field has a default, so every value must be supplied when constructing it.
 */
@Keep
data class StateBean(
    val country: String,
    val delay: Int,
    val model: Int,
    val portsInf: List<PortsInf>,
    val serverip: String,
    val servername: String
) {
    /**
     * The nested port entry is annotated separately, so it carries Keep too.
     */
    @Keep
    data class PortsInf(
        val code: Int,
        val port: String,
        val time: Int,
        val type: Int
    )
}
