/*
 * Stand-in for the project's own string de-obfuscator (common.teatool), which hides its keys from a reader: it
 * decodes nothing and gives the bytes back as UTF-8 text as they are (the word lists' empty key gives "").
 */
package com.wellevex.common.teatool

class ObfucateStringUtil {
    fun decrypt(data: ByteArray): String = String(data, Charsets.UTF_8)
}
