/*
 * Sends this device's location, relayed Bluetooth packets, alerts, phone number and join requests
 * to a family-tracking HTTP API, and reads family snapshots, join status and Android update
 * metadata back. Each public method builds a JSONObject body from EngineConfig and its arguments,
 * appends a fixed path to the API base URL with trailing slashes trimmed, and hands the result to
 * one private transport. post and patch judge success only by a 2xx status and never read the
 * reply. postJson and getJson go through readJson, which returns the parsed body or throws with
 * the server's error text. No fields are kept, and every call blocks on the network with a 10 s
 * connect and 12 s read timeout.
 */
package space.telsavo.android

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class ApiClient {
    /**
     * With a null or blank access token the point goes to the member's public path and the family
     * code is added to the body; otherwise it goes to /locations and post attaches the token as a
     * Bearer header.
     */
    fun postLocation(config: EngineConfig, point: LocationPoint): Boolean {
        val publicMode = config.accessToken.isNullOrBlank()
        // For example, memberId "m1" with no token gives "/locations/public/members/m1".
        val endpoint = if (publicMode) "/locations/public/members/${config.memberId}" else "/locations"
        val body = JSONObject()
            .put("latitude", point.latitude)
            .put("longitude", point.longitude)
            .put("accuracy", point.accuracy)
            .put("source", point.source)
            .put("timestamp", point.timestamp)
        if (publicMode) body.put("code", config.familyCode)
        // trimEnd keeps a single slash at the join: an apiUrl ending in "/api/" becomes
        // ".../api/locations".
        return post("${config.apiUrl.trimEnd('/')}$endpoint", body, config.accessToken)
    }

    /**
     * Forwards a packet heard from another member: memberId is the packet's origin, relayMemberId
     * is this device, and source is always "bluetooth", whatever the point's own source was.
     */
    fun relayBlePacket(config: EngineConfig, packet: BlePacket): Boolean {
        val publicMode = config.accessToken.isNullOrBlank()
        val endpoint = if (publicMode) "/locations/public/relay" else "/locations/relay"
        val body = JSONObject()
            .put("packetId", packet.packetId)
            .put("memberId", packet.memberId)
            .put("relayMemberId", config.memberId)
            .put("latitude", packet.location.latitude)
            .put("longitude", packet.location.longitude)
            .put("accuracy", packet.location.accuracy)
            .put("source", "bluetooth")
            .put("timestamp", packet.location.timestamp)
        if (publicMode) body.put("code", config.familyCode)
        return post("${config.apiUrl.trimEnd('/')}$endpoint", body, config.accessToken)
    }

    /**
     * Sends only the encrypted fields with no token and always to the public relay path;
     * familyHash is the only family field in the body, as no family code is added.
     */
    fun relayBleEnvelope(config: EngineConfig, packet: BleEnvelope): Boolean {
        val body = JSONObject()
            .put("packetId", packet.packetId)
            .put("familyHash", packet.familyHash)
            .put("nonce", packet.nonce)
            .put("ciphertext", packet.ciphertext)
            .put("relayMemberId", config.memberId)
        return post("${config.apiUrl.trimEnd('/')}/locations/public/relay", body, null)
    }

    /**
     * Without a point the body carries only code and memberId; the token is still passed, so a
     * non-blank one adds an Authorization header even on this public path.
     */
    fun sendHelp(config: EngineConfig, point: LocationPoint?): Boolean {
        val body = JSONObject()
            .put("code", config.familyCode)
            .put("memberId", config.memberId)
        point?.let {
            body.put("latitude", it.latitude)
                .put("longitude", it.longitude)
                .put("accuracy", it.accuracy)
                .put("timestamp", it.timestamp)
        }
        return post("${config.apiUrl.trimEnd('/')}/alerts/public/help", body, config.accessToken)
    }

    /**
     * A null or blank memberName falls back to "Family member", and the alert's timestamp comes
     * from the caller, not from the point.
     */
    fun sendDropAlert(config: EngineConfig, memberName: String?, point: LocationPoint?, timestamp: String): Boolean {
        val displayName = memberName?.takeIf { it.isNotBlank() } ?: "Family member"
        // A point at 51.5, -0.1 yields a link ending in "?q=51.5,-0.1"; with no point mapsUrl
        // stays null and is left out below.
        val mapsUrl = point?.let { "https://maps.google.com/?q=${it.latitude},${it.longitude}" }
        val body = JSONObject()
            .put("code", config.familyCode)
            .put("memberId", config.memberId)
            .put("alertType", "drop")
            .put("title", "\u26a0\ufe0f Drop Alert \u2014 $displayName")
            .put("message", "$displayName's phone may have been dropped or fallen.")
            .put("timestamp", timestamp)
            .apply { mapsUrl?.let { put("mapsUrl", it) } }
        point?.let {
            body.put("latitude", it.latitude)
                .put("longitude", it.longitude)
                .put("accuracy", it.accuracy)
        }
        // Shares the help endpoint with sendHelp; alertType "drop" together with the title and
        // message sets this alert apart.
        return post("${config.apiUrl.trimEnd('/')}/alerts/public/help", body, config.accessToken)
    }

    /**
     * Uses PATCH and never sends a token; the member is identified only by memberId in the path.
     */
    fun savePhone(config: EngineConfig, phone: String): Boolean {
        val body = JSONObject().put("phone", phone)
        return patch("${config.apiUrl.trimEnd('/')}/families/public/members/${config.memberId}/phone", body)
    }

    /**
     * Throws if readJson fails or the snapshot has no "members" array; members keep the server's
     * order, and each is converted by memberFromJson.
     */
    fun getFamilyMembers(config: EngineConfig): List<FamilyMember> {
        val response = getJson("${config.apiUrl.trimEnd('/')}/families/public/${config.familyCode}/snapshot?memberId=${config.memberId}")
        val members = response.getJSONArray("members")
        return (0 until members.length()).map { index -> members.getJSONObject(index).memberFromJson() }
    }

    fun requestMemberLocation(config: EngineConfig, targetMemberId: String): Boolean {
        val body = JSONObject()
            .put("code", config.familyCode)
            .put("requesterMemberId", config.memberId)
            .put("targetMemberId", targetMemberId)
        // Asks the server on behalf of this member for a location from targetMemberId; the result
        // is only whether the POST got a 2xx status.
        return post("${config.apiUrl.trimEnd('/')}/alerts/public/location-request", body, config.accessToken)
    }

    fun sendTrackingStopped(config: EngineConfig): Boolean {
        val body = JSONObject()
            .put("code", config.familyCode)
            .put("memberId", config.memberId)
        // Body holds only code and memberId, and the result is again just the 2xx check.
        return post("${config.apiUrl.trimEnd('/')}/alerts/public/tracking-stopped", body, config.accessToken)
    }

    /**
     * Posts the join request without a token and expects a "request" object whose id becomes the
     * PendingJoin; a missing one throws.
     */
    fun requestJoin(
        apiUrl: String,
        familyCode: String,
        name: String,
        relation: String,
        deviceInfo: JSONObject,
        location: LocationPoint?
    ): JoinRequestResult {
        val body = JSONObject()
            .put("code", familyCode)
            .put("name", name)
            .put("relation", relation)
            .put("deviceInfo", deviceInfo)
        // Location is nested under "location" rather than spread over the top level as in the
        // other calls.
        location?.let {
            body.put(
                "location",
                JSONObject()
                    .put("latitude", it.latitude)
                    .put("longitude", it.longitude)
                    .put("accuracy", it.accuracy)
                    .put("timestamp", it.timestamp)
            )
        }
        val response = postJson("${apiUrl.trimEnd('/')}/families/public/request-join", body, null)
        val request = response.getJSONObject("request")
        val pending = PendingJoin(request.getString("id"), familyCode, name, relation, null, false, null)
        // has alone is true for an explicit JSON null, so both checks are needed before reading
        // "member"; a non-null member means approval came at once and an approved config is
        // returned with the pending request.
        val approvedConfig = if (response.has("member") && !response.isNull("member")) {
            val member = response.getJSONObject("member")
            EngineConfig(
                apiUrl = apiUrl.trimEnd('/'),
                familyCode = familyCode,
                memberId = member.getString("id"),
                accessToken = null,
                smsRelayNumber = null,
                smsFallbackEnabled = false,
                approved = true
            )
        } else {
            null
        }
        return JoinRequestResult(pending, approvedConfig)
    }

    /**
     * A status other than "approved", including a missing one, returns null so the caller can poll
     * again later.
     */
    fun checkJoinApproval(apiUrl: String, pending: PendingJoin): EngineConfig? {
        val response = getJson("${apiUrl.trimEnd('/')}/families/public/join-requests/${pending.requestId}")
        if (response.optString("status") != "approved") return null
        val member = response.getJSONObject("member")
        // The token and SMS settings carried by the pending request pass into the approved config
        // unchanged.
        return EngineConfig(
            apiUrl = apiUrl.trimEnd('/'),
            familyCode = pending.familyCode,
            memberId = member.getString("id"),
            accessToken = pending.accessToken,
            smsRelayNumber = pending.smsRelayNumber,
            smsFallbackEnabled = pending.smsFallbackEnabled,
            approved = true
        )
    }

    /**
     * Asks whether deviceInfo already matches an approved member of familyCode; a missing
     * "approved" flag counts as false.
     */
    fun checkApprovedDevice(apiUrl: String, familyCode: String, deviceInfo: JSONObject): EngineConfig? {
        val body = JSONObject().put("deviceInfo", deviceInfo)
        val response = postJson("${apiUrl.trimEnd('/')}/families/public/$familyCode/device-approval", body, null)
        if (!response.optBoolean("approved", false)) return null
        val member = response.getJSONObject("member")
        return EngineConfig(
            apiUrl = apiUrl.trimEnd('/'),
            familyCode = familyCode,
            memberId = member.getString("id"),
            accessToken = null,
            smsRelayNumber = null,
            smsFallbackEnabled = false,
            approved = true
        )
    }

    fun getLatestAndroidUpdate(apiUrl: String, currentVersionCode: Long, packageName: String): DirectUpdateInfo? {
        val encodedPackage = URLEncoder.encode(packageName, StandardCharsets.UTF_8.name())
        val response = getJson(
            "${apiUrl.trimEnd('/')}/app/android/latest?versionCode=$currentVersionCode&packageName=$encodedPackage"
        )
        // Accepts either flag name and assumes an update when both are absent, leaving the version
        // check below to decide.
        val updateAvailable = response.optBoolean("updateAvailable", response.optBoolean("available", true))
        if (!updateAvailable) return null

        // Update data may be nested under "update" or sit flat in the response.
        val update = if (response.has("update") && !response.isNull("update")) {
            response.getJSONObject("update")
        } else {
            response
        }
        val latestVersionCode = update.optLong("versionCode", 0L)
        // A missing versionCode reads as 0, so it never beats a current code of 0 or more; a
        // current code of 42 against a latest of 42 also returns null.
        if (latestVersionCode <= currentVersionCode) return null

        val relativOrAbsoluteUrl = update.optString("apkUrl", update.optString("url")).trim()
        if (relativOrAbsoluteUrl.isBlank()) throw IllegalStateException("Update response is missing apkUrl")
        // A relative apkUrl "/files/app.apk" with apiUrl ".../api/" becomes
        // ".../api/files/app.apk"; absolute http(s) URLs pass through unchanged.
        val apkUrl = if (relativOrAbsoluteUrl.startsWith("http://") || relativOrAbsoluteUrl.startsWith("https://")) {
            relativOrAbsoluteUrl
        } else {
            "${apiUrl.trimEnd('/')}/${relativOrAbsoluteUrl.trimStart('/')}"
        }

        // versionName defaults to the version code as text, and blank sha256 or notes become null.
        return DirectUpdateInfo(
            versionCode = latestVersionCode,
            versionName = update.optString("versionName", latestVersionCode.toString()),
            apkUrl = apkUrl,
            sha256 = update.optString("sha256").takeIf { it.isNotBlank() },
            releaseNotes = update.optString("releaseNotes", update.optString("notes")).takeIf { it.isNotBlank() },
            required = update.optBoolean("required", false)
        )
    }

    /**
     * Builds its connection inline with the same settings as openConnection; exceptions from
     * connecting or writing propagate, and the connection is disconnected in every case.
     */
    private fun post(url: String, body: JSONObject, token: String?): Boolean {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 12_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
        }
        return try {
            OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
            // Reading responseCode completes the request; the reply body is never read.
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Same flow as post, but the reply is parsed and returned, and non-2xx statuses throw.
     */
    private fun postJson(url: String, body: JSONObject, token: String?): JSONObject {
        val connection = openConnection(url, "POST", token).apply { doOutput = true }
        return try {
            OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
            readJson(connection)
        } finally {
            connection.disconnect()
        }
    }

    private fun patch(url: String, body: JSONObject): Boolean {
        val connection = openConnection(url, "PATCH", null).apply { doOutput = true }
        return try {
            OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }

    private fun getJson(url: String): JSONObject {
        val connection = openConnection(url, "GET", null)
        return try {
            readJson(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Shared setup for postJson, patch and getJson; callers that send a body set doOutput
     * themselves.
     */
    private fun openConnection(url: String, method: String, token: String?): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = 10_000
        readTimeout = 12_000
        setRequestProperty("Content-Type", "application/json")
        if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
    }

    private fun readJson(connection: HttpURLConnection): JSONObject {
        // errorStream can be null for an error reply, and then text falls back to empty.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.let { BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() } }.orEmpty()
        // A 403 with body {"error":"Not approved"} throws with "Not approved"; a body that is not
        // JSON, or has no error field, throws "Request failed with 403".
        if (connection.responseCode !in 200..299) {
            // Prefer the server's "error" field, fall back to the status code
            val message = runCatching { JSONObject(text).optString("error") }.getOrNull()
            throw IllegalStateException(message?.takeIf { it.isNotBlank() } ?: "Request failed with ${connection.responseCode}")
        }
        // A 2xx body that is empty or not a JSON object makes this constructor throw a
        // JSONException.
        return JSONObject(text)
    }

    /**
     * Only id is required; blank optional strings become null, and isNull treats a missing
     * latest_location as null, the same as an explicit null.
     */
    private fun JSONObject.memberFromJson(): FamilyMember = FamilyMember(
        id = getString("id"),
        name = optString("name", "Family member"),
        relation = optString("relation").takeIf { it.isNotBlank() },
        status = optString("status").takeIf { it.isNotBlank() },
        lastSeenAt = optString("last_seen_at").takeIf { it.isNotBlank() },
        latestLocation = if (isNull("latest_location")) null else getJSONObject("latest_location").locationFromJson()
    )

    /**
     * latitude and longitude must be present; accuracy is narrowed to Float, source defaults to
     * "gps", and a missing timestamp is not rejected.
     */
    private fun JSONObject.locationFromJson(): LocationPoint = LocationPoint(
        latitude = getDouble("latitude"),
        longitude = getDouble("longitude"),
        accuracy = if (isNull("accuracy")) null else getDouble("accuracy").toFloat(),
        source = optString("source", "gps"),
        timestamp = optString("timestamp")
    )
}
