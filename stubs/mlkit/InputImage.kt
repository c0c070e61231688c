// Stand-in for ML Kit's InputImage (see MlKitTextRecognition.kt): an image file on disk.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri

class InputImage private constructor(val path: String) {
    companion object {
        @JvmStatic fun fromFilePath(context: Context, uri: Uri): InputImage =
            InputImage(requireNotNull(uri.path) { "Not a file: $uri" })
    }
}
