@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package util.io

import java.io.Closeable
import kotlin.internal.InlineOnly
import kotlin.internal.apiVersionIsAtLeast

/**
 * Closes this [Closeable], suppressing possible exception or error thrown by [Closeable.close] function when
 * it's being invoked by an exceptional path of a [use] function.
 *
 * @param cause the exception thrown during processing of the resource or `null` if no exception was thrown.
 */
@SinceKotlin("1.1") @PublishedApi internal fun Closeable?.closeFinally(cause: Throwable?): Unit {
    if (this == null) return
    if (cause == null) {
        // With no prior exception, a close failure propagates to the caller.
        close()
    } else {
        try {
            close()
        } catch (closeException: Throwable) {
            // Close failure is attached to the original exception, which keeps propagating.
            cause.addSuppressed(closeException)
        }
    }
}

/**
 * Executes the given [block] function on this resource and then closes it down correctly whether an exception
 * is thrown or not.
 *
 * @param block a function to process this [Closeable] resource.
 * @return the result of [block] function invoked on this resource.
 */
@InlineOnly
@SinceKotlin("1.1") public inline fun <T: Closeable?, R> T.use(block: (T) -> R): R {
    // Records whether block threw, so finally can choose the close path.
    var cause: Throwable? = null
    try {
        return block(this)
    } catch (e: Throwable) {
        cause = e
        throw e
    } finally {
        // Newer API versions delegate to closeFinally, which keeps close errors as suppressed.
        if (apiVersionIsAtLeast(1, 1, 0)) {
            this.closeFinally(cause)
        } else if (this != null) {
            if (cause == null) {
                this.close()
            } else {
                try {
                    this.close()
                } catch (closeException: Throwable) {
                    // errors from close() are dropped on older API versions
                }
            }
        }
    }
}
