/*
 * Computes the path of one location relative to a base, after normalizing both. It refuses bases
 * whose leading ".." segments the path does not share. An empty base gives back the normalized
 * path unchanged. A separator left at the front of the relativized result is stripped, so the
 * answer stays relative.
 */
package app.paths

import java.nio.file.Path
import java.nio.file.Paths
import kotlin.math.min

object PathUtils {
    val CURRENT_DIR: Path = Paths.get("")
    val PARENT_DIR: Path = Paths.get("..")

    fun relativePath(path: Path, base: Path): Path {
        val base = base.normalize()
        val path = path.normalize()
        // This result is computed up front but is returned only after the ".." check and the
        // empty-base case have passed.
        val pathDiffs = base.relativize(path)

        // Leading ".." segments of the base must also lead the path.
        for (i in 0 until min(base.nameCount, path.nameCount)) {
            val baseSegment = base.getName(i)

            if (baseSegment != PARENT_DIR) {
                break
            }

            // For example, base "../a" with path "b/c" fails here at index 0, while "../a" with
            // "../b" yields "../b".
            if (path.getName(i) != PARENT_DIR) {
                throw IllegalArgumentException("Unable to compute relative path")
            }
        }

        // For example, base "" with path "a/b" returns "a/b" directly. Equal paths fall through
        // and relativize to an empty path.
        if (path != base && base == CURRENT_DIR) {
            return path
        }

        val pathDiffsRaw = pathDiffs.toString()

        // For example, a raw result of "/x" becomes "x".
        if (pathDiffsRaw.startsWith(pathDiffs.fileSystem.separator)) {
            return pathDiffs.fileSystem.getPath(
                pathDiffsRaw.drop(pathDiffs.fileSystem.separator.length)
            )
        }

        return pathDiffs
    }

}
