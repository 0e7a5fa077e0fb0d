package logging

import android.util.Log
import settings.RuntimeSettings

/**
 * The VPN core's logger: writes to logcat while RuntimeSettings has logging on.
 */
object Logger {
    @JvmStatic
    fun log(message: String) {
        // Checked on every call, so setLogEnabled takes effect at once. The caller still builds
        // the message.
        if (RuntimeSettings.isLogEnabled) Log.d("VpnCore", message)
    }
}
