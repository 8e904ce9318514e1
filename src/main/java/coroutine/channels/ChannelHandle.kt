/*
 * Extends BaseChannel with offering a value and closing with a cause.
 */
package coroutine.channels

interface ChannelHandle<T> : BaseChannel<T> {
    fun offerValue(value: T): Boolean
    fun closeWithCause(exception: Throwable): Boolean
}
