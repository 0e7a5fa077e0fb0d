package com.example.m149

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.example.attrs.App
import com.rentenix.ikev2.data.LogContentProvider
import com.rentenix.vpncore.VpnProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The real App, with the part of the device Robolectric leaves empty filled in before App.onCreate
 * starts its backend calls: the ANDROID_ID, the package's signing certificate and the content providers.
 */
class HostApp : App() {
    override fun onCreate() {
        // Set before super.onCreate, so the backend calls made there find an ANDROID_ID.
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "5f2b7c1d9e8a4b36")
        val signing = SigningInfo()
        shadowOf(signing).setSignatures(arrayOf(Signature("308201a2300d06092a864886f70d01010b0500")))
        // Robolectric's package info carries no signing certificate.
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signingInfo = signing
        // Android creates the manifest's content providers before Application.onCreate; Robolectric does not
        Robolectric.setupContentProvider(VpnProvider::class.java, "$packageName.vpnprovider")
        Robolectric.setupContentProvider(LogContentProvider::class.java, "$packageName.ikev2.logs")
        // one process, one Application: blankj's Utils would keep an earlier test's
        com.blankj.utilcode.util.Utils.init(this)
        // Last, so App.onCreate sees everything set up above.
        super.onCreate()
    }
}
