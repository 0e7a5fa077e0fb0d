package dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window

/**
 * A title-less dialog whose content is one layout; callers look its views up by id.
 */
class AppDialog(context: Context) : Dialog(context) {

    fun setLayout(layoutId: Int) {
        // Must come before setContentView, which otherwise makes requestWindowFeature throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(layoutId)
    }

    /**
     * The views callers ask for are in the layout set by setLayout, so the result is not null.
     */
    override fun <T : View> findViewById(id: Int): T {
        // An id missing from the layout throws NullPointerException here instead of returning
        // null.
        return super.findViewById<T>(id)!!
    }
}
