/*
 * Builds full-width AppDialog instances from layouts and wires their buttons to callbacks or to
 * the rating flow. A low rating opens an email chooser and a high one opens the app's store page.
 * The rating path also stores an "isRating" flag in KvStore and dismisses the dialog. The double
 * and single dialogs leave dismissal to the caller's callbacks.
 */
package com.example.m149.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.example.attrs.RatingView
import com.rentenix.liteproxy.R
import dialog.AppDialog
import storage.KvStore

object DialogUtil {

    /**
     * Returns the dialog without showing it. Both `ok` and `cancel` receive the dialog, so each
     * must dismiss it if it should close.
     */
    fun createDoubleDialog(
        context: Context, content: String = "", oktext: String = "Continue",
        title: String = "",
        cancelText: String = "Cancel",
        ok: (AppDialog) -> Unit = {},
        cancel: (AppDialog) -> Unit = {},
        showCancel: Boolean = true
    ): AppDialog {
        val dialog = AppDialog(context)
        dialog.setLayout(R.layout.dialog_double)

        // The window width is set to MATCH_PARENT after the layout is applied, because the default
        // dialog width is narrower than the screen.
        val window = dialog.window
        val params = window?.attributes
        params?.width = WindowManager.LayoutParams.MATCH_PARENT // 设置 dialog 的宽度为充满屏幕
        window?.attributes = params

        val titleView = dialog.findViewById<TextView>(com.goodl.aes.R.id.title)

        titleView.text = title

        val textView = dialog.findViewById<TextView>(R.id.textView)
        textView.text = content



        val okButton = dialog.findViewById<Button>(R.id.button)
        okButton.setOnClickListener{
            ok.invoke(dialog)
        }
        okButton.text = oktext

        val cancelAction = dialog.findViewById<FrameLayout>(R.id.cancel_action)
        val cancletext = dialog.findViewById<TextView>(R.id.cancletext)
        cancletext.text = cancelText
        // GONE rather than INVISIBLE removes the cancel area from the layout, so only the OK
        // button takes space when `showCancel` is false.
        cancelAction.visibility = if (showCancel) View.VISIBLE else View.GONE
        cancelAction.setOnClickListener {
            cancel.invoke(dialog)
        }
        return dialog
    }

    /**
     * There is no cancel path, so only the OK callback can close the dialog.
     */
    fun createSingleDialog(
        context: Context, ok: (AppDialog) -> Unit
    ): AppDialog {
        val dialog = AppDialog(context)
        dialog.setLayout(R.layout.dialog_single)

        val window = dialog.window
        val params = window?.attributes
        params?.width = WindowManager.LayoutParams.MATCH_PARENT // 设置 dialog 的宽度为充满屏幕
        window?.attributes = params

        val okButton = dialog.findViewById<Button>(R.id.button)
        okButton.setOnClickListener{
            ok.invoke(dialog)
        }
        return dialog
    }

    fun createRatingDialog(
        context: Context
    ): AppDialog {
        val dialog = AppDialog(context)
        dialog.setLayout(R.layout.dialog_rating)

        val window = dialog.window
        val params = window?.attributes
        params?.width = WindowManager.LayoutParams.MATCH_PARENT // 设置 dialog 的宽度为充满屏幕
        window?.attributes = params

        // The close icon dismisses the dialog directly without recording a rating.
        val closeButton = dialog.findViewById<ImageView>(R.id.close)
        closeButton.setOnClickListener{
            dialog.dismiss()
        }
        val ratingView = dialog.findViewById<RatingView>(R.id.ratingView)
        ratingView.setOnRatingChangeListener(RatingListener(context, dialog))
        return dialog
    }

    /**
     * Ratings of 3 or below go to email feedback and higher ones go to the store. For example, 3.0
     * sends email while 3.5 opens the market. For the store path, `context` must be an Activity
     * because it is cast.
     */
    class RatingListener(private val context: Context, private val dialog: AppDialog) : RatingView.OnRatingChangeListener {
        override fun onRatingChanged(rating: Float) {
            if (rating <= 3) {
                sendEmail(context, "feedback@mail.example")
            } else {
                openAppMarket(context as Activity)
            }
            // The flag is written on both paths, before dismissal, whichever destination was
            // chosen.
            KvStore.put("isRating", true)
            dialog.dismiss()
        }
    }


    /**
     * Any failure while starting the chooser is caught and printed instead of being thrown to the
     * caller.
     */
    fun sendEmail(context: Context, address: String) {
        try {
            val uri = Uri.parse("mailto:$address")
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            intent.putExtra(Intent.EXTRA_EMAIL, uri)
            context.startActivity(Intent.createChooser(intent, "Select Email App"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Tries the market: URI first and falls back to the Play web URL when no activity resolves it.
     * If neither resolves, it shows a toast and returns without starting anything. By default it
     * targets the calling app's own package.
     */
    fun openAppMarket(activity: Activity, packageName: String = activity.packageName) {
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK starts the store or browser in its own task, separate from the calling
        // activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse("market://details?id=$packageName")
        if (intent.resolveActivity(activity.packageManager) == null) {
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            if (intent.resolveActivity(activity.packageManager) == null) {
                Toast.makeText(activity, "You don't have an app market installed, not even a browser!", Toast.LENGTH_SHORT).show()
                return
            }
        }
        activity.startActivity(intent)
    }

}
