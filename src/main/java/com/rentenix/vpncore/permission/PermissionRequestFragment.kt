package com.rentenix.vpncore.permission

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import callback.PermissionCallback
import logging.Logger

/**
 * Headless fragment that shows the system VPN permission dialog and reports the answer to its
 * callback, then removes itself.
 */
class PermissionRequestFragment : Fragment() {
    /**
     * Kept only in memory; a recreated fragment has none and reports nothing.
     */
    private var callback: PermissionCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment restored by the system has lost its callback; the dialog is already showing.
        if (savedInstanceState != null) return
        // prepare returns null when this app already holds VPN consent, otherwise the intent for
        // the consent dialog.
        val intent = VpnService.prepare(requireContext())
        if (intent == null) {
            // Granted meanwhile, nothing to ask.
            finish(true)
        } else {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQUEST_CODE)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are left to the superclass.
        if (requestCode == REQUEST_CODE) {
            finish(resultCode == Activity.RESULT_OK)
        }
    }

    private fun finish(granted: Boolean) {
        Logger.log("Core PermissionRequestFragment, result granted=$granted")
        callback?.onResult(granted)
        // Cleared after reporting, so the callback runs at most once.
        callback = null
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state.
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    companion object {
        private const val TAG = "vpncore_permission_request"
        private const val REQUEST_CODE = 1

        @JvmStatic
        fun request(activity: FragmentActivity, callback: PermissionCallback) {
            val fragment = PermissionRequestFragment()
            fragment.callback = callback
            // Added without a container, so it has no view.
            activity.supportFragmentManager.beginTransaction()
                .add(fragment, TAG)
                .commitAllowingStateLoss()
        }
    }
}
