/*
 * Shows server groups as expandable rows, each holding its own nested VpsChildAdapter list of
 * FreeServer entries. A group's ischoose flag sets the arrow icon and whether the nested list is
 * shown, and its ping sets the delay text color. Tapping a server clears every check mark in all
 * groups and marks that server. It then redraws both lists, publishes the server through
 * VpnUtil.serverLiveData, posts a ConnectEvent and closes the host Activity.
 */
package com.example.m149.adapter

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.m149.bean.GroupBean
import com.example.m149.util.VpnUtil
import com.rentenix.liteproxy.R
import org.greenrobot.eventbus.EventBus
import unnamed.ConnectEvent

class VpsAdapter :
    BaseQuickAdapter<GroupBean, BaseViewHolder>(R.layout.item_vps) {
    override fun convert(holder: BaseViewHolder, item: GroupBean) {
        val recycleView = holder.getView<RecyclerView>(R.id.recycle)
        // A new child adapter is built on every bind, so the click listener below always works on
        // this group's server list.
        val childAdapter = VpsChildAdapter()
        childAdapter.setNewInstance(item.childs)
        Log.d("dwd",item.childs.size.toString())
        recycleView.adapter = childAdapter
        if (item.ischoose) {
            holder.setImageResource(R.id.imageView13, R.drawable.icon_up)
            recycleView.visibility = View.VISIBLE
        } else {
            holder.setImageResource(R.id.imageView13, R.drawable.icon_expand)
            recycleView.visibility = View.GONE
        }
        holder.setText(com.goodl.aes.R.id.title, item.groupName)
        holder.setText(R.id.sign,"Time delay："+item.ping.toString()+"ms")
        // There are three bands: 250 ms or less, above 250 up to 600 ms, and above 600 ms, so a
        // ping of 300 gets the middle color.
        if (item.ping<=250){
            holder.setTextColor(R.id.sign, Color.parseColor("#2AFFDD"))
        }else if (item.ping>250&&item.ping<=600){
            holder.setTextColor(R.id.sign, Color.parseColor("#FFD92A"))
        }else{
            holder.setTextColor(R.id.sign, Color.parseColor("#FF5353"))
        }
        // The flag is read from assets by country code, so a scountry of "US" opens
        // country/US.webp, and use closes the stream after decoding.
        context.assets.open("country/${item.scountry}.webp").use {
            holder.setImageBitmap(
                R.id.flag,
                BitmapFactory.decodeStream(it)
            )
        }
        val horizontalIv=holder.getView<ImageView>(R.id.imageView10)
        horizontalIv.isSelected=item.childs.any { it.ischeck }
        childAdapter.setOnItemClickListener { adapter, view, position ->
            for (i in data) {
                for (j in i.childs) {
                    j.ischeck = false
                }
            }
            val head = childAdapter.data[position]
            head.ischeck =true
            notifyDataSetChanged()
            adapter.notifyDataSetChanged()


            // Set at once: the ConnectEvent below connects to the server this LiveData holds.
            VpnUtil.serverLiveData.value = head
            EventBus.getDefault().post(ConnectEvent())
            (context as Activity).finish()


        }
    }
}
