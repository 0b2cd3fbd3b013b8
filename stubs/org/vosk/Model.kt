// Stand-in for Vosk's org.vosk.Model, because com.alphacephei:vosk ships its native libvosk for
// x86-64 Linux only (no aarch64) and no Persian model can be had: it opens nothing, but fails like
// the real one when the model folder is missing.
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) : AutoCloseable {
    init {
        if (!File(path).isDirectory) throw IOException("Failed to create a model")
    }

    override fun close() {}
}
