/*
 * Shows a failure report screen with an ad placed in adContainer, and lets the user retry by
 * starting TestSpeedActivity and closing this screen.
 */
package com.example.m149.activity

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.BarUtils
import com.example.ad.AdFactory
import com.example.m149.base.BaseActivity
import com.example.m149.databinding.ActivityWifiFailReportBinding
import com.rentenix.liteproxy.R
import kotlinx.coroutines.launch

class WifiFailActivity : BaseActivity<ActivityWifiFailReportBinding>() {


    override fun initData() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        BarUtils.transparentStatusBar(this)
        lifecycleScope.launch {
            val adContainer = findViewById<ViewGroup>(R.id.adContainer)
            // Launched in lifecycleScope, so the ad request is tied to this activity's lifecycle.
            AdFactory.showAd("nav", "report", this@WifiFailActivity, adContainer)
        }
        mBinding.imageView3.setOnClickListener{
            onBackPressed()
        }
        mBinding.lottieAnimationView.setOnClickListener {
            val intent = Intent(this@WifiFailActivity, TestSpeedActivity::class.java)
            startActivity(intent)
            // Finishing here keeps this screen out of the back stack once the speed test takes
            // over.
            finish()
        }
    }

}
