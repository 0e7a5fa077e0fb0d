/*
 * Encrypts and gzips the body of each non-GET request, and decodes the reply back to plain bytes
 * before Retrofit parses it. intercept reads the body and productRequestData builds the encrypted,
 * compressed payload. buildNewRequest swaps it in as a POST body, and the response is gunzipped
 * and decoded by RemoteED. GET requests pass through unchanged. An empty body, or any exception
 * during the round trip, sends a GET to the local host instead.
 */
package com.example.m149.net

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.EncodeUtils
import com.example.aescbc.RemoteED
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * 加密解密聚合工具
 */
class M149InterCepter : Interceptor {
    // 数据压缩，失败时返回原数据
    private fun compress(data: ByteArray): ByteArray {
        // On IOException the catch falls through to return the input unchanged, so a caller can't
        // tell whether compression happened.
        var byteStream: ByteArrayOutputStream? = null
        var os: GZIPOutputStream? = null
        try {
            byteStream = ByteArrayOutputStream()
            os = GZIPOutputStream(byteStream)
            os.write(data)
            os.finish()
            return byteStream.toByteArray()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            byteStream?.close()
            os?.close()
        }
        return data
    }

    // 数据解压缩
    private fun uncompress(bytes: ByteArray): ByteArray {
        // A non-gzip input throws from the GZIPInputStream constructor, and intercept's catch
        // turns that into the local-host fallback.
        ByteArrayOutputStream().use { out ->
            ByteArrayInputStream(bytes).use { bi ->
                GZIPInputStream(bi).let { ungzip ->
                    try {
                        val buffer = ByteArray(1024 * 20)
                        var n: Int
                        while ((ungzip.read(buffer).also { n = it }) > 0) {
                            out.write(buffer, 0, n)
                        }
                    } finally {
                        ungzip.close()
                        bi.close()
                        out.close()
                    }
                }
            }
            return out.toByteArray()
        }
    }


    /**
     * If the request has no body, nothing is replaced. Otherwise the new bytes keep the original
     * content type and the method becomes POST.
     */
    private fun buildNewRequest(request: Request, data: ByteArray) = request.newBuilder().apply {
        request.body?.run {
            val newBody = data.toRequestBody(contentType())
            post(newBody)
        }
    }.build()

    /**
     * 构造请求：原数据附加签名指纹后加密并压缩
     */
    private fun productRequestData(body: ByteArray): ByteArray {
        // joinToString separates several signatures with ", " before the result is base64-encoded.
        val fingerprintInfo: ByteArray = EncodeUtils.base64Encode(
            AppUtils.getAppSignaturesSHA1().joinToString()
        )
        val infoWithFingerprint: ByteArray = (String(body) + "||" + String(fingerprintInfo)).toByteArray()
        return RemoteED.encodeData(infoWithFingerprint).toByteArray()
            .let { compress(it) }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // 过滤 GET 请求
        val builder = if (request.method.equals("get", ignoreCase = true)) {
            request.newBuilder()
        } else {
            val buffer = Buffer()
            request.body?.writeTo(buffer)
            val body = buffer.readByteArray()
            // An empty body is never sent upstream.
            if (body.isEmpty()) {
                request.newBuilder().url("http://localhost")
            } else {
                val lastRequest: Request = buildNewRequest(
                    request,
                    productRequestData(body)
                )
                try {
                    val response = chain.proceed(lastRequest)
                    val responseBody = response.body?.bytes()?.let { buffer ->
                        if (buffer.isNotEmpty()) {
                            RemoteED.decodeData(String(uncompress(buffer)))
                        } else {
                            "".toByteArray()
                        }
                    }?.toResponseBody(response.body?.contentType())
                    return response.newBuilder().body(responseBody).build()
                } catch (x: Exception) {
                    request.newBuilder().url("http://localhost")
                }
            }
        }
        // get() turns every fallback into a bodiless GET.
        return chain.proceed(builder.get().build())
    }


}
