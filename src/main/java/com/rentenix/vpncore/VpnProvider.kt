/*
 * Acts as a startup hook. Android creates a ContentProvider when the app process starts, and
 * onCreate uses that moment to initialise VpnSdk with the provider's context.
 */
package com.rentenix.vpncore

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.database.Cursor

class VpnProvider : ContentProvider() {
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        TODO("Not yet implemented")
    }

    override fun getType(uri: Uri): String? {
        TODO("Not yet implemented")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        TODO("Not yet implemented")
    }

    override fun onCreate(): Boolean {
        // The provider is attached by the time onCreate runs, so context is set here, and
        // returning true reports a successful load.
        VpnSdk.initialize(context!!)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        TODO("Not yet implemented")
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        TODO("Not yet implemented")
    }

}
