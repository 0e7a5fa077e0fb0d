/*
 * Holds one server's location, address, ports and credentials, plus mutable ping and selection
 * flags, and reports list item type 1.
 */
package com.example.m149.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class FreeServer(
    var city: String = "", //城市
    var country_short: String = "",
    var countryname: String = "", //国家
    var groupname: String = "",
    var icon: String = "",
    var ikevport: String = "", //ikev2 端口
    var overload: Int = 0,
    var serverip: String = "", //ip
    var servername: String = "", //名称
    var tcpport: String = "", //tcp端口
    var encryptPort: String = "",
    var passWord: String = "",
    var userName: String = "", //用户名
    var weight: Int = 0,
    var ping: Float = 1000f,
    var ischeck: Boolean = false
) : MultiItemEntity {
    /**
     * Type 1 differs from GroupBean's 0, so a multi-type adapter can tell server rows from group
     * rows.
     */
    override fun getItemType(): Int {
        return 1
    }
}
