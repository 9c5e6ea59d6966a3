package crypto

import org.apache.commons.codec.binary.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/*
 * Algorithms of the login protocol (standard JDK ones; the login server uses the same):
 * - md5hex: MD5 of the UTF-8 bytes, as 32 lower-case hex digits.
 * - hmac: HmacSHA256 keyed with the UTF-8 bytes of key, over the UTF-8 bytes of data, as 64
 *   lower-case hex digits; null when no MAC can be made (e.g. an empty key).
 * - aes: AES/CBC/PKCS5Padding. The AES-256 key is SHA-256 of the UTF-8 bytes of key; the IV is
 *   the UTF-8 bytes of iv, cut or padded with zero bytes to 16. The result is the standard Base64
 *   (no line breaks) of the cipher text.
 */

fun String.md5hex(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8)).toHex()

fun hmac(key: String, data: String): String? =
    try {
        Mac.getInstance("HmacSHA256")
            .apply { init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256")) }
            .doFinal(data.toByteArray(Charsets.UTF_8))
            .toHex()
    } catch (e: Exception) {
        null
    }

fun aes(key: String, plain: String, iv: String): String =
    Cipher.getInstance("AES/CBC/PKCS5Padding")
        .apply { init(Cipher.ENCRYPT_MODE, aesKey(key), aesIv(iv)) }
        .doFinal(plain.toByteArray(Charsets.UTF_8))
        .let { Base64.encodeBase64(it).toString(Charsets.UTF_8) }

internal fun aesKey(key: String) =
    SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")

internal fun aesIv(iv: String) =
    IvParameterSpec(iv.toByteArray(Charsets.UTF_8).copyOf(16))

private fun ByteArray.toHex(): String =
    joinToString("") { "%02x".format(it) }
