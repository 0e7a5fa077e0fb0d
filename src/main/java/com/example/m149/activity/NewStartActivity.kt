/*
 * Shows the launch screen. While isFirst is true or unset, it opens PrivacyActivity and closes at
 * once. Otherwise it rebuilds the ad tasks and plays a Lottie animation whose speed comes from the
 * stored launchTime, while an IO coroutine speeds the animation up once a start ad task reports
 * ready. When the animation ends it opens NewMainActivity, either directly or from the start ad's
 * after callback. Back presses are ignored throughout.
 */
package com.example.m149.activity

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.BarUtils
import com.example.attrs.scope
import com.example.ad.AdFactory
import com.example.m149.base.BaseActivity
import com.example.m149.databinding.ActivityStartBinding
import com.rentenix.liteproxy.R
import storage.KvStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NewStartActivity: BaseActivity<ActivityStartBinding>(){
    override fun initView(savedInstanceState: Bundle?) {
        BarUtils.transparentStatusBar(this@NewStartActivity)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Defaults to true when the key was never stored, so a fresh install always goes to
        // PrivacyActivity; finish() drops this screen from the back stack.
        if (KvStore.getBoolean("isFirst", true)) {
            Log.d("StartActivity","startPrivacyActivity")
            startActivity(Intent(this@NewStartActivity, PrivacyActivity::class.java))
            finish()
        } else {
            // 重新构建任务
            AdFactory.rebuildTasks(this@NewStartActivity)
            val lottieAnimationView: LottieAnimationView = findViewById(R.id.lottie)!!
            lottieAnimationView.setAnimation("start.json")
            lottieAnimationView.playAnimation()
            // Speed is 2 divided by the stored launchTime: the default 10 gives 0.2, a fifth of
            // normal speed, and a stored 4 gives 0.5.
            lottieAnimationView.setSpeed(2f/KvStore.getInt("launchTime",10))

            // Keep polling until a start ad is ready, then speed up the animation
            lifecycleScope.launch(Dispatchers.IO){
                try {
                    while (true) {
                        // Each pass scans AdFactory.tasks for the first task whose type is "start"
                        // and whose isAdReady() returns true; the loop ends only through the
                        // return below or an exception caught below.
                        AdFactory.tasks.firstOrNull { it.type=="start"&&it.isAdReady() }.let {

                            if(it!=null){
                                // 14/3 is about 4.67, so once an ad is ready the rest of the
                                // animation plays far faster than the launchTime-based speed.
                                lottieAnimationView.setSpeed(14f/3f)
                                // Ends the whole coroutine, which stops the polling after the
                                // first ready task is found.
                                return@launch
                            }
                        }
                    }
                } catch (e:Exception){
                    e.printStackTrace()
                }
            }

            lottieAnimationView.addAnimatorListener(object:
                Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }
                @SuppressLint("SuspiciousIndentation")
                override fun onAnimationEnd(animation: Animator) {
                    lifecycleScope.launch {
                        // showStart is read only while isFirstAd is true (its default); showStart
                        // false skips the ad, and every other combination shows the start ad and
                        // waits for its after callback.
                        if (KvStore.getBoolean("isFirstAd", true)) {
                            if (KvStore.getBoolean("showStart", true)) {
                                AdFactory.showAd(
                                    "start",
                                    "start",
                                    this@NewStartActivity,
                                    after = {
                                        scope.launch {
                                            startActivity(Intent(this@NewStartActivity, NewMainActivity::class.java))
                                            // The main screen is started first, and this activity
                                            // is finished 2 seconds later.
                                            delay(2000)
                                            finish()
                                        }
                                    }
                                )
                            } else {
                                scope.launch {
                                    startActivity(Intent(this@NewStartActivity, NewMainActivity::class.java))
                                    delay(2000)
                                    finish()
                                }
                            }
                        } else {
                            AdFactory.showAd(
                                "start",
                                "start",
                                this@NewStartActivity,
                                after = {
                                    scope.launch {
                                        startActivity(Intent(this@NewStartActivity, NewMainActivity::class.java))
                                        delay(2000)
                                        finish()
                                    }
                                }
                            )
                        }
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }
    }

    override fun initData() {

    }
    /**
     * Empty override with no super call, so the back key does nothing on this screen.
     */
    override fun onBackPressed() {
        // 移除对super.onBackPressed()的调用，这样就会忽略返回事件
    }
}
