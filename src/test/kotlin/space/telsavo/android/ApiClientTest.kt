package space.telsavo.android

import java.io.File
import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.FamilyServer

class ApiClientTest {
    companion object {
        /**
         * URL.setURLStreamHandlerFactory may be called only once per JVM, so it runs once for the
         * class rather than before each test.
         */
        @BeforeAll
        @JvmStatic
        fun sendPatchLikeAndroid() = URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
    }

    private val server = FamilyServer(JSONObject(File("stubs/families.json").readText()))
    private val apiUrl = "${server.url}/"
    private val api = ApiClient()
    private val here = LocationPoint(48.137154, 11.576124, 7.5f, "gps", "2026-12-12T10:00:00Z")
    /**
     * A null accuracy and a non-gps source check that both fields come back from the snapshot
     * exactly as they were posted.
     */
    private val there = LocationPoint(52.52, 13.405, null, "network", "2026-12-12T10:05:00Z")

    private fun config(memberId: String, token: String? = null, code: String = "FAM123") =
        EngineConfig(apiUrl, code, memberId, token, null, false, true)

    private fun member(id: String) = api.getFamilyMembers(config("member-ben")).first { it.id == id }

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun `joining waits for the admin's approval, then re-links the device`() {
        val device = JSONObject().put("model", "Pixel 8").put("androidId", "a1b2c3")
        // A device the family does not know gets only a pending request, so the device is not yet
        // recognised.
        val joined = api.requestJoin(apiUrl, "FAM123", "Clara", "daughter", device, here)
        assertNull(joined.approvedConfig)
        assertNull(api.checkJoinApproval(apiUrl, joined.pendingJoin))
        assertNull(api.checkApprovedDevice(apiUrl, "FAM123", device))

        server.approve(joined.pendingJoin.requestId)
        val config = api.checkJoinApproval(apiUrl, joined.pendingJoin)!!
        assertEquals(EngineConfig(server.url, "FAM123", config.memberId, null, null, false, true), config)
        assertEquals("Clara", member(config.memberId).name)
        assertEquals(config, api.checkApprovedDevice(apiUrl, "FAM123", device))
        // Once the device is linked, joining again returns the config at once, even without a
        // location.
        assertEquals(config, api.requestJoin(apiUrl, "FAM123", "Clara", "daughter", device, null).approvedConfig)

        // An unknown family code surfaces as IllegalStateException carrying the server's error
        // text.
        val error = assertThrows<IllegalStateException> { api.requestJoin(apiUrl, "NOPE00", "Eve", "aunt", device, null) }
        assertEquals("Family not found", error.message)
    }

    @Test
    fun `shared locations show in the family snapshot`() {
        assertTrue(api.postLocation(config("member-ben"), here))
        // When a token is given, the server checks it; a wrong token makes postLocation return
        // false instead of throwing.
        assertTrue(api.postLocation(config("member-anna", "token-anna"), there))
        assertFalse(api.postLocation(config("member-anna", "wrong-token"), here))

        val ben = member("member-ben")
        assertEquals(here, ben.latestLocation)
        assertEquals("active", ben.status)
        assertEquals(here.timestamp, ben.lastSeenAt)
        assertEquals(there, member("member-anna").latestLocation)
        assertNull(member("member-dora").latestLocation)
        // member-carl belongs to OTHER9, so the FAM123 snapshot is refused and ApiClient throws.
        assertThrows<IllegalStateException> { api.getFamilyMembers(config("member-carl")) }
    }

    @Test
    fun `relayed bluetooth packets land as the member's location`() {
        val own = BlePacket("packet-1", "FAM123", Crypto.familyHash("FAM123"), "member-ben", here, 3)
        val foreign = BinaryLocationProtocol.encode(BlePacket("packet-2", "OTHER9", Crypto.familyHash("OTHER9"), "member-carl", there, 3))
        val relay = config("member-anna")
        assertTrue(api.relayBlePacket(relay, BinaryLocationProtocol.decode(BinaryLocationProtocol.encode(own), "FAM123")!!))
        // member-anna relays a packet from another family without knowing its code, using only the
        // envelope.
        assertTrue(api.relayBleEnvelope(relay, BinaryLocationProtocol.decodeEnvelope(foreign)!!))

        // Both relay paths store the location with source "bluetooth", whatever source the sender
        // gave.
        assertEquals(here.copy(source = "bluetooth"), member("member-ben").latestLocation)
        val carl = api.getFamilyMembers(config("member-carl", code = "OTHER9")).single()
        assertEquals(there.copy(source = "bluetooth"), carl.latestLocation)
    }

    @Test
    fun `alerts reach the family server`() {
        val ben = config("member-ben")
        assertTrue(api.sendHelp(ben, here))
        // Help without a location posts no latitude, as checked on alerts[1].
        assertTrue(api.sendHelp(ben, null))
        assertTrue(api.sendDropAlert(ben, "Ben", here, "2026-12-12T10:01:00Z"))
        // A blank name falls back to "Family member" in the drop alert title, as checked on
        // alerts[3].
        assertTrue(api.sendDropAlert(ben, " ", null, "2026-12-12T10:02:00Z"))
        assertTrue(api.requestMemberLocation(ben, "member-anna"))
        assertTrue(api.sendTrackingStopped(ben))
        assertFalse(api.requestMemberLocation(ben, "member-carl"))
        assertFalse(api.sendHelp(config("member-carl"), here))

        val alerts = server.family("FAM123").getJSONArray("alerts").map { it as JSONObject }
        assertEquals(listOf("help", "help", "drop", "drop", "location-request", "tracking-stopped"), alerts.map { it.getString("type") })
        assertEquals(here.latitude, alerts[0].getDouble("latitude"))
        assertFalse(alerts[1].has("latitude"))
        assertEquals("\u26a0\ufe0f Drop Alert \u2014 Ben", alerts[2].getString("title"))
        assertEquals("https://maps.google.com/?q=${here.latitude},${here.longitude}", alerts[2].getString("mapsUrl"))
        assertEquals("\u26a0\ufe0f Drop Alert \u2014 Family member", alerts[3].getString("title"))
        assertEquals("member-anna", alerts[4].getString("targetMemberId"))
        assertEquals("tracking_stopped", member("member-ben").status)
    }

    @Test
    fun `phone numbers are saved for known members only`() {
        assertTrue(api.savePhone(config("member-ben"), "+49 151 2345678"))
        assertEquals("+49 151 2345678", server.member(server.family("FAM123"), "member-ben").getString("phone"))
        assertFalse(api.savePhone(config("member-nobody"), "+49 151 2345678"))
    }

    @Test
    fun `a newer direct update is offered with an absolute apk url`() {
        val update = api.getLatestAndroidUpdate(apiUrl, BuildConfig.VERSION_CODE.toLong(), BuildConfig.APPLICATION_ID)!!
        assertEquals(3L, update.versionCode)
        assertEquals("${server.url}/downloads/app-0.2.0.apk", update.apkUrl)
        // A version code of 3, equal to the release's, gets null: only a strictly newer version is
        // offered.
        assertNull(api.getLatestAndroidUpdate(apiUrl, 3L, BuildConfig.APPLICATION_ID))

        // The server returns this same release object, so removing apkUrl here changes the next
        // reply.
        server.release!!.remove("apkUrl")
        val error = assertThrows<IllegalStateException> { api.getLatestAndroidUpdate(apiUrl, 2L, BuildConfig.APPLICATION_ID) }
        assertEquals("Update response is missing apkUrl", error.message)
    }
}
