/*
 * Turns location packets into a two-layer JSON format and back. The inner JSON holds the location
 * fields and is encrypted with the family code. Its nonce and ciphertext are carried as Base64
 * text in an outer versioned envelope, alongside the family hash, ttl and creation time in clear.
 * encodeEnvelope and decodeEnvelope work on envelopes without needing the family code, while
 * decode adds the family-hash check, decryption and ttl decrement.
 */
package space.telsavo.android

import java.util.Base64

import org.json.JSONObject

object BinaryLocationProtocol {
    const val SERVICE_UUID = "6d6f6c65-7368-4246-4e44-4c4f43415445"
    const val PACKET_CHARACTERISTIC_UUID = "6d6f6c65-7368-4246-4e44-5041434b4554"
    private const val VERSION = 1

    fun encode(packet: BlePacket): ByteArray {
        return encodeEnvelope(envelopeFromPacket(packet))
    }

    fun envelopeFromPacket(packet: BlePacket): BleEnvelope {
        // Only this inner object is encrypted. A null accuracy makes put drop the key, which
        // decode reads back as null through isNull.
        val inner = JSONObject()
            .put("packetId", packet.packetId)
            .put("memberId", packet.memberId)
            .put("lat", packet.location.latitude)
            .put("lng", packet.location.longitude)
            .put("accuracy", packet.location.accuracy)
            .put("timestamp", packet.location.timestamp)
            .put("createdAt", packet.createdAtMillis)

        val encrypted = Crypto.encryptForFamily(packet.familyCode, inner.toString().toByteArray(Charsets.UTF_8))
        return BleEnvelope(
            packetId = packet.packetId,
            familyHash = packet.familyHash,
            nonce = Base64.getEncoder().encodeToString(encrypted.nonce),
            ciphertext = Base64.getEncoder().encodeToString(encrypted.ciphertext),
            ttl = packet.ttl,
            createdAtMillis = packet.createdAtMillis
        )
    }

    fun encodeEnvelope(envelope: BleEnvelope): ByteArray {
        // The "v" field lets decodeEnvelope reject envelopes of any other version.
        return JSONObject()
            .put("v", VERSION)
            .put("packetId", envelope.packetId)
            .put("familyHash", envelope.familyHash)
            .put("nonce", envelope.nonce)
            .put("ciphertext", envelope.ciphertext)
            .put("ttl", envelope.ttl)
            .put("createdAt", envelope.createdAtMillis)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    fun decodeEnvelope(data: ByteArray): BleEnvelope? {
        // Malformed JSON or a missing string field throws here rather than returning null.
        val payload = JSONObject(String(data, Charsets.UTF_8))
        // optInt yields 0 for a missing "v", so such envelopes are rejected because VERSION is 1.
        if (payload.optInt("v") != VERSION) {
            return null
        }
        // A missing ttl also reads as 0 and is rejected.
        val ttl = payload.optInt("ttl")
        if (ttl <= 0) {
            return null
        }

        // A missing createdAt falls back to the time of receipt.
        return BleEnvelope(
            packetId = payload.getString("packetId"),
            familyHash = payload.getString("familyHash"),
            nonce = payload.getString("nonce"),
            ciphertext = payload.getString("ciphertext"),
            ttl = ttl,
            createdAtMillis = payload.optLong("createdAt", System.currentTimeMillis())
        )
    }

    fun decode(data: ByteArray, localFamilyCode: String): BlePacket? {
        val envelope = decodeEnvelope(data) ?: return null
        // Packets from other families are dropped by hash comparison before any decryption is
        // attempted.
        if (envelope.familyHash != Crypto.familyHash(localFamilyCode)) {
            return null
        }

        val encrypted = EncryptedPayload(
            nonce = Base64.getDecoder().decode(envelope.nonce),
            ciphertext = Base64.getDecoder().decode(envelope.ciphertext)
        )
        val plaintext = Crypto.decryptForFamily(localFamilyCode, encrypted)
        val inner = JSONObject(String(plaintext, Charsets.UTF_8))
        val ttl = envelope.ttl
        if (ttl <= 0) {
            return null
        }

        val location = LocationPoint(
            latitude = inner.getDouble("lat"),
            longitude = inner.getDouble("lng"),
            accuracy = if (inner.isNull("accuracy")) null else inner.getDouble("accuracy").toFloat(),
            source = "bluetooth",
            timestamp = inner.getString("timestamp")
        )

        // packetId and createdAt come from the encrypted inner JSON, not the cleartext envelope.
        // The ttl is decremented, so an envelope with ttl 3 gives a packet with ttl 2, and ttl 1
        // gives 0.
        return BlePacket(
            packetId = inner.getString("packetId"),
            familyCode = localFamilyCode,
            familyHash = envelope.familyHash,
            memberId = inner.getString("memberId"),
            location = location,
            ttl = ttl - 1,
            createdAtMillis = inner.optLong("createdAt", System.currentTimeMillis())
        )
    }
}
