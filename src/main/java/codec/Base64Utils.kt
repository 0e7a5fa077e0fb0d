package codec

import biz.source_code.base64Coder.Base64Coder

object Base64Utils {

    /**
     * Base64 of the UTF-8 bytes of [text], as ASCII bytes.
     */
    @JvmStatic
    fun base64Encode(text: String): ByteArray =
        String(Base64Coder.encode(text.toByteArray(Charsets.UTF_8))).toByteArray(Charsets.US_ASCII)
}
