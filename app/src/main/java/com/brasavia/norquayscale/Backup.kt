/*
 * Packs all of the app's records into one zip archive and unpacks such an archive back into a
 * BackupData. write turns each list into a JSON array inside a single backup.json entry, then adds
 * each referenced ticket photo under photos/. read walks the zip entries in whatever order they
 * come, keeping the JSON text and copying photos into the tickets folder. Only after the whole
 * stream is consumed does parse build the lists, so it can repoint ticket photo paths by file
 * name. Tickets, bins, contracts and transfers go through Snapshots both ways, while the other
 * record types are mapped key by key here, so the keys in json and parse must match.
 */
package com.brasavia.norquayscale

import android.content.Context
import android.net.Uri
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saves and restores every record the app keeps as one .zip: backup.json with the tickets, bins,
 * contracts, transfers, rates, cost lines, fields, field operations and invoices, plus each ticket's
 * photo under photos/.
 */
object Backup {

    /**
     * Written into every archive as "version"; parse does not read it back.
     */
    private const val VERSION = 1
    private const val RECORDS = "backup.json"
    private const val PHOTOS = "photos/"

    /**
     * Write the archive into the app's private storage and return the file. Each ticket snapshot keeps
     * its `photoPath`; the photos themselves travel beside it under photos/.
     */
    fun write(context: Context, data: BackupData): File {
        // The stamp has minute resolution, so two backups written in the same minute get the same
        // name and the second replaces the first.
        val stamp = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.CANADA).format(Date())
        // mkdirs just returns false when the folder already exists, so this is harmless on later
        // runs.
        val out = File(context.filesDir, "exports").apply { mkdirs() }
        val file = File(out, "norquay-backup-$stamp.zip")

        ZipOutputStream(file.outputStream().buffered()).use { zip ->
            zip.putNextEntry(ZipEntry(RECORDS))
            // toString(2) pretty-prints with a two-space indent; toByteArray encodes UTF-8, which
            // is what decodeToString in read expects.
            zip.write(json(data).toString(2).toByteArray())
            zip.closeEntry()

            // Carry every ticket photo, each once, even if two tickets share one.
            data.tickets.mapNotNull { it.photoPath }.distinct().forEach { path ->
                val photo = File(path)
                // A ticket whose photo file is gone still keeps its path in backup.json, but no
                // photo entry is added for it.
                if (!photo.exists()) return@forEach
                // Only the bare file name is kept, and read matches tickets back to their photos
                // by that name.
                zip.putNextEntry(ZipEntry(PHOTOS + photo.name))
                // The inner use closes only the photo's stream; the zip stays open for the next
                // entry.
                photo.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return file
    }

    /**
     * Read an archive and hand back everything it holds. The photos are copied into this phone's own
     * photo store and each ticket is repointed at its new path; a ticket whose photo is not in the
     * archive keeps its old path.
     *
     * Throws `IllegalStateException` if the file can't be opened or holds no backup.json.
     */
    fun read(context: Context, uri: Uri): BackupData {
        // Restored photos land in filesDir/tickets and replace any existing file of the same name.
        val photoDir = File(context.filesDir, "tickets").apply { mkdirs() }
        var records: String? = null
        val restoredPhotos = mutableMapOf<String, String>() // file name in the zip, path on this phone

        val stream = context.contentResolver.openInputStream(uri)
            ?: error("Could not open that file")
        ZipInputStream(stream.buffered()).use { zip ->
            while (true) {
                // nextEntry returns null once the archive has no more entries.
                val entry = zip.nextEntry ?: break
                when {
                    // If backup.json appears more than once, the last copy read wins.
                    entry.name == RECORDS -> records = zip.readBytes().decodeToString()
                    entry.name.startsWith(PHOTOS) && !entry.isDirectory -> {
                        // Taking the name strips any folder part, so photos/a/b.jpg is stored as
                        // b.jpg.
                        val name = File(entry.name).name
                        if (name.isNotBlank()) {
                            val target = File(photoDir, name)
                            // Copying from a ZipInputStream stops at the end of the current entry,
                            // not the end of the archive.
                            target.outputStream().use { zip.copyTo(it) }
                            restoredPhotos[name] = target.absolutePath
                        }
                    }
                }
                // Any unread bytes are skipped here, so entries that match neither branch are
                // passed over.
                zip.closeEntry()
            }
        }

        // records is still null when no entry was named backup.json.
        val json = records ?: error("That file is not a Malter backup")
        return parse(json, restoredPhotos)
    }

    // ---- Writing ----------------------------------------------------------------------------------

    private fun json(data: BackupData): JSONObject = JSONObject()
        .put("version", VERSION)
        .put("savedAt", System.currentTimeMillis())
        .put("tickets", data.tickets.toArray { Snapshots.of(it) })
        .put("bins", data.bins.toArray { Snapshots.of(it) })
        .put("contracts", data.contracts.toArray { Snapshots.of(it) })
        .put("transfers", data.transfers.toArray { Snapshots.of(it) })
        .put("rates", data.rates.toArray { JSONObject()
            .put("commodity", it.commodity)
            .put("payPerBushel", it.payPerBushel)
            .put("kgPerBushel", it.kgPerBushel)
            .toString() })
        .put("costs", data.costs.toArray { JSONObject()
            .put("id", it.id)
            .put("commodity", it.commodity)
            .put("label", it.label)
            .put("perBushel", it.perBushel)
            .toString() })
        .put("fields", data.fields.toArray { JSONObject()
            .put("id", it.id)
            .put("name", it.name)
            .put("code", it.code)
            .put("commodity", it.commodity)
            .put("acres", it.acres)
            .put("boundary", it.boundary)
            .put("colorHex", it.colorHex)
            .put("notes", it.notes)
            .toString() })
        .put("fieldOps", data.fieldOps.toArray { JSONObject()
            .put("id", it.id)
            .put("fieldName", it.fieldName)
            .put("kind", it.kind)
            .put("dateText", it.dateText)
            .put("acres", it.acres)
            .put("cost", it.cost)
            .put("notes", it.notes)
            .toString() })
        .put("invoices", data.invoices.toArray { JSONObject()
            .put("id", it.id)
            .put("number", it.number)
            .put("customer", it.customer)
            .put("customerAddress", it.customerAddress)
            .put("dateText", it.dateText)
            .put("basis", it.basis)
            .put("rate", it.rate)
            .put("notes", it.notes)
            .put("paid", it.paid)
            .put("lines", it.lines)
            .put("createdAt", it.createdAt)
            .toString() })

    /**
     * Each lambda returns a JSON string that is parsed back into a JSONObject, so Snapshots.of and
     * the inline builders both feed one shape.
     */
    private fun <T> List<T>.toArray(snapshot: (T) -> String): JSONArray =
        JSONArray().also { arr -> forEach { arr.put(JSONObject(snapshot(it))) } }

    // ---- Reading ----------------------------------------------------------------------------------

    private fun parse(json: String, restoredPhotos: Map<String, String>): BackupData {
        val root = JSONObject(json)

        // A missing key yields an empty list, so an archive without, say, invoices restores none.
        // getJSONObject throws JSONException if an element is not an object.
        fun <T> JSONObject.each(key: String, build: (JSONObject) -> T): List<T> {
            val arr = optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).map { index -> build(arr.getJSONObject(index)) }
        }

        // Absent keys fall back to defaults: optString gives "", optLong 0, optBoolean false and
        // optDouble the 0.0 passed in, while blank invoice lines become "[]".
        return BackupData(
            tickets = root.each("tickets") { obj ->
                val ticket = Snapshots.ticket(obj.toString())
                // Repoint the photo at where we just put the file, or keep the old path.
                val photoName = ticket.photoPath?.let { File(it).name }
                // Example: an old path ending in tickets/t1.jpg gives the name t1.jpg. If the
                // archive held photos/t1.jpg, the ticket now points at this phone's
                // tickets/t1.jpg. A null photoPath looks up null and stays null.
                ticket.copy(photoPath = restoredPhotos[photoName] ?: ticket.photoPath)
            },
            bins = root.each("bins") { Snapshots.bin(it.toString()) },
            contracts = root.each("contracts") { Snapshots.contract(it.toString()) },
            transfers = root.each("transfers") { Snapshots.transfer(it.toString()) },
            rates = root.each("rates") { o ->
                CommodityRate(o.optString("commodity"), o.optDouble("payPerBushel", 0.0),
                    o.optDouble("kgPerBushel", 0.0))
            },
            costs = root.each("costs") { o ->
                CostLine(o.optLong("id"), o.optString("commodity"), o.optString("label"),
                    o.optDouble("perBushel", 0.0))
            },
            fields = root.each("fields") { o ->
                Field(o.optLong("id"), o.optString("name"), o.optString("code"),
                    o.optString("commodity"), o.optDouble("acres", 0.0), o.optString("boundary"),
                    o.optString("colorHex"), o.optString("notes"))
            },
            fieldOps = root.each("fieldOps") { o ->
                FieldOp(o.optLong("id"), o.optString("fieldName"), o.optString("kind"),
                    o.optString("dateText"), o.optDouble("acres", 0.0), o.optDouble("cost", 0.0),
                    o.optString("notes"))
            },
            invoices = root.each("invoices") { o ->
                Invoice(o.optLong("id"), o.optString("number"), o.optString("customer"),
                    o.optString("customerAddress"), o.optString("dateText"), o.optString("basis"),
                    o.optDouble("rate", 0.0), o.optString("notes"), o.optBoolean("paid"),
                    o.optString("lines").ifBlank { "[]" }, o.optLong("createdAt"))
            },
        )
    }
}
