package callback

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Hands the answer of the VPN permission dialog back to the coroutine waiting for it.
 */
class PermissionCallback(private val cont: CancellableContinuation<Boolean>) {

    // A cancelled or already resumed wait ignores the answer.
    fun onResult(granted: Boolean) {
        // Resuming a continuation a second time throws IllegalStateException, so a late or
        // repeated answer has to be dropped here.
        if (cont.isActive) cont.resume(granted)
    }
}
