/*
 * Groups servers in an observable Compose list, with a selection flag, ping and optional fastest
 * server, and reports item type 0.
 */
package com.example.m149.bean

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * scountry copies groupSname unless passed.
 */
data class GroupBean(
    val groupName: String?,
    val groupSname: String?,
    var childs: SnapshotStateList<FreeServer>,
    var ischoose: Boolean = false,
    var ping: Float = 1000f,
    var fastVps: FreeServer? = null,
    var scountry: String? = groupSname,
    val type: Int = 2
) : MultiItemEntity {
    override fun getItemType(): Int {
        return 0
    }
}
