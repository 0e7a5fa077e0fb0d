/*
 * Binds one FreeServer row in a group's nested list, putting its servername into the title and
 * using its ischeck flag as the selected state of the check image.
 */
package com.example.m149.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.m149.bean.FreeServer
import com.rentenix.liteproxy.R

class VpsChildAdapter :
    BaseQuickAdapter<FreeServer, BaseViewHolder>(R.layout.item_vps_child) {
    override fun convert(holder: BaseViewHolder, item: FreeServer) {
        holder.getView<ImageView>(R.id.imageView10).isSelected=item.ischeck
        holder.setText(com.goodl.aes.R.id.title,item.servername)
    }
}
