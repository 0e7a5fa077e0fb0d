// Plain stand-in for the Google Mobile Ads SDK's start-up result (InitializationStatus) and its
// listener; the stand-in SDK has no mediation adapters to report on.
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
