/*
 * Each of the sixteen digest bytes becomes two hex digits, so the result is always 32 characters;
 * the text is encoded as UTF-8.
 */
package com.lorroza.miniscan.utils

import java.security.MessageDigest

object HashUtils {

    //MD5 的十六进制小写串
    fun hash(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
