// Stand-in for Google ML Kit text recognition, whose OCR is native Android code that can't run
// here. Only the members LocalScan calls are written; the reading itself is done by Debian's
// tesseract (`tesseract FILE - tsv`), whose words are gathered into lines with their boxes.
@file:JvmName("MlKitTextRecognition")

package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

/** The text read off an image: blocks of lines, each line with its box. */
class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

interface TextRecognizerOptionsInterface

class TextRecognizer internal constructor() : java.io.Closeable {
    fun process(image: InputImage): Task<Text> = Task.run { Tesseract.read(image.path) }
    override fun close() = Unit
}

object TextRecognition {
    @JvmStatic fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer()
}

/** Runs tesseract on a file and turns its TSV words into blocks of lines. */
internal object Tesseract {
    fun read(path: String): Text {
        val proc = ProcessBuilder("tesseract", path, "-", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val tsv = proc.inputStream.bufferedReader().readLines()
        check(proc.waitFor() == 0) { "tesseract could not read $path" }
        // level page block par line word left top width height conf text
        val words = tsv.drop(1).map { it.split('\t') }
            .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
        val blocks = words.groupBy { it[2] }.map { (_, blockWords) ->
            val lines = blockWords.groupBy { Triple(it[2], it[3], it[4]) }.map { (_, lineWords) ->
                val box = Rect()
                lineWords.forEach {
                    val l = it[6].toInt(); val t = it[7].toInt()
                    box.union(l, t, l + it[8].toInt(), t + it[9].toInt())
                }
                Text.Line(lineWords.joinToString(" ") { it[11] }, box)
            }
            Text.TextBlock(lines.joinToString("\n") { it.text }, lines)
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }
}
