/*
 * Shows a result screen after a VPN connection attempt. The heading and image depend on whether
 * App.vpnHelper reports a connection, the chosen server's flag and location are shown, and live up
 * and down byte counts from App LiveData are written as text. A rating panel stays visible until a
 * rating is given; it then hands off to email or the app market and saves "isRating". On start, a
 * coroutine waits for focus and then polls each second for a ready "nav" ad, putting it in one of
 * two containers chosen by "navFirst". onStop clears one of those containers.
 */
package com.example.m149.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieDrawable
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ConvertUtils
import com.example.attrs.App
import com.example.attrs.RatingView
import com.example.attrs.loadBitmapFromAssets
import com.example.ad.AdFactory
import com.example.m149.base.BaseActivity
import com.example.m149.databinding.ActivityMobBinding
import com.example.m149.util.DialogUtil
import com.example.m149.util.VpnUtil
import com.rentenix.liteproxy.R
import storage.KvStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class NewReportActivity : BaseActivity<ActivityMobBinding>() {


    override fun initData() {

    }

    override fun initView(savedInstanceState: Bundle?) {
        BarUtils.transparentStatusBar(this)
        // Sets "isFirstVpn" to false every time this screen's view is built.
        KvStore.put("isFirstVpn",false)
        // A null vpnHelper makes the safe call return null, which is not true, so the fail heading
        // and image are shown.
        if (App.vpnHelper?.isConnected() == true) {
            mBinding.title.text = "Connect Success"
            mBinding.imageView4.setImageResource(R.drawable.pic_report_success)
        } else {
            mBinding.title.text = "Connect Report"
            mBinding.imageView4.setImageResource(R.drawable.pic_report_fail)
        }
        try {
            // Builds an asset path such as country/US.webp from the server's uppercased
            // country_short. Any exception while loading is caught and printed, and the flag is
            // left unset.
            mBinding.flag.setImageBitmap(loadBitmapFromAssets(this, "country/" + (VpnUtil.serverLiveData.value?.country_short?.uppercase()) + ".webp"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A missing country or city becomes an empty string, so a null city gives "IP：US  ".
        mBinding.country.text =
            "IP：" + (VpnUtil.serverLiveData.value?.country_short ?: "") + "  " + (VpnUtil.serverLiveData.value?.city ?: "")
        mBinding.imageView3.setOnClickListener {
            onBackClicked(it)
        }
        // The default is false, so the panel shows until a rating has saved "isRating" as true.
        if (!KvStore.get<Boolean>("isRating", false)) {
            mBinding.rootrating.visibility = View.VISIBLE
        }
        startLottie()


        // 观察 LiveData
        App.downloadBytes.observe(this) { speed ->
            showDownSpeed(speed)
        }

        App.uploadBytes.observe(this) { speed ->
            showUpSpeed(speed)
        }
        // The !! throws if the layout has no view with the ratingView id.
        findViewById<RatingView>(R.id.ratingView)!!.setOnRatingChangeListener(object : RatingView.OnRatingChangeListener {
            override fun onRatingChanged(rating: Float) {
                // Ratings of 3 or below open an email to support, and higher ones go to openAppMarket;
                // either way the panel is hidden and "isRating" is saved.
                if (rating<=3){
                    DialogUtil.sendEmail(
                        this@NewReportActivity,
                        "support@app.example",
                    )
                }else{
                    DialogUtil.openAppMarket(this@NewReportActivity)
                }
                findViewById<ConstraintLayout>(R.id.rootrating)!!.visibility = View.GONE
                KvStore.put("isRating",true)

            }
        })

    }

    private fun onBackClicked(it: View) {
        onBackPressed()
    }

    private fun startLottie() {
        // The animation loops until the view is removed.
        mBinding.lottie.repeatCount = LottieDrawable.INFINITE
        mBinding.lottie.setAnimation("rating.json")
        mBinding.lottie.playAnimation()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This runs after the default back handling. An "int" ad is requested only when
        // "reportBackAd" is true, and the empty callback ignores the result.
        if (KvStore.get("reportBackAd", false))lifecycleScope.launch {
            AdFactory.showAd(
                "int",
                "finish",
                this@NewReportActivity
            ) { }
        }

    }
    private fun showUpSpeed(bps: Long) {
        // byte2FitMemorySize chooses the unit and keeps one decimal place, so 1536 shows as 1.5
        // with a KB unit.
        mBinding.up.text = ConvertUtils.byte2FitMemorySize(bps, 1)
    }

    private fun showDownSpeed(bps: Long) {
        mBinding.down.text = ConvertUtils.byte2FitMemorySize(bps, 1)
    }

    override fun onStart() {
        super.onStart()
        // hasFocusState.first { it } suspends until a true value is emitted.
        lifecycleScope.launch(Dispatchers.Main) {
            hasFocusState.first { it } // 阻塞直到前台
            // 此处已经在前台
            while (isFront()) {
                val readyTask = AdFactory.tasks
                    .firstOrNull { it.type == "nav" && it.isAdReady() }
                if (readyTask!=null) {
                    // When "navFirst" is true the ad goes into adContainer; otherwise, including
                    // when the key is unset, it goes into adContainer1.
                    if (KvStore.get("navFirst", false)) {
                        lifecycleScope.launch {
                            AdFactory.showAd(
                                "nav",
                                "report",
                                this@NewReportActivity,
                                findViewById<ViewGroup>(R.id.adContainer),
                            )
                        }
                    } else {
                        lifecycleScope.launch {
                            AdFactory.showAd(
                                "nav",
                                "report",
                                this@NewReportActivity,
                                findViewById<ViewGroup>(R.id.adContainer1)
                            )
                            // Logs how many children adContainer1 has once showAd returns.
                            Log.d(
                                "reportsize",
                                findViewById<ViewGroup>(R.id.adContainer1)!!.childCount.toString()
                            )
                        }
                    }
                    break
                }
                delay(1000)
            }
        }
        // These listeners are assigned again on every onStart, and each assignment replaces the
        // previous one.
        mBinding.netcheck.setOnClickListener {
            openSecurityActivity(it)
        }
        mBinding.boost.setOnClickListener {
            openTestSpeedActivity(it)
        }
    }

    private fun openSecurityActivity(it: View?) {
        startActivity(Intent(this, SecurityActivity::class.java))
        // finish takes this screen off the back stack, so going back from the next screen does not
        // return here.
        finish()
    }

    private fun openTestSpeedActivity(it: View?) {
        startActivity(Intent(this, TestSpeedActivity::class.java))
        finish()
    }

    override fun onStop() {
        super.onStop()
        // Only adContainer1 is cleared here; views in adContainer are left in place.
        mBinding.adContainer1.removeAllViews()
    }

}
