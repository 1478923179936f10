/*
 * Stand-in for the family server that ApiClient talks to, for the tests and the example only.
 * It keeps the families of a data file (stubs/families.json) in memory and serves the routes
 * ApiClient calls; alerts are kept per family and printed, in place of the notifications the real
 * server sends. POST /admin/join-requests/{id}/approve is the family admin's approval.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.GeneralSecurityException
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject
import space.telsavo.android.Crypto
import space.telsavo.android.EncryptedPayload

class HttpError(val status: Int, message: String) : Exception(message)

class FamilyServer(data: JSONObject, port: Int = 0) {
    private val families = data.getJSONArray("families").map { it as JSONObject }
    val release: JSONObject? = data.optJSONObject("androidRelease")
    private val requests = mutableMapOf<String, JSONObject>()
    private var lastId = 0
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> respond(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    fun family(code: String): JSONObject = families.find { it.getString("code") == code } ?: fail(404, "Family not found")

    fun member(family: JSONObject, id: String): JSONObject =
        members(family).find { it.getString("id") == id } ?: fail(404, "Member not found in this family")

    private fun members(family: JSONObject) = family.getJSONArray("members").map { it as JSONObject }

    private fun allMembers() = families.flatMap { members(it) }

    private fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)

    private fun respond(exchange: HttpExchange) {
        val (status, reply) = try {
            200 to route(exchange)
        } catch (e: HttpError) {
            e.status to JSONObject().put("error", e.message)
        } catch (e: JSONException) {
            400 to JSONObject().put("error", e.message)
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val call = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        fun match(pattern: String) = Regex(pattern).matchEntire(call)?.groupValues
        match("POST /families/public/request-join")?.let { return requestJoin(body) }
        match("POST /admin/join-requests/([^/]+)/approve")?.let { return approve(it[1]) }
        match("GET /families/public/join-requests/([^/]+)")?.let { return joinRequest(it[1]).apply { remove("id") } }
        match("POST /families/public/([^/]+)/device-approval")?.let { path ->
            val member = deviceMember(family(path[1]), body.getJSONObject("deviceInfo")) ?: return JSONObject().put("approved", false)
            return JSONObject().put("approved", true).put("member", idOf(member))
        }
        match("GET /families/public/([^/]+)/snapshot")?.let { return snapshot(family(it[1]), query["memberId"] ?: "") }
        match("POST /locations/public/members/([^/]+)")?.let { return locate(member(family(body.getString("code")), it[1]), body) }
        match("POST /locations")?.let { return locate(byToken(token), body) }
        match("POST /locations/public/relay")?.let {
            return if (body.has("familyHash")) relayEnvelope(body) else locate(member(family(body.getString("code")), body.getString("memberId")), body)
        }
        match("POST /locations/relay")?.let { return locate(member(familyOf(byToken(token)), body.getString("memberId")), body) }
        match("POST /alerts/public/(help|location-request|tracking-stopped)")?.let { return alert(it[1], body) }
        match("PATCH /families/public/members/([^/]+)/phone")?.let { path ->
            val member = allMembers().find { it.getString("id") == path[1] } ?: fail(404, "Member not found")
            member.put("phone", body.getString("phone"))
            return idOf(member)
        }
        match("GET /app/android/latest")?.let {
            val newer = release != null && release.getString("packageName") == query["packageName"] &&
                release.getLong("versionCode") > (query["versionCode"]?.toLongOrNull() ?: 0L)
            return JSONObject().put("updateAvailable", newer).apply { if (newer) put("update", release) }
        }
        fail(404, "No route for $call")
    }

    private fun requestJoin(body: JSONObject): JSONObject {
        val family = family(body.getString("code"))
        val request = JSONObject(body.toMap()).put("id", "request-${++lastId}").put("status", "pending")
        requests[request.getString("id")] = request
        val member = deviceMember(family, body.getJSONObject("deviceInfo"))
        member?.let { request.put("status", "approved").put("memberId", it.getString("id")) }
        return JSONObject().put("request", JSONObject().put("id", request["id"]).put("status", request["status"]))
            .put("member", member?.let { idOf(it) } ?: JSONObject.NULL)
    }

    fun approve(requestId: String): JSONObject {
        val request = requests[requestId] ?: fail(404, "Join request not found")
        if (request.getString("status") == "pending") {
            val member = JSONObject().put("id", "member-${++lastId}").put("name", request.getString("name"))
                .put("relation", request.getString("relation")).put("deviceInfo", request.getJSONObject("deviceInfo"))
                .put("latest_location", request.optJSONObject("location"))
            family(request.getString("code")).getJSONArray("members").put(member)
            request.put("status", "approved").put("memberId", member.getString("id"))
        }
        return joinRequest(requestId)
    }

    private fun joinRequest(id: String): JSONObject {
        val request = requests[id] ?: fail(404, "Join request not found")
        return JSONObject().put("id", id).put("status", request.getString("status"))
            .put("member", request.optString("memberId").takeIf { it.isNotEmpty() }?.let { JSONObject().put("id", it) })
    }

    private fun deviceMember(family: JSONObject, deviceInfo: JSONObject) =
        members(family).find { it.optJSONObject("deviceInfo")?.similar(deviceInfo) == true }

    private fun idOf(member: JSONObject) = JSONObject().put("id", member.getString("id"))

    private fun familyOf(member: JSONObject) = families.first { members(it).contains(member) }

    private fun byToken(token: String?) =
        allMembers().find { token != null && it.optString("accessToken") == token } ?: fail(401, "Invalid access token")

    private fun snapshot(family: JSONObject, memberId: String): JSONObject {
        if (members(family).none { it.getString("id") == memberId }) fail(403, "Not a member of this family")
        return JSONObject().put("members", members(family).map { member ->
            JSONObject().put("id", member["id"]).put("name", member["name"]).put("relation", member.opt("relation"))
                .put("status", member.opt("status")).put("last_seen_at", member.opt("last_seen_at"))
                .put("latest_location", member.opt("latest_location") ?: JSONObject.NULL)
        })
    }

    private fun locate(member: JSONObject, body: JSONObject): JSONObject {
        val location = JSONObject().put("latitude", body.getDouble("latitude")).put("longitude", body.getDouble("longitude"))
            .put("accuracy", body.opt("accuracy")).put("source", body.optString("source", "gps"))
            .put("timestamp", body.getString("timestamp"))
        member.put("latest_location", location).put("last_seen_at", location["timestamp"]).put("status", "active")
        return idOf(member)
    }

    private fun relayEnvelope(body: JSONObject): JSONObject {
        val family = families.find { Crypto.familyHash(it.getString("code")) == body.getString("familyHash") }
            ?: fail(404, "No family for this packet")
        val payload = EncryptedPayload(Base64.getDecoder().decode(body.getString("nonce")), Base64.getDecoder().decode(body.getString("ciphertext")))
        val inner = try {
            JSONObject(Crypto.decryptForFamily(family.getString("code"), payload).toString(Charsets.UTF_8))
        } catch (e: GeneralSecurityException) {
            fail(400, "Packet does not open with this family's key")
        }
        val location = JSONObject().put("latitude", inner["lat"]).put("longitude", inner["lng"])
            .put("accuracy", inner.opt("accuracy")).put("source", "bluetooth").put("timestamp", inner["timestamp"])
        return locate(member(family, inner.getString("memberId")), location)
    }

    private fun alert(kind: String, body: JSONObject): JSONObject {
        val family = family(body.getString("code"))
        val type = if (kind == "help") body.optString("alertType", "help") else kind
        if (kind == "location-request") {
            member(family, body.getString("requesterMemberId"))
            member(family, body.getString("targetMemberId"))
        } else {
            val member = member(family, body.getString("memberId"))
            if (kind == "tracking-stopped") member.put("status", "tracking_stopped")
        }
        family.append("alerts", JSONObject(body.toMap()).put("type", type))
        println("ALERT $type for family ${family.getString("code")}: $body")
        return JSONObject().put("ok", true)
    }
}

fun main(args: Array<String>) {
    val server = FamilyServer(JSONObject(File(args[1]).readText()), args[0].toInt())
    println("Family server stand-in listening on ${server.url}")
}
