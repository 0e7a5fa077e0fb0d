package com.example.aescbc

import biz.source_code.base64Coder.Base64Coder
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The backend protocol's body encoding: AES/CBC/PKCS5Padding with the app's key and IV (the ones
 * AesUtil uses), written as Base64 text. decodeData throws on text that is not Base64 or does not
 * decrypt to a correctly padded message.
 */
object RemoteED {
    /**
     * The key text is 32 UTF-8 bytes, which selects AES-256.
     */
    private val keySpec = SecretKeySpec("12345678901234567890312345679012".toByteArray(Charsets.UTF_8), "AES")
    /**
     * The IV must be 16 bytes, the AES block size; this text is 16 ASCII digits.
     */
    private val ivSpec = IvParameterSpec("1234567890123456".toByteArray(Charsets.UTF_8))

    /**
     * A new Cipher is made per call because a Cipher holds state between calls and is not meant to
     * be shared across threads.
     */
    private fun cipher(mode: Int): Cipher =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, keySpec, ivSpec) }

    @JvmStatic
    fun encodeData(data: ByteArray): String =
        String(Base64Coder.encode(cipher(Cipher.ENCRYPT_MODE).doFinal(data)))

    @JvmStatic
    fun decodeData(data: String): ByteArray =
        cipher(Cipher.DECRYPT_MODE).doFinal(Base64Coder.decode(data))
}
