/*
 * Runs a timed Wi-Fi security check screen and then moves on to a result screen. initView asks for
 * location permission and starts four looping animations. A lifecycle coroutine then turns the
 * three item indicators into one-shot completion animations, one per second. After the third one,
 * ExtraIntConfig.wifiExtraInt decides whether an ad is shown first. navigateToResult then opens
 * the report screen or the failure screen, depending on whether Wi-Fi is connected at that moment.
 */
package com.example.m149.activity

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieDrawable
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.BarUtils
import com.example.ad.AdFactory
import com.example.m149.base.BaseActivity
import com.example.m149.databinding.ActivitySecurityBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import extra.ExtraIntConfig

class SecurityActivity : BaseActivity<ActivitySecurityBinding>() {

    override fun initData() {}

    override fun initView(savedInstanceState: Bundle?) {
        // The request is not awaited, so the animations and the timed sequence below start
        // whatever the user answers.
        PermissionUtils.permission(PermissionConstants.LOCATION).request()
        BarUtils.transparentStatusBar(this)
        mBinding.imageView3.setOnClickListener { onBackPressed() }

        mBinding.lottie.setAnimation("wifi安全检测.json")
        mBinding.lottie.repeatCount = LottieDrawable.INFINITE
        mBinding.lottie.playAnimation()

        mBinding.lottie1.setAnimation("安全检测loding.json")
        // The item indicators loop until the coroutine below replaces them, so each one keeps
        // spinning for 1, 2 or 3 seconds.
        mBinding.lottie1.repeatCount = LottieDrawable.INFINITE
        mBinding.lottie1.playAnimation()

        mBinding.lottie2.setAnimation("安全检测loding.json")
        mBinding.lottie2.repeatCount = LottieDrawable.INFINITE
        mBinding.lottie2.playAnimation()

        mBinding.lottie3.setAnimation("安全检测loding.json")
        mBinding.lottie3.repeatCount = LottieDrawable.INFINITE
        mBinding.lottie3.playAnimation()

        // The coroutine belongs to the activity lifecycle. If the screen is destroyed before about
        // 3 s pass, the steps are cancelled and no navigation happens.
        lifecycleScope.launch {
            delay(1000) // 检测 1 s 后完成第一项
            mBinding.lottie1.setAnimation("安全检测完成.json")
            // A repeat count of 0 makes the completion animation play once instead of looping like
            // the loading one it replaces.
            mBinding.lottie1.repeatCount = 0
            mBinding.lottie1.playAnimation()

            delay(1000) // 再过 1 s 完成第二项
            mBinding.lottie2.setAnimation("安全检测完成.json")
            mBinding.lottie2.repeatCount = 0
            mBinding.lottie2.playAnimation()

            delay(1000) // 再过 1 s 完成第三项
            mBinding.lottie3.setAnimation("安全检测完成.json")
            mBinding.lottie3.repeatCount = 0
            mBinding.lottie3.playAnimation()

            lifecycleScope.launch {
                // When the flag is true, navigation happens only from the ad callback, so the
                // screen waits for the ad to finish.
                if (ExtraIntConfig.wifiExtraInt) {
                    AdFactory.showAd("int", "finish", this@SecurityActivity) {
                        navigateToResult()
                    }
                } else {
                    navigateToResult()
                }
            }
        }
    }

    /**
     * Wi-Fi is checked when the animation ends, not when the screen opens. finish() removes this
     * screen so Back does not replay the check.
     */
    private fun navigateToResult() {
        val target = if (NetworkUtils.isWifiConnected()) {
            Intent(this, SecurityReportActivity::class.java)
        } else {
            Intent(this, WifiFailActivity::class.java)
        }
        startActivity(target)
        finish()
    }
}
