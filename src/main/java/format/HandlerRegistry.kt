package format

import android.util.SparseArray
import handler.FormatHandler

object HandlerRegistry {

    private val handlers = SparseArray<FormatHandler>()

    /**
     * Returns the handler for the given format index, or null if not supported
     */
    fun getHandler(formatIndex: Int): FormatHandler? {
        return handlers[formatIndex]
    }

    /**
     * Registers a handler under its type
     */
    fun register(handler: FormatHandler) {
        // Keyed by getType(). A later handler with the same type replaces the earlier one.
        handlers.append(handler.getType(), handler)
    }
}
