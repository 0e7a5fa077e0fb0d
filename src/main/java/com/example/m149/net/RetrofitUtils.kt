/*
 * Builds the Retrofit instance, with Gson conversion and a fresh OkHttp client that has 60-second
 * timeouts and two interceptors. Callers read `retrofit`, whose getter rebuilds both the client
 * and Retrofit on each access.
 */
package com.example.m149.net

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitUtils {
    /**
     * A JVM system property can override the base URL; without it, the fixed default is used.
     */
    private val BASE_URL = System.getProperty("liteproxy.baseUrl", "https://api.backend.example")
    val logging: HttpLoggingInterceptor = HttpLoggingInterceptor()

    private fun initClient(): OkHttpClient {
        return OkHttpClient.Builder().also {
            it.connectTimeout(60, TimeUnit.SECONDS)
            it.readTimeout(60, TimeUnit.SECONDS)
            it.writeTimeout(60, TimeUnit.SECONDS)
            it.callTimeout(60, TimeUnit.SECONDS)
            // The logging interceptor is one shared object, so each client build resets the same
            // instance to full body logging.
            logging.level = HttpLoggingInterceptor.Level.BODY
            it.addInterceptor(logging)
            // Interceptors run in the order they are added, so the log shows requests before
            // M149InterCepter handles them.
            it.addInterceptor(M149InterCepter())
        }.build()
    }

    /**
     * A custom getter with no backing field, so repeated reads create separate clients and
     * connection pools.
     */
    val retrofit: Retrofit
        get() = Retrofit.Builder().apply {
            client(initClient())
            baseUrl(BASE_URL)
            addConverterFactory(GsonConverterFactory.create())
        }.build()
}
