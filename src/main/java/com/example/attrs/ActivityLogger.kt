package com.example.attrs

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.blankj.utilcode.util.LogUtils

/**
 * Adjust.onResume and onPause follow each activity's resume and pause, so Adjust sessions track
 * whichever activity is in the foreground.
 */
class ActivityLogger : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(p0: Activity, bundle: Bundle?) {
        LogUtils.i("activitylife",p0.localClassName + "   oncreate")
    }

    override fun onActivityStarted(p0: Activity) {
        LogUtils.i("activitylife", p0.localClassName + "   start")
    }

    override fun onActivityResumed(p0: Activity) {
        LogUtils.i("activitylife",p0.localClassName + "   onresumed")
        Adjust.onResume()
    }

    override fun onActivityPaused(p0: Activity) {
        LogUtils.i("activitylife",p0.localClassName + "   paused")
        Adjust.onPause()
    }

    override fun onActivityStopped(p0: Activity) {
        LogUtils.i("activitylife",p0.localClassName + "   stop")
    }

    override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {
    }

    override fun onActivityDestroyed(p0: Activity) {
        LogUtils.i("activitylife",p0.localClassName + "   ondestroy")
    }
}
