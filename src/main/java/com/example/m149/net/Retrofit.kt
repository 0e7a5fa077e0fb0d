/*
 * Runs a receiver value through a one-item flow on the IO dispatcher and reports it to a callback
 * with a success flag. Upstream errors are only logged. ResultData values count as successful when
 * code or status is 200, and any other type always counts as successful.
 */
package com.example.m149.net

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

suspend fun <T> T.request(
    action: (T, Long, Boolean) -> Unit = { _, _, _ -> },
    time: Long = 0L
) {
    withContext(Dispatchers.IO) {
        flow {
            emit(this@request)
        }.flowOn(Dispatchers.IO).catch { err ->
            Log.e("Net149", "${err.message}")
        }.collect {
            if (it is ResultData<*>) {
                // Either field equal to 200 is enough. For example, code 0 with status 200 still
                // passes true, and `time` is handed through unchanged.
                if (it.code == 200 || it.status == 200)
                    action(it, time, true)
                else {
                    action(it, time, false)
                    Log.e("Net149", "RequestError :${it.status}")
                }
            } else {
                action(it, time, true)
            }
        }
    }
}
