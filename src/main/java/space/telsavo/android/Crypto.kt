package space.telsavo.android

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Family encryption of Bluetooth payloads. The key and the clear familyHash are both derived
 * from the family code, each under its own label, so the hash does not give the key away.
 */
object Crypto {
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    /**
     * Takes the first 16 of the 32 SHA-256 bytes as 32 lowercase hex characters; a negative byte
     * still gives two digits.
     */
    fun familyHash(familyCode: String): String =
        digest("family-hash:", familyCode).take(16).joinToString("") { "%02x".format(it) }

    fun encryptForFamily(familyCode: String, plaintext: ByteArray): EncryptedPayload {
        // A fresh random 12-byte nonce per call, because GCM must never reuse a nonce under the
        // same key.
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        return EncryptedPayload(nonce, cipher(Cipher.ENCRYPT_MODE, familyCode, nonce).doFinal(plaintext))
    }

    /** Throws (AEADBadTagException) when the payload was not sealed with this family's code. */
    fun decryptForFamily(familyCode: String, payload: EncryptedPayload): ByteArray =
        cipher(Cipher.DECRYPT_MODE, familyCode, payload.nonce).doFinal(payload.ciphertext)

    private fun cipher(mode: Int, familyCode: String, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The key is the full 32-byte digest, so AES-256.
            init(mode, SecretKeySpec(digest("family-key:", familyCode), "AES"), GCMParameterSpec(TAG_BITS, nonce))
        }

    /**
     * The label prefix keeps the key and the familyHash from being the same digest.
     */
    private fun digest(label: String, familyCode: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest((label + familyCode).toByteArray(Charsets.UTF_8))
}
