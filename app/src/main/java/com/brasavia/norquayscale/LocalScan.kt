package com.brasavia.norquayscale

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Align on-device parse results with their cloud correspondents.
 *
 * Pair by ticket number when both sides have one, in any order. When no number
 * match is found, fall back to the next remaining cloud result, but only while
 * both lists have the same size and every earlier ticket has been paired.
 */
fun mergeReads(local: List<ParsedTicket>, ai: List<ParsedTicket>): List<ParsedTicket> {
    // With no cloud results, the local reads are returned unchanged.
    if (ai.isEmpty()) return local
    val remaining = ai.toMutableList()
    return local.mapIndexed { i, ticket ->
        val number = ticket.ticketNumber.takeIf { it.isNotBlank() }
        // 1) Prefer an exact ticket-number match.
        var match = number?.let { n -> remaining.firstOrNull { it.ticketNumber == n } }
        // 2) Otherwise take the next one along, only while the lists are still in step.
        if (match == null) {
            val next = remaining.getOrNull(0)
            // This size check holds only if every earlier ticket took a match. After one miss,
            // positional pairing stops for the rest.
            match = next.takeIf { local.size == ai.size && remaining.size == ai.size - i }
        }
        if (match != null) {
            // Removing it stops one cloud result being merged into two tickets.
            remaining.remove(match)
            ticket.mergedWith(match)
        } else {
            ticket
        }
    }
}

/**
 * On-device scale-ticket reading with Google ML Kit text recognition.
 */
object LocalScan {

    // OCR misreadings of "kg" that still mean kilograms.
    private const val KG = "(?:kg|ks|k9|kq|k5|k)"
    private const val LB = "(?:lbs?|pounds?)"
    /**
     * The international avoirdupois pound, exactly 0.45359237 kg.
     */
    private const val LB_TO_KG = 0.45359237

    /** "Gross  65,940 kg", on one line. */
    private val LABELLED = Regex(
        "^(gross|tare|net)\\s*[:=]?\\s+([0-9][0-9 ,.]{2,12}?)\\s*((?:$KG)|(?:$LB))?\\.?$",
        RegexOption.IGNORE_CASE,
    )

    /** A label on its own line, with the value beside or below it. */
    private val BARE_LABEL = Regex("^(gross|tare|net)\\s*[:=]?$", RegexOption.IGNORE_CASE)
    /**
     * Needs at least three characters starting with a digit, so "99" never matches, while "65,940"
     * and "65 940 kg" do.
     */
    private val BARE_VALUE = Regex(
        "^([0-9][0-9 ,.]{2,12}?)\\s*((?:$KG)|(?:$LB))?\\.?$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Unlike BARE_LABEL, the colon or equals sign is required here, so a lone "to" or "from" in
     * running text is not taken as a label.
     */
    private val TEXT_LABEL = Regex("^(commodity|driver|from|to)\\s*[:=]$", RegexOption.IGNORE_CASE)

    /** "65,940 (kg)" — one settled weight and its unit, in brackets. */
    private val SETTLED_WEIGHT = Regex(
        "^([0-9][0-9, ]*)\\s*\\(\\s*((?:$KG)|(?:$LB))\\s*\\)\\.?$",
        RegexOption.IGNORE_CASE,
    )

    // ── Photo in, ticket out ──────────────────────────────────────────────────

    /** The first ticket the photo holds; an empty ticket if it holds none. */
    suspend fun readTicket(context: Context, photo: File): ParsedTicket =
        readTickets(context, photo).firstOrNull() ?: ParsedTicket()

    /** Every ticket the photo holds. */
    suspend fun readTickets(context: Context, photo: File): List<ParsedTicket> =
        parseAll(recognize(context, photo))

    /** Tab-separated geometry and text of one line. */
    private fun ticketLine(line: OcrLine): String =
        "${line.left}\t${line.top}\t${line.right}\t${line.bottom}\t${line.text}"

    // ── Lines in, ticket(s) out ───────────────────────────────────────────────

    /**
     * One ticket per load in the lines. The split is only kept when at least
     * two loads come out with a net weight; otherwise the lines are read as a
     * single ticket.
     */
    internal fun parseAll(lines: List<OcrLine>): List<ParsedTicket> {
        val groups = splitIntoTickets(lines)
        if (groups.size > 1) {
            // Groups that yield no net weight are dropped, and the split stands only if two or
            // more loads remain.
            val split = groups.map(::parse).filter { it.netKg > 0 }
            if (split.size >= 2) return split
        }
        return listOf(parse(lines))
    }

    /**
     * Splits a scan into one group of lines per load: a wordy line printed more
     * than once (a header repeated on each ticket) anchors each group. One group
     * when no such line repeats.
     */
    internal fun splitIntoTickets(lines: List<OcrLine>): List<List<OcrLine>> {
        // Requiring at least five letters stops short repeats such as units or bare numbers from
        // anchoring a split.
        val worded = lines.filter { it.text.count(Char::isLetter) >= 5 }
        // If several lines repeat, the one repeated most often anchors the split. On a tie, the
        // first one found is used.
        val repeated = worded
            .groupBy { it.text.trim().uppercase() }
            .filterValues { it.size >= 2 }
            .values
            .maxByOrNull { it.size }
            ?: return listOf(lines)
        if (repeated.size < 2) return listOf(lines)

        // Headers whose left edges fall within four header heights of each other count as one
        // column.
        val slop = repeated.maxOf { it.height } * 4
        // Every line, headers included, goes to one anchor. Groups are ordered by their header's
        // top and then its left edge.
        return lines
            .groupBy { anchorFor(repeated, slop, it) }
            .entries
            .sortedWith(compareBy({ it.key.top }, { it.key.left }))
            .map { it.value }
    }

    /**
     * The repeated header a line belongs under: in the nearest column at or to
     * the left of the line, the lowest one at or above it; the topmost one in
     * that column when none is above.
     */
    private fun anchorFor(
        repeated: List<OcrLine>,
        slop: Int,
        line: OcrLine,
    ): OcrLine {
        // A header up to one header height to the right of the line still counts as leftward,
        // which allows for small misalignment.
        val leftward = repeated.filter { it.left <= line.left + it.height }
        // repeated holds at least two lines, so a column is always found.
        val column = (leftward.maxByOrNull { it.left } ?: repeated.minByOrNull { it.left }!!)
        val sameColumn = repeated.filter { abs(it.left - column.left) <= slop }
        // A header up to two header heights below the line's top still counts as above it, so the
        // header's own line and those level with it fall under it.
        val near = sameColumn.filter { it.top <= line.top + it.height * 2 }
        // Lines above every header in the column go under that column's topmost header.
        return near.maxByOrNull { it.top } ?: sameColumn.minByOrNull { it.top }!!
    }

    private suspend fun recognize(context: Context, photo: File): List<OcrLine> =
        withContext(Dispatchers.IO) {
            val image = InputImage.fromFilePath(context, Uri.fromFile(photo))
            // Each call creates its own client, which is closed once recognition succeeds, fails
            // or is cancelled.
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            try {
                suspendCancellableCoroutine { cont ->
                    recognizer.process(image)
                        .addOnSuccessListener { result ->
                            cont.resume(
                                result.textBlocks.flatMap { it.lines }.mapNotNull { line ->
                                    line.boundingBox?.let {
                                        // Lines without a bounding box are dropped, since grouping
                                        // and pairing need geometry.
                                        OcrLine(line.text, it.left, it.top, it.right, it.bottom)
                                    }
                                },
                            )
                        }
                        .addOnFailureListener { cont.resumeWithException(it) }
                }
            } finally {
                recognizer.close()
            }
        }

    /** A stray single character, or the sheet's own title. */
    private fun isNoise(line: String): Boolean =
        line.length <= 1 || line.equals("scale ticket", ignoreCase = true)

    // ── Text in, ticket out ───────────────────────────────────────────────────

    /** Reads ticket text, one line per row. */
    internal fun parse(text: String): ParsedTicket = parse(stackedLines(text))

    /** Plain text as a stack of lines, one per row, 100 apart. */
    private fun stackedLines(text: String): List<OcrLine> =
        text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }
            .mapIndexed { i, line -> OcrLine(line, left = 0, top = i * 100, right = 10, bottom = i * 100 + 20) }
            .toList()

    /**
     * Reads one ticket from positioned lines: weights by column, falling back
     * to reading order, and text fields from both readings.
     */
    internal fun parse(lines: List<OcrLine>): ParsedTicket {
        val text = lines.joinToString("\n") { it.text }
        // The column read is used only if it yields a net, or both gross and tare. Otherwise the
        // reading-order result replaces it entirely rather than being merged with it.
        val weights = readWeightsByColumn(lines).takeIf(::usable) ?: readWeights(text)

        // Positional values win over the reading-order ones.
        val fields = readTextFields(text) + readTextFieldsByColumn(lines)

        val gross = weights["gross"] ?: 0.0
        val tare = weights["tare"] ?: 0.0
        var net = weights["net"] ?: 0.0

        // Gross − tare replaces a missing net or one that is off by more than 2 kg.
        val computed = if (gross > 0 && tare > 0) gross - tare else 0.0
        // Gross 65940 and tare 20000 give 45940. A read net of 45939 is kept, but 45000 is
        // replaced. A gross at or below tare gives no usable difference.
        if (net <= 0 || (computed > 0 && abs(computed - net) > 2.0)) net = computed

        // Nothing to subtract: fall back to the bracketed settled weight.
        if (net <= 0) net = settledWeight(text)

        val truckId = Regex("truck\\s*id\\s*[:#]?\\s*([0-9A-Za-z\\-]{1,10})", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.get(1)?.trim().orEmpty()
        // A bare 3–6 digit line is used only if it starts with "0" or equals the truck id.
        // Otherwise the truck id itself serves as the ticket number.
        val ticketNo = Regex("^\\s*(\\d{3,6})\\s*$", RegexOption.MULTILINE)
            .findAll(text).map { it.groupValues[1] }
            .firstOrNull { it.startsWith("0") || it == truckId } ?: truckId

        // The date is read month first: "3/7/24" becomes "2024-03-07".
        val date = Regex("\\b(\\d{1,2})/(\\d{1,2})/(\\d{2,4})\\b").find(text)?.let {
            val (m, d, y) = it.destructured
            val year = y.toInt().let { v -> if (v < 100) v + 2000 else v }
            runCatching { "%04d-%02d-%02d".format(year, m.toInt(), d.toInt()) }.getOrDefault("")
        }.orEmpty()

        // A ticket with only a tare still gets the note.
        val missingWeight = gross <= 0 && net <= 0
        // A labelled commodity takes precedence over a crop name found anywhere in the text.
        val commodity = fields["commodity"] ?: knownCropIn(text).orEmpty()
        val note = if (missingWeight) {
            "On-device scan could not read the weights — check the photo or type them in."
        } else {
            ""
        }

        return ParsedTicket(
            ticketNo,
            date,
            commodity.replaceFirstChar { it.uppercase() },
            fields["driver"].orEmpty(),
            truckId,
            fields["from"].orEmpty(),
            fields["to"].orEmpty(),
            gross, tare, net,
            note,
        )
    }

    private fun usable(weights: Map<String, Double>): Boolean =
        (weights["net"] ?: 0.0) > 0 ||
            ((weights["gross"] ?: 0.0) > 0 && (weights["tare"] ?: 0.0) > 0)

    // ── Column-wise read, by geometry ─────────────────────────────────────────

    /**
     * Blocks on [label]'s row that start just right of it, within four label
     * heights, left to right.
     */
    private fun rightOf(lines: List<OcrLine>, label: OcrLine): List<OcrLine> =
        lines.filter {
            // Identity, not equality, so another line with the same text still counts.
            it !== label &&
                it.sharesRowWith(label) &&
                it.left >= label.right - label.height &&
                it.left - label.right <= label.height * 4
        }.sortedBy { it.left }

    /** Blocks directly under [label], overlapping its column, within one and a half label heights, top to bottom. */
    private fun below(lines: List<OcrLine>, label: OcrLine): List<OcrLine> =
        lines.filter {
            // The block may start up to half a label height above the label's bottom and must
            // overlap it horizontally.
            it !== label &&
                it.top >= label.bottom - label.height / 2 &&
                it.top - label.bottom <= label.height * 3 / 2 &&
                it.left < label.right && it.right > label.left
        }.sortedBy { it.top }

    /**
     * Gross / tare / net read by position: a value on the label's own line, or
     * else the first weight of at least 100 beside or under a bare label. When
     * a field is labelled more than once, the lowest label wins.
     */
    private fun readWeightsByColumn(lines: List<OcrLine>): Map<String, Double> {
        val best = mutableMapOf<String, Pair<Int, Double>>() // field → (label top, value)
        for (l in lines) {
            val t = l.text.trim()
            val labelled = LABELLED.matchEntire(t)
            if (labelled != null) {
                val field = labelled.groupValues[1].lowercase()
                best.offerWeight(field, l.top, kg(labelled.groupValues[2], labelled.groupValues[3]))
                continue
            }
            val label = BARE_LABEL.matchEntire(t) ?: continue
            // Values beside the label are tried before values below it. The first one that parses
            // to at least 100 is used.
            val m = (rightOf(lines, l) + below(lines, l)).firstNotNullOfOrNull { line ->
                BARE_VALUE.matchEntire(line.text.trim())
                    ?.let { kg(it.groupValues[1], it.groupValues[2]) }
                    ?.takeIf { it >= 100 }
            }
            if (m != null) best.offerWeight(label.groupValues[1].lowercase(), l.top, m)
        }
        return best.mapValues { (_, topValue) -> topValue.second }
    }

    private fun MutableMap<String, Pair<Int, Double>>.offerWeight(
        field: String,
        labelTop: Int,
        value: Double,
    ) {
        // Anything under 100 kg, including an unreadable 0, is not accepted as a weight.
        if (value < 100) return
        val standing = this[field]
        // Using >= means the lower label replaces the higher one, and on equal tops the later line
        // wins. With gross labels at tops 120 and 840, the value under 840 is kept.
        if (standing == null || labelTop >= standing.first) this[field] = labelTop to value
    }

    /**
     * Commodity / driver / from / to read by position: the first plausible
     * value beside or under each label. The first label of a kind wins.
     */
    private fun readTextFieldsByColumn(lines: List<OcrLine>): Map<String, String> {
        val geometric = LinkedHashMap<String, String>()
        for (l in lines) {
            val m = TEXT_LABEL.matchEntire(l.text.trim()) ?: continue
            val candidates = (rightOf(lines, l) + below(lines, l)).map { it.text.trim() }
            candidates.firstOrNull(::plausibleValue)?.let {
                // If a label appears more than once, only the first one that finds a value is
                // kept.
                geometric.putIfAbsent(m.groupValues[1].lowercase(), it)
            }
        }
        return geometric
    }

    /** Text that can be a field value: short, not noise, and not itself a label or a weight. */
    private fun plausibleValue(s: String): Boolean =
        s.length in 2..24 && !isNoise(s) && !s.endsWith(":") &&
            TEXT_LABEL.matchEntire(s) == null && BARE_LABEL.matchEntire(s) == null &&
            LABELLED.matchEntire(s) == null && BARE_VALUE.matchEntire(s) == null

    // ── Linear fallback: every tag on its own line, values in reading order ────

    private fun readWeights(text: String): Map<String, Double> {
        val result = mutableMapOf<String, Double>()
        val pending = ArrayDeque<String>()
        for (line in text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            val labelled = LABELLED.matchEntire(line)
            val bare = BARE_LABEL.matchEntire(line)
            val value = BARE_VALUE.matchEntire(line)
            when {
                labelled != null -> {
                    // A label with its own value ends any earlier bare labels still waiting.
                    pending.clear() // a same-line value is not a pairing candidate
                    result[labelled.groupValues[1].lowercase()] =
                        kg(labelled.groupValues[2], labelled.groupValues[3])
                }
                // Bare labels wait in order. "Gross", "Tare", "65,940", "20,000" gives gross 65940
                // and tare 20000.
                bare != null -> pending.addLast(bare.groupValues[1].lowercase())
                value != null -> {
                    val kgValue = kg(value.groupValues[1], value.groupValues[2])
                    // A value under 100 is ignored but leaves the waiting labels in place.
                    if (kgValue >= 100 && pending.isNotEmpty()) {
                        result[pending.removeFirst()] = kgValue
                    }
                }
                else -> pending.clear() // any other line ends the pending labels
            }
        }
        return result
    }

    // ── Text fields in reading order ──────────────────────────────────────────

    /**
     * A label on its own line takes the next line as its value when that line
     * is plausible and at most 24 characters; any other line drops the label.
     */
    private fun readTextFields(text: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        var awaiting: String? = null
        for (line in text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            val tag = TEXT_LABEL.matchEntire(line)
            when {
                tag != null -> awaiting = tag.groupValues[1].lowercase()
                // A plausible line longer than 24 characters drops the waiting label without being
                // stored.
                awaiting != null && !isNoise(line) && !BARE_LABEL.matches(line) &&
                    !LABELLED.matches(line) && !BARE_VALUE.matches(line) && !line.endsWith(":") ->
                    if (line.length > 24) awaiting = null else { result[awaiting] = line; awaiting = null }
                else -> awaiting = null
            }
        }
        return result
    }

    /** The first short line of letters and spaces that names a crop with a known bushel weight. */
    private fun knownCropIn(text: String): String? =
        text.lineSequence()
            .map { it.trim().trimEnd(',', '.', ':') }
            .filter { it.length in 3..14 && it.all { c -> c.isLetter() || c == ' ' } }
            .firstOrNull { Bushels.kgPerBushel(it) != null }

    /** The last bracketed weight of at least 100, like "65,940 (kg)". */
    private fun settledWeight(text: String): Double =
        text.lineSequence()
            .map { it.trim() }
            .mapNotNull { SETTLED_WEIGHT.matchEntire(it) }
            .map { kg(it.groupValues[1], it.groupValues[2]) }
            .filter { it >= 100 }
            .lastOrNull() ?: 0.0

    /** A weight in kilograms: pounds are converted, any other unit is taken as kg; unreadable is 0. */
    private fun kg(number: String, unit: String): Double {
        // Spaces and commas are dropped as thousands separators, but a dot is kept as a decimal
        // point: "65,940" is 65940, "65.940" is 65.94, and "1.234.5" cannot be parsed and gives 0.
        val value = number.replace(Regex("[ ,]"), "").toDoubleOrNull() ?: return 0.0
        val u = unit.lowercase()
        // Any unit that does not start with "lb" or "pound", including an empty one, counts as
        // kilograms. For example, 1000 lb becomes 453.59237 kg.
        return if (u.startsWith("lb") || u.startsWith("pound")) value * LB_TO_KG else value
    }
}
