package com.brasavia.norquayscale

import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/**
 * The user-level sync engine. For every syncable entity kind it lists
 * the local rows, computes a local change-set against [SyncState], and applies
 * incoming changes from the server with last-writer-wins reconciliation.
 *
 * Local PKs are remapped per device, so each entity is addressed by a stable
 * cross-device uid. References travel as the uids of the referenced rows
 * (`<field>Uid`) rather than raw ids.
 */
class SyncEngine(internal val db: AppDb) {

    private val state = db.syncState()

    /** Entity kinds in sync order; referenced kinds come before the kinds that
     * refer to them. */
    private val specs: List<Spec> by lazy { buildSpecs() }

    /**
     * Scan local entities and return the rows changed or deleted since the last
     * run, advancing [SyncState] as it goes.
     */
    suspend fun localChanges(): List<SyncChange> {
        val out = mutableListOf<SyncChange>()
        for (spec in specs) {
            val rows = spec.list()
            val known = byLocalKey(spec.kind)
            val seen = mutableSetOf<String>()

            for ((key, payload) in rows) {
                seen.add(key)
                // References are added before fingerprinting, so a change in a referenced row's
                // uid counts as a change here. This needs the referenced kind's state written
                // first, which is why specs list referenced kinds earlier.
                spec.withRefs(payload)
                val fp = fingerprint(payload)
                val st = known[key]
                // Unchanged rows are skipped. A row whose state is a tombstone but which is listed
                // again is re-sent as a live change.
                if (st != null && st.fingerprint == fp && !st.deleted) continue
                // Uid precedence is the tracked uid, then the natural uid, then a random one.
                // Natural uids let same-named rows on two devices converge. For example, a bin
                // named " North" at "Yard" gets "name:north|yard".
                val uid = st?.uid ?: spec.naturalUid?.invoke(payload) ?: randomUid()
                val now = System.currentTimeMillis()
                state.put(SyncState(spec.kind, key, uid, now, deleted = false, fingerprint = fp))
                // A detached copy of the payload, including any `<field>Uid` entries, goes out.
                out.add(SyncChange(spec.kind, uid, now, false, JSONObject(payload.toString())))
            }

            // Tracked keys not listed this run became deletions. Existing tombstones are skipped
            // so they are not re-sent every run.
            for ((key, st) in known) {
                if (key in seen || st.deleted) continue
                val now = System.currentTimeMillis()
                state.put(st.copy(updatedAt = now, deleted = true))
                out.add(SyncChange(spec.kind, st.uid, now, true, JSONObject()))
            }
        }
        return out
    }

    private suspend fun byLocalKey(kind: String): Map<String, SyncState> =
        state.forKind(kind).associateBy { it.localKey }

    /** Add the uid of each referenced row to the payload as `<field>Uid`. */
    private suspend fun Spec.withRefs(payload: JSONObject) {
        for ((field, refKind) in refs) {
            // A value of 0 or a missing field means no reference. A referenced row with no state
            // yet gets no `<field>Uid`.
            val refLocal = payload.optLong(field, 0L)
            if (refLocal == 0L) continue
            val uid = state.byLocalKey(refKind, refLocal.toString())?.uid ?: continue
            payload.put("${field}Uid", uid)
        }
    }

    /** Apply a single incoming change with last-writer-wins. */
    suspend fun apply(change: SyncChange) {
        // Changes for unknown kinds are dropped silently.
        val spec = specs.firstOrNull { it.kind == change.kind } ?: return
        // Only strictly newer local state wins. On equal timestamps the incoming change is
        // applied.
        val st = state.byUid(change.kind, change.uid)

        // Last-writer-wins: skip changes older than what we hold.
        if (st != null && st.updatedAt > change.updatedAt) return

        if (change.deleted) {
            if (st == null) {
                // Nothing local to delete, but record the tombstone so a stale
                // create arriving later loses LWW.
                state.put(SyncState(change.kind, "uid:${change.uid}", change.uid, change.updatedAt, deleted = true))
            } else if (!st.deleted) {
                // The local row is removed before the tombstone is recorded with the incoming
                // timestamp.
                spec.delete(st.localKey)
                state.put(st.copy(updatedAt = change.updatedAt, deleted = true))
            }
            return
        }

        // Uid references must become local ids before upsert writes the row.
        spec.resolveRefs(change.payload)
        // A contract must sit on a bin (foreign key), so one whose bin is unknown or deleted here
        // is skipped rather than written with binId 0.
        if (spec.kind == "contract" && change.payload.optLong("binId") == 0L) return

        // If we already track this uid, upsert by its local key; otherwise
        // match by natural key or insert fresh.
        val existingKey = st?.takeIf { !it.deleted }?.localKey
            ?: spec.naturalUid?.let { matchByNaturalUid(spec, change.uid) }

        // A null key inserts a fresh row. A "rate" row is keyed by its commodity rather than a
        // numeric id.
        val newKey = spec.upsert(change.payload, existingKey)
        state.put(SyncState(change.kind, newKey, change.uid, change.updatedAt, deleted = false, fingerprint = fingerprint(change.payload)))
        // This drops the state entry under the old key when the key changed. For example, a
        // tombstone stored as "uid:X" is replaced by the real row key once X is recreated.
        if (st != null && st.localKey != newKey) state.remove(change.kind, st.localKey)
    }

    private suspend fun matchByNaturalUid(spec: Spec, uid: String): String? {
        val nu = spec.naturalUid ?: return null
        // This is a full scan of the kind's rows, and the first row whose natural uid matches
        // wins.
        return spec.list().firstOrNull { (_, payload) -> nu(payload) == uid }?.first
    }

    /** Resolve uid references back to local primary-key values (0 when unknown). */
    private suspend fun Spec.resolveRefs(payload: JSONObject) {
        for ((field, refKind) in refs) {
            // A missing or blank uid leaves the local field as it is.
            val refUid = payload.optString("${field}Uid").takeIf { it.isNotBlank() } ?: continue
            val refLocal = state.byUid(refKind, refUid)?.takeIf { !it.deleted }?.localKey
            // A referenced row that is unknown or deleted resolves to 0, the same "no reference"
            // value that withRefs skips.
            payload.put(field, refLocal?.toLongOrNull() ?: 0L)
        }
    }

    // ─── Spec table ─────────────────────────────────────────────────────────
    private fun buildSpecs(): List<Spec> = listOf(
        Spec("rate",
            list = { db.rates().listRates().map { it.commodity to JSONObject(rateJson(it)) } },
            upsert = { p, _ -> db.rates().upsertRate(rateFrom(p)); p.optString("commodity") },
            delete = { k -> db.rates().deleteRate(k) },
            naturalUid = { "c:" + it.optString("commodity").trim().lowercase() }),

        Spec("bin",
            list = { db.bins().list().map { it.id.toString() to JSONObject(Snapshots.of(it)) } },
            upsert = { p, k -> upsertLong(k, { id -> db.bins().replace(binFrom(p).copy(id = id)) }, { db.bins().insert(binFrom(p).copy(id = 0L)) }) },
            delete = { k -> k.toLongOrNull()?.let { db.bins().delete(Bin(id = it)) } },
            naturalUid = { "name:" + (it.optString("name").trim() + "|" + it.optString("location").trim()).lowercase() }),

        Spec("field",
            list = { db.fields().list().map { it.id.toString() to JSONObject(fieldJson(it)) } },
            upsert = { p, k -> upsertLong(k, { id -> db.fields().replace(fieldFrom(p).copy(id = id)) }, { db.fields().insert(fieldFrom(p).copy(id = 0L)) }) },
            delete = { k -> k.toLongOrNull()?.let { db.fields().delete(Field(id = it)) } },
            naturalUid = { "name:" + it.optString("name").trim().lowercase() }),

        Spec("elevator",
            list = { db.elevators().list().map { it.id.toString() to JSONObject(elevatorJson(it)) } },
            upsert = { p, k -> upsertLong(k, { id -> db.elevators().replace(elevatorFrom(p).copy(id = id)) }, { db.elevators().insert(elevatorFrom(p).copy(id = 0L)) }) },
            delete = { k -> k.toLongOrNull()?.let { db.elevators().delete(Elevator(id = it)) } },
            naturalUid = { "name:" + it.optString("name").trim().lowercase() }),

        Spec("cost",
            list = { db.rates().listCosts().map { it.id.toString() to JSONObject(costJson(it)) } },
            upsert = { p, k -> upsertLong(k, { id -> db.rates().replaceCost(costFrom(p).copy(id = id)) }, { db.rates().insertCost(costFrom(p).copy(id = 0L)) }) },
            delete = { k -> k.toLongOrNull()?.let { db.rates().deleteCost(CostLine(id = it)) } }),

        Spec("contract",
            list = { db.contracts().list().map { it.id.toString() to JSONObject(Snapshots.of(it)) } },
            upsert = { p, k -> upsertLong(k, { id -> db.contracts().replace(contractFrom(p).copy(id = id)) }, { db.contracts().insert(contractFrom(p).copy(id = 0L)) }) },
            delete = { k -> k.toLongOrNull()?.let { db.contracts().delete(Contract(id = it)) } },
            refs = listOf("binId" to "bin")),

        Spec("transfer",
            list = { db.transfers().list().map { it.id.toString() to JSONObject(Snapshots.of(it)) } },
            upsert = { p, k -> upsertLong(k, { id -> db.transfers().replace(transferFrom(p).copy(id = id)) }, { db.transfers().insert(transferFrom(p).copy(id = 0L)) }) },
            delete = { k -> k.toLongOrNull()?.let { db.transfers().delete(Transfer(id = it)) } },
            refs = listOf("binId" to "bin")),

        Spec("ticket",
            list = { db.tickets().list().map { it.id.toString() to JSONObject(Snapshots.of(it)) } },
            upsert = { p, k -> upsertLong(k, { id -> db.tickets().replace(ticketFrom(p).copy(id = id)) }, { db.tickets().insert(ticketFrom(p).copy(id = 0L)) }) },
            delete = { k -> k.toLongOrNull()?.let { db.tickets().delete(Ticket(id = it)) } },
            refs = listOf("contractId" to "contract")),

        Spec("fieldop",
            list = { db.fieldOps().list().map { it.id.toString() to JSONObject(fieldOpJson(it)) } },
            upsert = { p, k -> upsertLong(k, { id -> db.fieldOps().replace(fieldOpFrom(p).copy(id = id)) }, { db.fieldOps().insert(fieldOpFrom(p).copy(id = 0L)) }) },
            delete = { k -> k.toLongOrNull()?.let { db.fieldOps().delete(FieldOp(id = it)) } }),

        Spec("invoice",
            list = { db.invoices().list().map { it.id.toString() to JSONObject(invoiceJson(it)) } },
            upsert = { p, k -> upsertLong(k, { id -> db.invoices().replace(invoiceFrom(p).copy(id = id)) }, { db.invoices().insert(invoiceFrom(p).copy(id = 0L)) }) },
            delete = { k -> k.toLongOrNull()?.let { db.invoices().delete(Invoice(id = it)) } }),
    )

    /** If a local key is supplied, replace that row; otherwise insert a new one. */
    private suspend fun upsertLong(
        existingKey: String?,
        replace: suspend (Long) -> Unit,
        insert: suspend () -> Long,
    ): String {
        // A non-numeric key, such as a "uid:" tombstone key, falls through to insert.
        val existing = existingKey?.toLongOrNull()
        if (existing != null) { replace(existing); return existing.toString() }
        return insert().toString()
    }

    /**
     * The "u:" prefix keeps random uids apart from the "c:" and "name:" natural uids.
     */
    private fun randomUid(): String = "u:" + UUID.randomUUID().toString()

    /**
     * The fingerprint is only compared for change detection. It assumes unchanged data serializes
     * to the same text each time. The local "id" is left out: each device keeps the row under its
     * own key, so a sender's id is no change here.
     */
    private fun fingerprint(payload: JSONObject): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(JSONObject(payload.toString()).apply { remove("id") }.toString().toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * One syncable entity kind. [list] returns (localKey, json payload) pairs;
     * [upsert] writes a decoded payload, honoring an existing local key
     * or inserting fresh, returning the resulting local key;
     * [naturalUid] derives a stable cross-device identity (null: a random uid
     * is used); [refs] lists `field -> refKind` reference fields to translate
     * to stable uids.
     */
    private class Spec(
        val kind: String,
        val list: suspend () -> List<Pair<String, JSONObject>>,
        val upsert: suspend (JSONObject, String?) -> String,
        val delete: suspend (String) -> Unit,
        val naturalUid: ((JSONObject) -> String)? = null,
        val refs: List<Pair<String, String>> = emptyList(),
    )
}
