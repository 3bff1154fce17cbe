package com.telvavo.cdm.data.cache

import java.security.MessageDigest

/**
 * Lowercase hex MD5 of the UTF-8 bytes, always 32 characters.
 */
private fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    val digest = md.digest(this.toByteArray())
    return digest.joinToString("") { "%02x".format(it) }
}
