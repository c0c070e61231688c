package com.brasavia.norquayscale

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the farm sync server at [Prefs.syncUrl]. JSON in and out; every call but the first two
 * sends `Authorization: Bearer <farm token>`.
 *
 * - `POST /farms {name, deviceName}` and `POST /join {code, name}` → session
 *   `{farmId, name, role, token, subscribed, codes: {owner, manager, driver}}`; only an owner gets
 *   the codes, and only an owner changes roles or removes members
 * - `GET /members` → `{members: [{id, name, role, lastSeen, isSelf}]}`
 * - `POST /members/{id}/role {role}`, `DELETE /members/{id}`
 * - `POST /subscription {subscribed}`, `GET /status` → `{subscribed}`
 * - `POST /sync {since, changes}` → `{cursor, changes}`; a change is
 *   `{kind, uid, updatedAt, deleted, payload}` and the server returns those after `since`.
 *
 * A non-2xx reply throws with "HTTP <code>: <error>", where error is the reply's `error` field or
 * its text.
 */
object SyncApi {

    suspend fun createFarm(ctx: Context, name: String, deviceName: String): FarmSession =
        session(call(ctx, "POST", "/farms", null, JSONObject().put("name", name).put("deviceName", deviceName)))

    suspend fun joinFarm(ctx: Context, code: String, name: String): FarmSession =
        session(call(ctx, "POST", "/join", null, JSONObject().put("code", code).put("name", name)))

    suspend fun members(ctx: Context, token: String): List<Member> {
        val arr = call(ctx, "GET", "/members", token, null).optJSONArray("members") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Member(o.optString("id"), o.optString("name"), o.optString("role"), o.optLong("lastSeen"), o.optBoolean("isSelf"))
        }
    }

    suspend fun setMemberRole(ctx: Context, token: String, id: String, role: String) {
        call(ctx, "POST", "/members/$id/role", token, JSONObject().put("role", role))
    }

    suspend fun removeMember(ctx: Context, token: String, id: String) {
        call(ctx, "DELETE", "/members/$id", token, null)
    }

    suspend fun reportSubscription(ctx: Context, token: String, subscribed: Boolean) {
        call(ctx, "POST", "/subscription", token, JSONObject().put("subscribed", subscribed))
    }

    suspend fun status(ctx: Context, token: String): Boolean =
        call(ctx, "GET", "/status", token, null).optBoolean("subscribed")

    /** Sends [local] and returns the server's new cursor with the changes made after [since]. */
    suspend fun sync(ctx: Context, token: String, since: Long, local: List<SyncChange>): Pair<Long, List<SyncChange>> {
        val sent = JSONArray()
        local.forEach {
            sent.put(JSONObject().put("kind", it.kind).put("uid", it.uid).put("updatedAt", it.updatedAt)
                .put("deleted", it.deleted).put("payload", it.payload))
        }
        val reply = call(ctx, "POST", "/sync", token, JSONObject().put("since", since).put("changes", sent))
        val arr = reply.optJSONArray("changes") ?: JSONArray()
        val remote = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SyncChange(o.optString("kind"), o.optString("uid"), o.optLong("updatedAt"), o.optBoolean("deleted"),
                o.optJSONObject("payload") ?: JSONObject())
        }
        return reply.optLong("cursor", since) to remote
    }

    private fun session(o: JSONObject): FarmSession {
        val codes = o.optJSONObject("codes") ?: JSONObject()
        return FarmSession(
            farmId = o.optString("farmId"), name = o.optString("name"), role = o.optString("role"),
            token = o.getString("token"), subscribed = o.optBoolean("subscribed"),
            codes = codes.keys().asSequence().associateWith { codes.optString(it) },
        )
    }

    private suspend fun call(ctx: Context, method: String, path: String, token: String?, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            val c = URL(Prefs.syncUrl(ctx).trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                c.requestMethod = method
                c.connectTimeout = 12_000
                c.readTimeout = 12_000
                if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // A 401 keeps its code in the message; the caller reads that as a revoked token.
                if (c.responseCode !in 200..299) {
                    val text = c.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                    error("HTTP ${c.responseCode}: " + (runCatching { JSONObject(text).getString("error") }.getOrNull() ?: text))
                }
                JSONObject(c.inputStream.bufferedReader().use { it.readText() }.ifBlank { "{}" })
            } finally {
                c.disconnect()
            }
        }
}
