package com.example.m149.net

/**
 * 描述：通用返回类结构
 */
data class ResultData<T>(val code: Int?, val status: Int?, val data: T, val message: String?)
