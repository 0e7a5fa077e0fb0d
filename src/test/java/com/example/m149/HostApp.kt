package com.example.m149

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.example.attrs.App
import org.robolectric.Shadows.shadowOf

/**
 * The real App, with the part of the device Robolectric leaves empty filled in before App.onCreate
 * starts its backend calls: the ANDROID_ID and the package's signing certificate.
 */
class HostApp : App() {
    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "5f2b7c1d9e8a4b36")
        val signing = SigningInfo()
        shadowOf(signing).setSignatures(arrayOf(Signature("308201a2300d06092a864886f70d01010b0500")))
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signingInfo = signing
        super.onCreate()
    }
}
