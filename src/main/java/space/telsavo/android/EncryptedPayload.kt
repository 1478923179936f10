package space.telsavo.android

/**
 * AES-GCM output: the ciphertext carries its authentication tag at the end.
 */
class EncryptedPayload(val nonce: ByteArray, val ciphertext: ByteArray)
