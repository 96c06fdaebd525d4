package expo.modules.pushservice

import java.security.MessageDigest

// SHA-256 of a string as lowercase hex.
object Hashing {
    /**
     * Each byte becomes two hex digits, so the result is always 64 characters.
     */
    fun sha256Hex(s: String): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
