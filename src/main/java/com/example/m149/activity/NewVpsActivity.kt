/*
 * Shows the server groups held in App.groupList, lets the user mark one group, confirm the
 * currently selected server, or reload the list from the backend. The adapter and the groups field
 * share the App.groupList data. A refresh clears and refills App.groupList in place, then redraws
 * the adapter. App.statusLiveData works as a lock: it is false while a refresh runs and is set
 * back to true on every exit path. VpnUtil.serverLiveData drives the header row. A foreground loop
 * started in onStart waits for a native ad and places it in the banner.
 */
package com.example.m149.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.BarUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.example.attrs.App
import com.example.ad.AdFactory
import com.example.m149.adapter.VpsAdapter
import com.example.m149.base.BaseActivity
import com.example.m149.bean.FreeServer
import com.example.m149.bean.GroupBean
import com.example.m149.databinding.ActivityVpsBinding
import com.example.attrs.app2
import com.example.m149.net.ApiService
import com.example.m149.net.RetrofitUtils
import com.example.m149.net.request
import com.example.m149.util.DialogUtil
import com.example.m149.util.FileCryptoUtil
import com.example.m149.util.VpnUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import storage.KvStore
import unnamed.ConnectEvent

class NewVpsActivity : BaseActivity<ActivityVpsBinding>() {

    /**
     * Holds the list object that App.groupList returned when the activity was built, so a refresh
     * must change that list's contents rather than replace it.
     */
    private val groups: List<GroupBean> = App.groupList
    val adapter by lazy { VpsAdapter() }
    private val binding get() = mBinding
    private val isActivityFront: Boolean get() = this.isFront()

    override fun initData() {}

    @SuppressLint("NotifyDataSetChanged")
    override fun initView(savedInstanceState: Bundle?) {
        BarUtils.transparentStatusBar(this)
        adapter.setNewInstance(groups) // 初始化时更新数据
        binding.loading.hide()
        binding.recycle.setAdapter(adapter)

        // 观察服务器数据变化
        VpnUtil.serverLiveData.observe(this) { updateServerView(it) }

        // 绑定事件监听器
        bindListeners()

        // 返回按钮监听器
        binding.imageView6.setOnClickListener { onBackClick(it) }
    }

    private fun bindListeners() {
        binding.constraintLayout6.setOnClickListener { onConfirmClick(it) }
        adapter.setOnItemClickListener { adapter, view, position -> onGroupClick(adapter, view, position) }
        binding.refresh.setOnClickListener { onRefreshButtonClick(it) }
    }

    private fun onConfirmClick(view: View) {
        confirmSelection()
    }

    /**
     * Keeps single selection: every row is cleared first, then only the tapped one is marked.
     * Tapping position 2 of 4 leaves index 2 as the only row with ischoose true, and the whole
     * list is redrawn.
     */
    private fun onGroupClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        adapter.data.forEach { (it as GroupBean).ischoose = false } // 重置单选状态
        val selectedGroup = adapter.data[position] as GroupBean
        selectedGroup.ischoose = true
        adapter.notifyDataSetChanged()
    }

    private fun onRefreshButtonClick(view: View) {
        val vpnHelper = App.vpnHelper

        // Comparing with true makes a null helper count as not connected, so the list refreshes
        // straight away without a dialog.
        if (vpnHelper?.isConnected() == true) {
            // VPN 已连接，显示确认对话框
            DialogUtil.createDoubleDialog(this, "Refreshing the list will disconnect\n the VPN.", "Refresh", "", "Cancel",
                    { dialog ->
                        dialog.dismiss()
                        lifecycleScope.launch {
                            App.vpnHelper?.disconnect()
                            // Gives the disconnect two seconds before the reload starts. The
                            // coroutine is tied to lifecycleScope, so it is cancelled if the
                            // activity is destroyed during the wait.
                            delay(2000) // 等待 VPN 断开
                            refreshServers(this@NewVpsActivity) // 重新刷新
                        }
                    },
                    { dialog ->
                        dialog.dismiss() // 取消
                    }).show()
        } else {
            // VPN 未连接，直接刷新
            refreshServers(this) // 直接刷新
        }
    }

    /**
     * Exactly one server ends up checked: every child is cleared first, then only the child whose
     * group name and server name match VpnUtil.getSelectedServer() is set. If no match is found, nothing
     * stays checked.
     */
    private fun confirmSelection() {
        // 重置所有服务器的选中状态
        groups.flatMap { it.childs }.forEach { it.ischeck = false }

        val current = VpnUtil.getSelectedServer()
        val selectedGroup = adapter.data
            .firstOrNull { it.groupName == VpnUtil.getSelectedServer()?.groupname }
        selectedGroup?.childs?.firstOrNull { it.servername == current?.servername }?.ischeck = true

        adapter.notifyDataSetChanged()
        // The posted value also reaches the observer registered in initView. ConnectEvent is sent
        // before finish closes the screen.
        VpnUtil.serverLiveData.postValue(VpnUtil.getSelectedServer())
        org.greenrobot.eventbus.EventBus.getDefault().post(ConnectEvent()) // 事件传递
        finish() // 关闭当前界面
    }


    private fun updateServerView(server: FreeServer?) {
        try {
            // The flag path is built from country_short. When server is null the path contains
            // "null" and open throws. The catch below then skips the title and check updates too,
            // so the old header stays.
            assets.open("country/${server?.country_short}.webp").use { ims ->
                binding.flag.setImageBitmap(BitmapFactory.decodeStream(ims))
            }
            binding.title.text = server?.servername
            // The check mark compares server names only.
            binding.check.isSelected = (server?.servername == VpnUtil.getSelectedServer()?.servername)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onBackClick(view: View) {
        onBackPressed() // 返回操作
    }

    private fun refreshServers(activity: Activity) {
        // 检查当前是否允许刷新
        if(App.statusLiveData.value!!){
            binding.loading.show()
            App.statusLiveData.value = false
            lifecycleScope.launch {
                try {
                    val api = RetrofitUtils.retrofit.create(ApiService::class.java)
                    // The callback's third argument tells success apart from a failed response.
                    // Only success rebuilds the list.
                    api.getVps().request({ vpsBean, _, success ->
                        if (success) {
                            // 启动一个协程来处理所有耗时操作
                            launch(Dispatchers.Main) {
                                try {
                                    // 写入文件
                                    FileCryptoUtil.writeEncrypted(
                                        app2,
                                        "vps",
                                        GsonUtils.toJson(vpsBean.data?.freeServer)
                                    )

                                    // 读取文件
                                    val readValue = FileCryptoUtil.readEncrypted(activity, "vps")

                                    // 读取后配置成分组结构
                                    val groups: List<GroupBean> = VpnUtil.buildGroups(
                                        GsonUtils.fromJson(
                                            readValue, GsonUtils.getListType(FreeServer::class.java))
                                    )
                                    // 清空并添加新的分组数据
                                    App.groupList.clear()
                                    App.groupList.addAll(groups)
                                    // 保存分组数据
                                    VpnUtil.pingVps(App.groupList)

                                    // Holds the loading indicator for four seconds after pingVps
                                    // returns, before hiding it and redrawing the list.
                                    delay(4000)

                                    binding.loading.hide()
                                    adapter.notifyDataSetChanged()

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                } finally {
                                    // 释放状态锁
                                    App.statusLiveData.value = true
                                }
                            }
                        } else {
                            // A failed response releases the lock through postValue, without
                            // touching the loading indicator.
                            App.statusLiveData.postValue(true)
                        }
                    })
                } catch (e: Exception) {
                    // 处理任何其他错误
                    e.printStackTrace()
                    // The request itself failed (no answer from the backend): a later tap may try again.
                    App.statusLiveData.value = true
                }
            }
        }else{
            ToastUtils.showShort("Please Wait later")
        }

    }


    override fun onBackPressed() {
        super.onBackPressed()
        // The interstitial is shown after leaving unless "vpsListAd" is stored as false; an unset
        // key counts as true.
        val needAd : Boolean = KvStore.getBoolean("vpsListAd",true)
        if (needAd){
            lifecycleScope.launch {
                AdFactory.showAd("int", "finish",this@NewVpsActivity) {

                }
            }
        }

    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so each return to the screen starts a fresh loop. It waits until
        // the window reports focus, then pauses 500 ms.
        lifecycleScope.launch(Dispatchers.Main) {
            AdFactory.rebuildTasks(this@NewVpsActivity)
            hasFocusState.first { it == true }
            delay(500)
            // 前台检测循环
            while (true) {
                // Leaves without showing anything once the activity is no longer in front.
                if (!isActivityFront) {
                    Log.d("debugLog","停止")
                    return@launch // 彻底退出协程
                }
                Log.d("debugLog","检测中")
                // Polls every 1500 ms until some task of type "nav" reports ready. Front state is
                // checked again before breaking out to show the ad in the banner.
                if (AdFactory.tasks.any { it.type == "nav" && it.isAdReady() }){
                    if (isActivityFront){
                        break
                    }
                }

                delay(1500)
            }
            AdFactory.showAd("nav","report",this@NewVpsActivity, binding.banner)
            Log.d("debugLog","展示")
        }
    }

}
