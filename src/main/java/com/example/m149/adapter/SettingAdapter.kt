/*
 * Binds each SettingBean to an item_setting row in a list, putting its title into the title view
 * and its icon resource into the left image.
 */
package com.example.m149.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.m149.bean.SettingBean
import com.rentenix.liteproxy.R

class SettingAdapter() :
    BaseQuickAdapter<SettingBean, BaseViewHolder>(R.layout.item_setting) {
    override fun convert(holder: BaseViewHolder, item: SettingBean) {
        holder.setText(com.goodl.aes.R.id.title, item.title)
        holder.setImageResource(com.goodl.aes.R.id.left,item.icon)

    }
}
