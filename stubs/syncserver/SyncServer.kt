// Stand-in for the farm sync server: speaks the protocol in SyncApi.kt's KDoc, keeps everything in
// memory, and listens on 127.0.0.1 at a free port (see `url`). It answers unpaid: an owner's
// subscription report is kept but never served; only a test marks a farm paid (markPaid).
package syncserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SyncServer {
    private class Member(val id: String, val name: String, var role: String, val token: String, var lastSeen: Long = 0L)

    private class Farm(val id: String, val name: String, val codes: Map<String, String>) {
        /** What an owner or manager last reported; kept, not served. */
        var reported: Boolean? = null
        /** Set by tests alone (markPaid); served by /status and in sessions. */
        var paid = false
        val members = mutableListOf<Member>()
        /** The change log: who pushed each change, in order; a cursor is a position in it. */
        val log = mutableListOf<Pair<String, JSONObject>>()
    }

    private class Fail(val code: Int, message: String) : Exception(message)

    private val farms = mutableListOf<Farm>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun start(): SyncServer = apply {
        http.createContext("/") { ex -> synchronized(this) { answer(ex) } }
        http.start()
    }

    fun stop() = http.stop(0)

    /** For tests only: the farm's paid flag, which the server never takes from a report. */
    @Synchronized fun markPaid(farmId: String) { farms.first { it.id == farmId }.paid = true }

    /** For tests only: what the farm's owner or manager last reported, or null. */
    @Synchronized fun reported(farmId: String): Boolean? = farms.first { it.id == farmId }.reported

    private fun answer(ex: HttpExchange) {
        val (code, reply) = try {
            val text = ex.requestBody.bufferedReader().use { it.readText() }
            200 to route(ex.requestMethod, ex.requestURI.path, ex.requestHeaders.getFirst("Authorization"), JSONObject(text.ifBlank { "{}" }))
        } catch (e: Fail) {
            e.code to JSONObject().put("error", e.message)
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, auth: String?, body: JSONObject): JSONObject {
        if (method == "POST" && path == "/farms") {
            val farm = Farm(newId(), body.optString("name"), listOf("owner", "manager", "driver").associateWith { newCode() })
            farms.add(farm)
            return session(farm, join(farm, body.optString("deviceName"), "owner"))
        }
        if (method == "POST" && path == "/join") {
            val code = body.optString("code").trim().uppercase()
            val farm = farms.firstOrNull { code in it.codes.values } ?: throw Fail(404, "No farm has that code")
            return session(farm, join(farm, body.optString("name"), farm.codes.entries.first { it.value == code }.key))
        }
        val token = auth?.removePrefix("Bearer ")
        val farm = farms.firstOrNull { f -> f.members.any { it.token == token } } ?: throw Fail(401, "Not a member of a farm")
        val me = farm.members.first { it.token == token }
        val target = Regex("/members/([^/]+)(/role)?").matchEntire(path)
        return when {
            method == "GET" && path == "/members" -> JSONObject().put("members", JSONArray(farm.members.map {
                JSONObject().put("id", it.id).put("name", it.name).put("role", it.role).put("lastSeen", it.lastSeen).put("isSelf", it === me)
            }))
            target != null -> {
                if (me.role != "owner") throw Fail(403, "Only an owner manages the crew")
                val member = farm.members.firstOrNull { it.id == target.groupValues[1] } ?: throw Fail(404, "No such member")
                if (method == "DELETE") farm.members.remove(member) else member.role = body.getString("role")
                JSONObject()
            }
            method == "POST" && path == "/subscription" -> {
                if (me.role == "driver") throw Fail(403, "Only an owner or manager reports the subscription")
                farm.reported = body.optBoolean("subscribed")
                JSONObject()
            }
            method == "GET" && path == "/status" -> JSONObject().put("subscribed", farm.paid)
            method == "POST" && path == "/sync" -> {
                val since = body.optLong("since").toInt().coerceIn(0, farm.log.size)
                val others = farm.log.subList(since, farm.log.size).filter { it.first != me.id }.map { it.second }
                val pushed = body.optJSONArray("changes") ?: JSONArray()
                for (i in 0 until pushed.length()) farm.log.add(me.id to pushed.getJSONObject(i))
                me.lastSeen = System.currentTimeMillis()
                JSONObject().put("cursor", farm.log.size).put("changes", JSONArray(others))
            }
            else -> throw Fail(404, "No such call: $method $path")
        }
    }

    private fun join(farm: Farm, name: String, role: String) =
        Member(newId(), name, role, UUID.randomUUID().toString()).also { farm.members.add(it) }

    /** Only an owner is handed the invite codes. */
    private fun session(farm: Farm, m: Member) = JSONObject().put("farmId", farm.id).put("name", farm.name)
        .put("role", m.role).put("token", m.token).put("subscribed", farm.paid)
        .put("codes", JSONObject(if (m.role == "owner") farm.codes else emptyMap()))

    private fun newId() = UUID.randomUUID().toString().take(8)

    private fun newCode(): String {
        val code = (1..6).map { ('A'..'Z').random() }.joinToString("")
        return if (farms.any { code in it.codes.values }) newCode() else code
    }
}

/**
 * The README's run command (not part of the test run): prints the URL to set on the farm screen and
 * serves until stopped.
 */
class SyncServerRun {
    @org.junit.Test fun serve() {
        println("Sync server at " + SyncServer().start().url)
        Thread.currentThread().join()
    }
}
