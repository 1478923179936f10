/*
 * The start: runs each job of this core once, against the family server at the given API URL
 * (the README starts the stand-in in stubs/ for it). Arguments:
 * apiUrl familyCode name relation phone latitude longitude
 */
package example

import java.net.URL
import java.time.Instant
import java.util.UUID
import kotlin.system.exitProcess
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.json.JSONObject
import space.telsavo.android.ApiClient
import space.telsavo.android.BinaryLocationProtocol
import space.telsavo.android.BlePacket
import space.telsavo.android.BuildConfig
import space.telsavo.android.Crypto
import space.telsavo.android.EngineConfig
import space.telsavo.android.LocationPoint

fun main(args: Array<String>) {
    // Latitude and longitude are read by index, so fewer than seven arguments throw before any
    // request is sent.
    val (apiUrl, familyCode, name, relation, phone) = args
    // The host's part: Android's HttpURLConnection sends PATCH, the JDK's does not.
    URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
    val api = ApiClient()
    val device = JSONObject().put("model", "example").put("owner", name)
    val here = LocationPoint(args[5].toDouble(), args[6].toDouble(), 10f, "gps", Instant.now().toString())
    try {
        // A device that is already approved gets its config at once; otherwise join blocks until
        // the family admin approves.
        val config = api.checkApprovedDevice(apiUrl, familyCode, device) ?: join(api, apiUrl, familyCode, name, relation, device, here)
        println("Joined as member ${config.memberId}")
        println("savePhone: ${api.savePhone(config, phone)}")
        println("postLocation: ${api.postLocation(config, here)}")
        val bytes = BinaryLocationProtocol.encode(
            BlePacket(UUID.randomUUID().toString(), familyCode, Crypto.familyHash(familyCode), config.memberId, here, 3)
        )
        // Decoding with the own family code gives the packet back with ttl 2 and source
        // "bluetooth"; it gives null if the code does not open it.
        val decoded = BinaryLocationProtocol.decode(bytes, familyCode)
        println("Bluetooth packet of ${bytes.size} bytes decodes to $decoded")
        println("relayBlePacket: ${decoded?.let { api.relayBlePacket(config, it) }}")
        // decodeEnvelope reads the packet without the family code, as a relaying phone of another
        // family would.
        println("relayBleEnvelope: ${BinaryLocationProtocol.decodeEnvelope(bytes)?.let { api.relayBleEnvelope(config, it) }}")
        println("sendHelp: ${api.sendHelp(config, here)}")
        println("sendDropAlert: ${api.sendDropAlert(config, name, here, Instant.now().toString())}")
        // This is null when the caller is the only member, and the location request is then
        // skipped.
        val other = api.getFamilyMembers(config).firstOrNull { it.id != config.memberId }
        println("requestMemberLocation of ${other?.name}: ${other?.let { api.requestMemberLocation(config, it.id) }}")
        println("sendTrackingStopped: ${api.sendTrackingStopped(config)}")
        api.getFamilyMembers(config).forEach { println("Family member: $it") }
        val update = api.getLatestAndroidUpdate(apiUrl, BuildConfig.VERSION_CODE.toLong(), BuildConfig.APPLICATION_ID)
        println("getLatestAndroidUpdate: $update")
    } catch (e: IllegalStateException) {
        System.err.println("Server error: ${e.message}")
        exitProcess(1)
    }
}

private fun join(
    api: ApiClient,
    apiUrl: String,
    familyCode: String,
    name: String,
    relation: String,
    device: JSONObject,
    here: LocationPoint
): EngineConfig {
    // A device the server already links to a member comes back approved, with no polling.
    val result = api.requestJoin(apiUrl, familyCode, name, relation, device, here)
    result.approvedConfig?.let { return it }
    println("Join request ${result.pendingJoin.requestId} waits for the family admin's approval")
    // The loop polls every three seconds with no limit: checkJoinApproval gives null while the
    // request is pending.
    while (true) {
        api.checkJoinApproval(apiUrl, result.pendingJoin)?.let { return it }
        Thread.sleep(3_000)
    }
}
