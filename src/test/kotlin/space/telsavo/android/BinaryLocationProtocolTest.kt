/*
 * Checks that BinaryLocationProtocol round-trips a packet for its own family. The encoded text
 * must not show the member id or the coordinates. A decoded packet has one hop spent and source
 * "bluetooth". Packets for another family, packets with another version and packets with no hops
 * left are dropped.
 */
package space.telsavo.android

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BinaryLocationProtocolTest {
    private val location = LocationPoint(48.137154, 11.576124, 7.5f, "gps", "2026-12-12T10:00:00Z")
    private val packet = BlePacket("pkt-1", "FAM123", Crypto.familyHash("FAM123"), "member-42", location, 3, 1_700_000_000_000)

    @Test
    fun `packet comes back for its own family with one hop spent`() {
        val bytes = BinaryLocationProtocol.encode(packet)
        val text = String(bytes, Charsets.UTF_8)
        assertFalse(text.contains("member-42") || text.contains("48.13") || text.contains("11.57"))

        val decoded = BinaryLocationProtocol.decode(bytes, "FAM123")!!
        assertEquals(packet.copy(location = location.copy(source = "bluetooth"), ttl = 2), decoded)
    }

    @Test
    fun `another family, another version and a spent ttl are dropped`() {
        val bytes = BinaryLocationProtocol.encode(packet)
        assertNull(BinaryLocationProtocol.decode(bytes, "OTHER9"))
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        assertNull(BinaryLocationProtocol.decodeEnvelope(json.put("v", 2).toString().toByteArray()))
        // put changes json in place, so v is reset to 1 and only the ttl of 0 causes the drop.
        assertNull(BinaryLocationProtocol.decodeEnvelope(json.put("v", 1).put("ttl", 0).toString().toByteArray()))
    }
}
