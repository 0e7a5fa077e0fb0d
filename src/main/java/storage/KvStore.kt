/*
 * Wraps the private SharedPreferences file "kv_store" with typed accessors, plus put and get that
 * dispatch on the value's runtime type. Writes use apply, so they reach memory at once and disk
 * later.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import com.blankj.utilcode.util.Utils

/**
 * The app's one key-value store, kept in SharedPreferences.
 */
object KvStore {
    /**
     * The file is looked up again on every access, so Utils.getApp() must already return the
     * application.
     */
    private val prefs: SharedPreferences
        get() = Utils.getApp().getSharedPreferences("kv_store", Context.MODE_PRIVATE)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)
    /**
     * The elvis operator turns a null from getString into the default.
     */
    fun getString(key: String, default: String = ""): String = prefs.getString(key, default) ?: default
    fun getInt(key: String, default: Int = 0): Int = prefs.getInt(key, default)

    fun put(key: String, value: Any?) {
        // Any other type is stored as its toString(). A null value passes null to putString, which
        // removes the key.
        when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> prefs.edit().putLong(key, value).apply()
            is Float -> prefs.edit().putFloat(key, value).apply()
            else -> putString(key, value?.toString())
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T {
        // A missing key returns default as is, even null. Otherwise default's type picks the
        // getter: get("n", 0) calls getInt, which throws ClassCastException if "n" holds a String.
        if (!prefs.contains(key)) return default
        return when (default) {
            is Boolean -> prefs.getBoolean(key, default)
            is Int -> prefs.getInt(key, default)
            is Long -> prefs.getLong(key, default)
            is Float -> prefs.getFloat(key, default)
            else -> prefs.getString(key, default as String?)
        } as T
    }
}
