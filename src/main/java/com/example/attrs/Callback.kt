/*
 * Declares a listener with two outcomes, success and failure, carrying no payload.
 */
package com.example.attrs

interface Callback {
    fun onSuccess()
    fun onFailure()
}
