/*
 * Measures download throughput while a looping Lottie animation plays, then opens the speed
 * report. initView starts the animation and launches speedCheck, which reads the download on the
 * IO dispatcher, stores the kilobytes-per-second result in speed, and cancels the animation on the
 * main thread. That cancel is the hand-off: the cancel listener, guarded by cancelled, may first
 * show an interstitial ad and then calls openSpeedReport, which passes speed on and finishes this
 * screen.
 */
package com.example.m149.activity

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieDrawable
import extra.ExtraIntConfig
import com.blankj.utilcode.util.BarUtils
import com.example.ad.AdFactory
import com.example.m149.base.BaseActivity
import com.example.m149.databinding.ActivityTestspeedBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

class TestSpeedActivity : BaseActivity<ActivityTestspeedBinding>() {
    /**
     * Set on the first cancel callback so the report opens only once, even if the animation is
     * cancelled again.
     */
    private var cancelled = false

    override fun initData() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        BarUtils.transparentStatusBar(this)
        mBinding.lottie.setAnimation("测速页动画.json")
        mBinding.lottie.playAnimation()
        mBinding.imageView3.setOnClickListener { onBackPressed() }
        mBinding.lottie.repeatCount = LottieDrawable.INFINITE
        lifecycleScope.launch {
            try {
                speedCheck(5)
            } catch (e: Exception) {
                // A failed request or read also reaches the cancel listener, so the report then
                // opens with speed still 0.
                mBinding.lottie.cancelAnimation()
            }
        }
        // 添加动画监听器
        mBinding.lottie.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // 动画开始时的回调，可留空
            }

            override fun onAnimationEnd(animation: Animator) {
                // 动画结束时的回调，可留空
            }

            override fun onAnimationCancel(animation: Animator) {
                // 动画取消时的回调，这里调用openSpeedReport()
                if (!cancelled) {
                    cancelled = true
                    lifecycleScope.launch {
                        // When this flag is set, the report opens from the ad's completion
                        // callback rather than directly.
                        if (ExtraIntConfig.boostExtraInt) {
                            AdFactory.showAd("int", place = "finish", activity = this@TestSpeedActivity) {
                                openSpeedReport()
                            }
                        } else {
                            openSpeedReport()
                        }
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animator) {
                // 动画重复时的回调，可留空
            }
        })
    }

    /**
     * Kilobytes per second from the measurement; stays 0 until speedCheck finishes.
     */
    private var speed = 0

    private fun openSpeedReport() {
        val intent = Intent(this@TestSpeedActivity, SpeedReportActivity::class.java)
        intent.putExtra("speed", speed)
        startActivity(intent)
        finish()
    }

    /**
     * time counts one-second ticks rather than a strict duration: the loop stops after time ticks
     * or when the stream ends, whichever comes first.
     */
    private suspend fun speedCheck(time: Int) {
        withContext(Dispatchers.IO) {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(System.getProperty("liteproxy.downUrl", "https://speed.cloudflare.com/__down?during=download&bytes=26214400"))
                .build()
            val startTime = System.nanoTime()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                throw IOException("Unexpected code $response")
            }
            val body = response.body
            val inputStream = body?.byteStream()
            val buffer = ByteArray(8192)
            var totalDownloadedBytes = 0L
            var bytesRead: Int?
            var t0 = 0L
            var i = 0
            // Read until `time` seconds have been counted or the stream ends
            while (i < time) {
                bytesRead = inputStream?.read(buffer)
                if (bytesRead == -1) {
                    break
                }
                totalDownloadedBytes += bytesRead ?: 0
                val now = System.nanoTime()
                // Checked only after a buffer read returns, so a stalled read delays the tick.
                if (now - t0 >= 1e9) {
                    i++
                    t0 = now
                }
            }
            val totalTimeSeconds = (System.nanoTime() - startTime) / 1e9
            // Bytes divided by elapsed seconds, then by 1024; for example, 26214400 bytes in 5.0 s
            // gives 5120.
            val speed = totalDownloadedBytes / totalTimeSeconds / 1024
            // Written before the animation is cancelled so that openSpeedReport sees the final
            // value.
            this@TestSpeedActivity.speed = speed.toInt()
            // The animation and its listener belong to the main thread.
            withContext(Dispatchers.Main) { mBinding.lottie.cancelAnimation() }
            inputStream?.close()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the listeners stops a cancel during teardown from launching the report.
        mBinding.lottie.removeAllAnimatorListeners()
    }

    override fun onBackPressed() {}
}
