package com.example.m149.net

import com.example.m149.bean.ConfigBean
import com.example.m149.bean.VpsBean
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Every call is a POST whose body defaults to the shared device fields from getCommonBody(),
 * so callers normally pass nothing.
 */
interface ApiService {

    /**
     * url:  /client/useserver
     * 作用: 上传状态接口
     */
    @POST("/client/useserver")
    suspend fun upState(@Body params: JsonObject = getCommonBody()): ResponseBody

    /**
     * url:  /report/values
     * 作用: 上传价值接口
     */
    @POST("/report/values")
    suspend fun upAdValue(@Body params: JsonObject = getCommonBody()): ResponseBody

    /**
     * url:  /conf
     * 作用: 获取配置接口
     */
    @POST("/conf")
    suspend fun getConfig(@Body params: JsonObject = getCommonBody()): ResultData<ConfigBean>

    /**
     * Like getConfig, the reply is parsed as ResultData, so the interceptor must already have
     * decompressed and decoded it.
     */
    @POST("/new/vpslist")
    suspend fun getVps(@Body params: JsonObject = getCommonBody()): ResultData<VpsBean>
}
