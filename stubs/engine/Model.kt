// Stand-in for the offline speech engine: a model is a folder, loaded by its path.
package engine

import java.io.File
import java.io.IOException

class Model(path: String) : AutoCloseable {
    init {
        if (!File(path).isDirectory) throw IOException("No model at $path")
    }

    override fun close() {}
}
