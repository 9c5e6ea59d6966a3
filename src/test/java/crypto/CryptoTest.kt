/*
 * Checks the crypto helpers against fixed expected outputs: md5hex gives a lowercase hex digest,
 * and hmac gives a 64-character hex string for a key and a message. The AES test rebuilds the
 * cipher by hand to pin down what aes must produce. That is AES/CBC with PKCS5 padding, a key that
 * is the SHA-256 of the first argument, an IV taken from the third argument's bytes, and a Base64
 * result.
 */
package crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CryptoTest {

    @Test
    fun digestsMatchKnownVectors() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".md5hex())
        assertEquals(
            "f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
            hmac("key", "The quick brown fox jumps over the lazy dog")
        )
    }

    @Test
    fun aesOpensWithTheDocumentedKeyAndIv() {
        // the default api key is 12 characters: the IV is padded to 16 bytes
        val sealed = aes("instance-key", "pässword", "YOUR_API_KEY")
        // SHA-256 yields 32 bytes, so SecretKeySpec holds a 256-bit AES key.
        val key = MessageDigest.getInstance("SHA-256").digest("instance-key".toByteArray())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            // copyOf(16) fills the four missing bytes with zeros.
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec("YOUR_API_KEY".toByteArray().copyOf(16)))
        }
        // Kotlin's toByteArray and String(bytes) both use UTF-8, so the non-ASCII "ä" must survive
        // the round trip.
        assertEquals("pässword", String(cipher.doFinal(Base64.getDecoder().decode(sealed))))
        // Changing only the key changes the ciphertext, so the key really goes into the cipher.
        assertNotEquals(sealed, aes("other-key", "pässword", "YOUR_API_KEY"))
    }
}
