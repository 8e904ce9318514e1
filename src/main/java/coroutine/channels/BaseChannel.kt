package coroutine.channels

/** The channel that ChannelHandle extends. */
interface BaseChannel<T>
