/*
 * Both switches start off and change only through their setters; Logger reads isLogEnabled on
 * every call.
 */
package settings

/**
 * Process-wide switches for debugging and logging.
 */
object RuntimeSettings {
    @JvmStatic
    var isDebugEnabled = false
        private set

    @JvmStatic
    var isLogEnabled = false
        private set

    @JvmStatic
    fun setDebugEnabled(enabled: Boolean) {
        isDebugEnabled = enabled
    }

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        isLogEnabled = enabled
    }
}
