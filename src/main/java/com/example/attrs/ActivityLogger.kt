/*
 * Logs each activity lifecycle transition under the "activitylife" tag and forwards resume and
 * pause to the Adjust SDK, so Adjust sessions follow whichever activity is in the foreground. An
 * instance receives these calls only once it is registered as the Application's lifecycle
 * callbacks.
 */
package com.example.attrs

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.blankj.utilcode.util.LogUtils

class ActivityLogger : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        LogUtils.i("activitylife",activity.localClassName + "   oncreate")
    }

    override fun onActivityStarted(activity: Activity) {
        LogUtils.i("activitylife", activity.localClassName + "   start")
    }

    override fun onActivityResumed(activity: Activity) {
        LogUtils.i("activitylife",activity.localClassName + "   onresumed")
        Adjust.onResume()
    }

    override fun onActivityPaused(activity: Activity) {
        LogUtils.i("activitylife",activity.localClassName + "   paused")
        Adjust.onPause()
    }

    override fun onActivityStopped(activity: Activity) {
        LogUtils.i("activitylife",activity.localClassName + "   stop")
    }

    /**
     * Saving instance state gets no logging and no Adjust call.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        LogUtils.i("activitylife",activity.localClassName + "   ondestroy")
    }
}
