/*
 * Runs the main screen of the VPN app. It shows the VPN connection state through animations, a
 * clock and buttons, lets the user pick a connection mode, opens a settings drawer and shows ads.
 * Button clicks, LiveData observers, activity results and EventBus events all lead to
 * viewModel.connect. When a connection is already up, connect is called twice, one second apart.
 * App.model holds the chosen mode code for the whole app, and its observer repaints the mode
 * highlight. initView registers with EventBus and onDestroy unregisters. onStart starts a
 * banner-polling job, and onStop cancels it.
 */
package com.example.m149.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieDrawable
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.BarUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.example.attrs.App
import com.example.attrs.Callback
import com.example.attrs.MainViewModel
import com.example.attrs.app2
import com.example.ad.AdFactory
import com.example.m149.adapter.SettingAdapter
import com.example.m149.base.BaseActivity
import com.example.m149.bean.FreeServer
import com.example.m149.bean.SettingBean
import com.example.m149.databinding.ActivityMainBinding
import com.example.m149.util.DialogUtil
import com.example.m149.util.VpnUtil
import com.rentenix.liteproxy.R
import com.rentenix.vpncore.base.VPN
import helper.IntentUtil
import storage.KvStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.ConnectEvent

/**
 * The view model reports connect outcomes back through the Callback methods onSuccess and
 * onFailure, because initView sets viewModel.callback to this activity.
 */
class NewMainActivity : BaseActivity<ActivityMainBinding>(), Callback {

    private val viewModel: MainViewModel by viewModels()
    /**
     * Holds the ad-polling job from onStart, so onStop can cancel it before the screen goes to the
     * background.
     */
    private var startJob: Job? = null

    private fun onTcpClick(v: View) {
        // App.model gets code 2, which highlights tcp, while connect gets pos 3; the two
        // numberings differ, as mapped in bindClicks.
        App.model.postValue(2)
        selectMode(3)
    }

    private val settingAdapter: SettingAdapter by lazy { SettingAdapter() }
    /**
     * The order of this list sets the positions that onItemClick switches on: 0 rate, 1 share, 2
     * feedback, 3 privacy.
     */
    private val settingList: List<SettingBean> by lazy {
        listOf(
            SettingBean(R.drawable.ic_i_rateus, "Rate us"),
            SettingBean(R.drawable.ic_i_share, "Share to Friends"),
            SettingBean(R.drawable.ic_i_feed, "Feedback"),
            SettingBean(R.drawable.ic_i_privacy, "Privacy Policy"),
        )
    }

    private fun onMenuClick(v: View) {
        // The drawer stays closed while a connection attempt is running, so the user cannot leave
        // for another screen mid-connect.
        if (App.vpnHelper?.state == VPN.VPNState.CONNECTING) {
            ToastUtils.showShort("Vpn is Connecting,Please Wait")
            return
        }
        mBinding.draw.openDrawer(Gravity.START)
    }

    private fun onConnectClick(v: View) {
        lifecycleScope.launch {
            // The second argument is true only when the view model's current state is CONNECTED;
            // connect decides what that flag changes.
            viewModel.connect(
                this@NewMainActivity,
                viewModel.vpnState.value == VPN.VPNState.CONNECTED
            )
        }
    }

    private fun onVpsClick(v: View) {
        if (App.vpnHelper?.state == VPN.VPNState.CONNECTING) {
            ToastUtils.showShort("Vpn is Connecting,Please Wait")
            return
        }
        startActivity(Intent(this, NewVpsActivity::class.java))
    }

    /**
     * All four mode labels are first reset to white with their underline hidden, so at most one
     * stays highlighted. A null or unknown type returns before recolouring and leaves every mode
     * cleared. For example, type 3 shows ikevb and turns the ikev label cyan.
     */
    private fun updateModeHighlight(type: Int?) {
        mBinding.main.autob.visibility = View.INVISIBLE
        mBinding.main.auto.setTextColor(Color.WHITE)
        mBinding.main.udpb.visibility = View.INVISIBLE
        mBinding.main.udp.setTextColor(Color.WHITE)
        mBinding.main.ikevb.visibility = View.INVISIBLE
        mBinding.main.ikev.setTextColor(Color.WHITE)
        mBinding.main.tcp.setTextColor(Color.WHITE)
        mBinding.main.tcpb.visibility = View.INVISIBLE
        val c = when (type) {
            0 -> {
                mBinding.main.autob.visibility = View.VISIBLE
                mBinding.main.auto
            }

            3 -> {
                mBinding.main.ikevb.visibility = View.VISIBLE
                mBinding.main.ikev
            }

            1 -> {
                mBinding.main.udpb.visibility = View.VISIBLE
                mBinding.main.udp
            }

            2 -> {
                mBinding.main.tcpb.visibility = View.VISIBLE
                mBinding.main.tcp
            }

            else -> {
                return
            }
        }
        c.setTextColor(Color.parseColor("#84F9FF"))
    }

    private fun onItemClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int,
    ) {
        when (position) {
            0 -> {
                DialogUtil.createRatingDialog(this).show()
            }

            1 -> {
                // Builds a store page link for this app from its own package name.
                startActivity(IntentUtil.fromUrl("https://play.google.com/store/apps/details?id=" + packageName))
            }

            2 -> {
                DialogUtil.sendEmail(this, "feedback@app.example")
            }

            3 -> {
                startActivity(Intent(this, PrivacyDetail::class.java))
            }

        }
    }

    private fun onBackClick(v: View) {
        mBinding.draw.close()
    }

    override fun initData() {
        settingAdapter.setNewInstance(settingList)
        mBinding.recycle.adapter = settingAdapter
        // The list must be set before the click listener matters, because positions index into
        // settingList.
        settingAdapter.setOnItemClickListener { adapter, view, pos ->
            onItemClick(adapter, view, pos)
        }
    }

    private fun onFlagChanged(it: Boolean) {
        // Only a true login state starts a connect; false is ignored.
        if (it) {
            lifecycleScope.launch {
                viewModel.connect(
                    this@NewMainActivity,
                    false
                )
            }
        }
    }

    private fun showServerInfo(it: FreeServer?) {
        try {
            // With a null server the title is cleared and the asset path becomes
            // country/null.webp. A missing asset makes open throw; the throw is caught here, so
            // the old flag stays and the circle stays visible.
            mBinding.main.title.text = it?.servername
            this@NewMainActivity.assets.open("country/${it?.country_short}.webp").use {
                mBinding.main.flag.setImageBitmap(BitmapFactory.decodeStream(it))
                mBinding.main.circle.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun initView(bundle: Bundle?) {
        BarUtils.transparentStatusBar(this)
        viewModel.init()
        viewModel.callback = this

        bindClicks()
        // EventBus delivers ConnectEvent to onEvent from this point until onDestroy unregisters.
        EventBus.getDefault().register(this)
        observeVpnState()
        KvStore.put("isFirstAd", false)

        mBinding.back.setOnClickListener { onBackClick(it) }
        // Login state set to true, for example by onActivityResult, reaches onFlagChanged and
        // starts a connect.
        viewModel.getLoginState().observe(this) { onFlagChanged(it) }

        VpnUtil.serverLiveData.observe(this) {
            showServerInfo(it)
        }
        mBinding.main.netcheck.setOnClickListener {
            onSecurityClick(it)
        }
        mBinding.main.boost.setOnClickListener {
            onSpeedClick(it)
        }
    }

    private fun onSecurityClick(it: View) {

        startActivity(Intent(this, SecurityActivity::class.java))
    }

    private fun onSpeedClick(it: View) {
        startActivity(Intent(this, TestSpeedActivity::class.java))
    }

    private fun observeVpnState() {
        // 观察 vpn连接状态
        viewModel.vpnState.observe(this) {
            when (it) {
                VPN.VPNState.NOT_CONNECTED, VPN.VPNState.CONNECT_FAIL -> {
                    mBinding.main.lottie.setImageResource(R.drawable.not_connect1)
                    mBinding.main.netcheck.visibility = View.GONE
                    mBinding.main.boost.visibility = View.GONE
                    mBinding.main.another.setAnimation("钥匙.json")
                }

                VPN.VPNState.CONNECTING -> {
                    mBinding.main.lottie.setAnimation("connecting.json")
                    // The connecting animation loops until the state changes.
                    mBinding.main.lottie.repeatCount = LottieDrawable.INFINITE
                    // Loops only frames 40 to 160 of the connecting animation.
                    mBinding.main.lottie.setMinAndMaxFrame(40, 160)
                    mBinding.main.lottie.playAnimation()
                    mBinding.main.netcheck.visibility = View.GONE
                    mBinding.main.boost.visibility = View.GONE
                    KvStore.put("isConnected", true)
                    mBinding.main.another.setAnimation("connecting_below.json")
                }

                VPN.VPNState.CONNECTED -> {
                    AdFactory.rebuildTasks(this)
                    lifecycleScope.launch {
                        // wait up to ten seconds for the finish and report ads to be ready
                        var i = 10
                        while (i > 0) {
                            if (AdFactory.tasks.any { it.place == "finish" && it.isAdReady() } && AdFactory.tasks.any { it.place == "report" && it.isAdReady() }) {
                                i = 0
                            }
                            i--
                            delay(1000)
                        }
                        mBinding.main.textCLock.visibility = View.VISIBLE
                        // The clock base is set when the wait ends, not when the state changed, so
                        // the shown connected time starts after the ad wait.
                        mBinding.main.textCLock.setBase(SystemClock.elapsedRealtime())
                        mBinding.main.textCLock.start()
                        mBinding.main.lottie.setImageResource(R.drawable.pic_connected)
                        mBinding.main.boost.visibility = View.VISIBLE
                        mBinding.main.netcheck.visibility = View.VISIBLE
                        mBinding.main.another.setImageResource(R.drawable.connected_another_bg)
                    }
                    return@observe
                }

                else -> {
                    return@observe
                }
            }
            // Reached only by the not-connected, failed and connecting states. It plays whichever
            // animation was just set on another and hides the clock.
            mBinding.main.another.playAnimation()
            mBinding.main.another.setBackgroundResource(R.drawable.connected_another_bg)
            mBinding.main.textCLock.visibility = View.INVISIBLE
        }
    }

    private fun bindClicks() {
        mBinding.main.imageView6.setOnClickListener { onMenuClick(it) }
        mBinding.main.lottie.setOnClickListener { onConnectClick(it) }
        mBinding.main.bar.setOnClickListener { onVpsClick(it) }
        App.model.observe(this) {
            updateModeHighlight(it)
        }
        // The mode codes posted to App.model differ from the pos passed to selectMode: auto 0/0,
        // ikev 3/1, udp 1/2, tcp 2/3.
        mBinding.main.auto.setOnClickListener {
            App.model.postValue(0)
            selectMode(0)
        }
        mBinding.main.ikev.setOnClickListener {
            App.model.postValue(3)
            selectMode(1)
        }
        mBinding.main.udp.setOnClickListener {
            App.model.postValue(1)
            selectMode(2)
        }



        mBinding.main.tcp.setOnClickListener { onTcpClick(it) }
    }

    /**
     * When a connection is up, connect is called twice with the new pos, one second apart.
     * Otherwise it is called once. The try only wraps the launching of the children.
     */
    fun selectMode(pos: Int) {
        lifecycleScope.launch {
            try {
                if (App.vpnHelper?.isConnected() == true) {
                    launch {
                        viewModel.connect(
                            this@NewMainActivity, false, pos,
                        )
                        withContext(Dispatchers.IO) {
                            delay(1000)
                        }
                        viewModel.connect(
                            this@NewMainActivity, false, pos,
                        )
                    }
                } else {
                    launch {
                        viewModel.connect(this@NewMainActivity, false, pos)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    // Activity 继承的接口
    override fun onSuccess() {
        lifecycleScope.launch {
            // Both outcomes show the finish interstitial and then open the report screen. Because
            // it starts from the application context, FLAG_ACTIVITY_NEW_TASK is required.
            AdFactory.showAd("int", "finish", this@NewMainActivity) {
                app2.startActivity(Intent(app2, NewReportActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    override fun onFailure() {
        lifecycleScope.launch {
            AdFactory.showAd("int", "finish", this@NewMainActivity) {
                app2.startActivity(Intent(app2, NewReportActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

    }


    /**
     * Request code 100 with RESULT_OK marks the login state true, which triggers connect
     * through onFlagChanged.
     */
    override fun onActivityResult(requestCode:Int, resultCode:Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 100 with RESULT_OK changes state. The posted value reaches
        // onFlagChanged, which connects.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                viewModel.getLoginState().postValue(true)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread. It follows the same pattern as selectMode but without a mode
     * pos: connect twice, one second apart, if already connected, otherwise once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(eventConnect: ConnectEvent) {
        if (App.vpnHelper?.isConnected() == true) {
            lifecycleScope.launch {
                viewModel.connect(
                    this@NewMainActivity
                )
                withContext(Dispatchers.IO) {
                    delay(1000)
                }
                viewModel.connect(
                    this@NewMainActivity
                )
            }

        } else {
            lifecycleScope.launch {
                viewModel.connect(
                    this@NewMainActivity
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        AdFactory.rebuildTasks(this)
        // The job suspends until hasFocusState first emits true and then waits half a second. It
        // ends at once if the screen is no longer in front.
        startJob = lifecycleScope.launch(Dispatchers.IO) {
            AdFactory.rebuildTasks(this@NewMainActivity)
            // wait until the window has focus
            hasFocusState.first { it }
            delay(500)
            while (true) {
                if (!isFront()) {
                    Log.d("debugLog", "停止")
                    return@launch
                }
                Log.d("debugLog", "检测中")
                // Polls every 1.5 seconds until a home-placed ad or any nav or ban ad is ready. It
                // then shows a home banner in adContainer once and leaves the loop.
                if (!AdFactory.tasks.any { it.place == "home" && it.isAdReady() } &&
                    !AdFactory.tasks.any {
                        (it.type == "nav" || it.type == "ban") && it.isAdReady()
                    }) {
                    delay(1500)
                    continue
                } else {
                    if (isFront()) {
                        AdFactory.showAd(
                            "ban",
                            "home",
                            this@NewMainActivity,
                            mBinding.main.adContainer,
                        )
                        break
                    } else {
                        delay(1500)
                    }
                }
            }
            // Logged only after a banner was shown. The return taken when the screen is not in
            // front skips it.
            Log.d("debugLog", "展示")
        }
    }

    override fun onStop() {
        // Cancelling first stops the polling loop from trying to show a banner after the screen is
        // hidden.
        startJob?.cancel()
        super.onStop()
        // A connect still in CONNECTING when the screen stops gets one more connect call with
        // false.
        if (viewModel.vpnState.value == VPN.VPNState.CONNECTING) {
            lifecycleScope.launch {
                viewModel.connect(this@NewMainActivity, false)
            }
        }
    }

}
