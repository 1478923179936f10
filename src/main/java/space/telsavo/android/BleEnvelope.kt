/*
 * Cleartext BLE envelope, with nonce and ciphertext held as Base64 text.
 */
package space.telsavo.android

data class BleEnvelope(
    val packetId: String,
    val familyHash: String,
    val nonce: String,
    val ciphertext: String,
    val ttl: Int,
    val createdAtMillis: Long = System.currentTimeMillis()
)
