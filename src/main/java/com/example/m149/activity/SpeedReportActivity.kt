/*
 * Shows a speed-test result screen: the int "speed" extra is formatted as a size and mapped onto a
 * four-step progress bar and icon row, next to live upload and download totals and the current
 * server ping. Tapping the animation opens SecurityActivity and closes this screen. Pressing back
 * may show an "int" ad when the stored "reportBackAd" flag is true. Each onStart rebuilds the ad
 * tasks, waits for window focus, then polls for a ready task and shows a banner in the frame
 * layout, stopping once the activity is no longer in front.
 */
package com.example.m149.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils
import com.example.attrs.App
import com.example.ad.AdFactory
import com.example.m149.base.BaseActivity
import com.example.m149.databinding.ActivitySpeedTestReportBinding
import com.example.m149.util.VpnUtil
import com.rentenix.liteproxy.R
import storage.KvStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SpeedReportActivity : BaseActivity<ActivitySpeedTestReportBinding>() {

    override fun initData() {

    }

    override fun initView(savedInstanceState: Bundle?) {
        BarUtils.transparentStatusBar(this)
        val speed = intent.getIntExtra("speed", 0)
        // speed is multiplied by 1024 before formatting, so it is read as kilobytes; for example,
        // 1500 becomes 1,536,000 bytes and is shown with two decimals.
        mBinding.textView9.text = ConvertUtils.byte2FitMemorySize(speed * 1024L,2)
        mBinding.lottieAnimationView.setOnClickListener {
            startActivity(
                Intent(
                    this, SecurityActivity::class.java
                )
            )
            finish()
        }
        mBinding.imageView3.setOnClickListener { onBackPressed() }
        // The ranges share their endpoints and when takes the first match, so 1024 gets progress 0
        // and 2048 gets 33. A negative speed matches no branch and leaves the views as inflated.
        when(speed) {
            in 0..1024 -> {
                mBinding.progress.progress = 0
                mBinding.imageView11.setImageResource(R.drawable.ic_chat)
                mBinding.imageView12.setImageResource(R.drawable.round)
                mBinding.imageView13.setImageResource(R.drawable.round)
                mBinding.imageView14.setImageResource(R.drawable.round)
            }

            in 1024..2048 -> {
                mBinding.progress.progress = 33
                mBinding.imageView11.setImageResource(R.drawable.ic_complete)
                mBinding.imageView12.setImageResource(R.drawable.ic_internet)
                mBinding.imageView13.setImageResource(R.drawable.round)
                mBinding.imageView14.setImageResource(R.drawable.round)
            }

            in 2048..3072 -> {
                mBinding.progress.progress = 66
                mBinding.imageView11.setImageResource(R.drawable.ic_complete)
                mBinding.imageView12.setImageResource(R.drawable.ic_complete)
                mBinding.imageView13.setImageResource(R.drawable.ic_game)
                mBinding.imageView14.setImageResource(R.drawable.round)
            }

            in 3072..Int.MAX_VALUE -> {
                mBinding.progress.progress = 100
                mBinding.imageView11.setImageResource(R.drawable.ic_complete)
                mBinding.imageView12.setImageResource(R.drawable.ic_complete)
                mBinding.imageView13.setImageResource(R.drawable.ic_complete)
                mBinding.imageView14.setImageResource(R.drawable.ic_video)
            }
        }
        // Both observers are tied to this activity's lifecycle, so the totals update only while it
        // is started.
        App.uploadBytes.observe(this) {
            mBinding.textView18.text = ConvertUtils.byte2FitMemorySize(it,1)
        }
        App.downloadBytes.observe(this) {
            mBinding.down.text = ConvertUtils.byte2FitMemorySize(it,1)
        }
        // With no server value, the ping falls back to 1000 and is shown as "1000ms".
        mBinding.delay.text = "${(VpnUtil.serverLiveData.value?.ping ?: 1000F).toInt()}ms"
    }

    override fun onBackPressed() {
        // super runs first, so the activity is already finishing when the ad launch starts in
        // lifecycleScope, which is cancelled once the activity is destroyed.
        super.onBackPressed()
        if (KvStore.getBoolean("reportBackAd",false)) {
            lifecycleScope.launch {
                AdFactory.showAd("int", "finish", this@SpeedReportActivity) {

                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
       lifecycleScope.launch(Dispatchers.Main) {
           AdFactory.rebuildTasks(this@SpeedReportActivity)
           // wait until the window has focus
           hasFocusState.first { it }
           delay(500)
           // poll for a ready ad while the activity stays in front
           while (true) {
               if (!isFront()) {
                   Log.d("debugLog", "停止")
                   return@launch
               }
               Log.d("debugLog", "检测中")
               // A ready task with place "home" is preferred, and a ready "nav" or "ban" task is
               // accepted only if none exists. The found task is not passed on; showAd always gets
               // the fixed "ban" and "home" arguments.
               val task = AdFactory.tasks.firstOrNull {
                   it.place == "home" && it.isAdReady()
               } ?: AdFactory.tasks.firstOrNull {
                   (it.type == "nav" || it.type == "ban") && it.isAdReady()
               }
               // isFront is checked again so no ad is shown if the activity left the front while
               // the list was scanned.
               if (task != null && isFront()) {
                   AdFactory.showAd(
                       "ban",
                       "home",
                       this@SpeedReportActivity,
                       mBinding.frameLayout
                   )
                   break
               }
               // The loop retries every 1.5 s and ends only by showing an ad or by the activity
               // leaving the front. Each later onStart begins a new poll.
               delay(1500)
           }
           Log.d("debugLog", "展示")
       }
    }
}
