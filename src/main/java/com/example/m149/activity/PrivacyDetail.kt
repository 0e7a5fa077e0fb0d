/*
 * Displays the bundled privacy policy. It reads privacy.html from assets as a string, parses it as
 * compact-mode HTML, and sets the result into the content TextView of activity_detail, shown under
 * a transparent status bar.
 */
package com.example.m149.activity

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ResourceUtils
import com.rentenix.liteproxy.R

class PrivacyDetail: Activity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BarUtils.transparentStatusBar(this)
        setContentView(R.layout.activity_detail)
        findViewById<TextView>(com.goodl.aes.R.id.content)!!.text = HtmlCompat.fromHtml(ResourceUtils.readAssets2String("privacy.html"),HtmlCompat.FROM_HTML_MODE_COMPACT)
    }
}
