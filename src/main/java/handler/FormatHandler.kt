/*
 * Lets a handler report the integer type it is registered under.
 */
package handler

/** A handler for one format; HandlerRegistry keys it by its type. */
interface FormatHandler {
    fun getType(): Int
}
