/*
 * Shows a full-screen privacy notice in Compose, drawn edge to edge under a transparent status
 * bar. onCreate stacks a dark background, the notice panel from PrivacyContent inset by safe
 * drawing padding, and a header image near the top that overlaps the panel. The panel shows
 * privacy.html from assets in a classic TextView inside a scrolling area. The close icon only
 * finishes the activity, while Agree stores isFirst as false in KvStore, opens NewStartActivity
 * and then finishes.
 */
package com.example.m149.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import androidx.core.view.WindowCompat
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ResourceUtils
import com.rentenix.liteproxy.R
import storage.KvStore

class PrivacyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BarUtils.transparentStatusBar(this)
        // Together with the transparent status bar, this lets content draw behind the system bars,
        // so the panel below needs safeDrawingPadding to stay clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            Box(modifier = Modifier
                .fillMaxSize()
                .background(color = Color(0xff101a32)),
                contentAlignment = Alignment.TopStart) {
                Box(modifier = Modifier.safeDrawingPadding()) {
                    PrivacyContent()
                }
                // Declared after the panel, so it is drawn on top of it. It sits outside the safe
                // drawing inset, so its spacer fraction is taken from the full screen height.
                Column(modifier = Modifier.align(Alignment.TopCenter)) {
                    // Takes 8% of the height, for example 64dp on an 800dp screen. The panel
                    // starts lower, at 12% of its inset height, so the image overlaps the panel's
                    // top edge.
                    Spacer(
                        modifier = Modifier
                            .fillMaxHeight(0.08f)
                    )
                    Image(
                        painter = painterResource(
                            id = R.drawable.pic_privacy_zs
                        ), contentDescription = "",
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                    )
                }


            }


        }
    }

    @Composable
    fun PrivacyContent() {
        // No size modifier, so the children take their size from the constraints of the inset Box.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Leaves a gap above the rounded panel, for example about 91dp when 760dp is
            // available.
            Spacer(
                modifier = Modifier
                    .fillMaxHeight(0.12f)
            )
            // Takes the height left after the spacer. Only the top corners are rounded, so the
            // panel runs to the bottom edge.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        color = Color(0xff162344), shape = RoundedCornerShape(
                            topStart = 24.dp, topEnd = 24.dp
                        )
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Closing does not write isFirst, so the stored value stays as it was.
                Image(
                    painter = painterResource(R.drawable.ic_i_close),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(top = 10.dp, end = 20.dp)
                        .clickable {
                            finish()
                        }
                        .align(Alignment.End)
                )
                Text(
                    "Your privacy is Important",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = Color(0xffffffff), fontSize = 16.sp
                )
                // The weight gives the scroll area whatever height remains after the icon, the
                // title and Agree. This keeps Agree on screen and gives verticalScroll a bounded
                // height.
                Column(modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    // The update block runs on the first composition and again on recompositions.
                    // Each run reads the asset and parses the HTML on the main thread.
                    AndroidView(
                        factory = { TextView(it) },
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(start = 15.dp, top = 30.dp, end = 15.dp),
                        update = {
                            val cont = ResourceUtils.readAssets2String(
                                "privacy.html"
                            )
                            it.text = HtmlCompat.fromHtml(
                                cont,
                                HtmlCompat.FROM_HTML_MODE_COMPACT
                            )
                            it.setTextColor(android.graphics.Color.parseColor("#ffffff"))
                        })
                }

                // Modifier order matters here. Clickable comes first, so the outer 25dp padding is
                // also tappable. That padding acts as a margin outside the gradient, and the inner
                // 14dp padding sits inside it. The button is 60% of the panel width.
                Text(
                    "Agree", modifier = Modifier
                        .clickable {
                            // Remember that the privacy notice was accepted
                            KvStore.putBoolean("isFirst", false)
                            // The next screen is started before finish() so that the privacy
                            // screen does not stay on the back stack.
                            startActivity(
                                Intent(
                                    this@PrivacyActivity,
                                    NewStartActivity::class.java
                                )
                            )
                            finish()
                        }
                        .fillMaxWidth(0.6f)
                        .align(Alignment.CenterHorizontally)
                        .padding(vertical = 25.dp)
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    Color(0xFF7BD5DA), Color(0xFF5AA0E2)
                                )
                            ), shape = RoundedCornerShape(25.dp)
                        )
                        .padding(vertical = 14.dp),
                    color = Color(0xff1a1a1a),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )


            }

        }
    }
}
