package helper

import android.content.Intent

/**
 * Intents built from a link.
 */
object IntentUtil {

    /**
     * A chooser that shares the link as plain text.
     */
    fun fromUrl(url: String): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, url)
        // A null title leaves the chooser with the system's default title.
        return Intent.createChooser(intent, null)
    }
}
