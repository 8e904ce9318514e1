package http2

/**
 * HTTP/2 settings: a value for each setting id, and which of the ids have been set.
 */
class Settings {
  /** Bit mask of the setting ids that have a value.  */
  private var presentFlags = 0
  private val values = IntArray(COUNT)

  fun clear() {
    presentFlags = 0
    values.fill(0)
  }

  fun merge(other: Settings) {
    // Only ids set in other are copied. Ids it lacks keep their current value here.
    for (i in 0 until COUNT) {
      if (other.isSet(i)) {
        set(i, other.value(i))
      }
    }
  }

  operator fun set(id: Int, value: Int): Settings {
    // Ids outside 0 until COUNT are ignored without error, and this is still returned.
    if (id >= 0 && id < values.size) {
      presentFlags = presentFlags or (1 shl id)
      values[id] = value
    }
    return this
  }

  fun isSet(id: Int): Boolean {
    // Parsed as ((1 shl id) and presentFlags) != 0, because infix calls bind tighter than !=.
    return 1 shl id and presentFlags != 0
  }

  fun value(id: Int) = values[id]

  /**
   * For example, ids 1 and 4 set gives 2.
   */
  fun size(): Int = Integer.bitCount(presentFlags)

  /**
   * Returns -1 when the id is unset.
   */
  fun getHeaderTableSize(): Int = if (isSet(HEADER_TABLE_SIZE)) values[HEADER_TABLE_SIZE] else -1

  /** Returns whether pushing streams is enabled, or [defaultValue] if it is unspecified.  */
  fun getEnablePush(defaultValue: Boolean): Boolean {
    // Any stored value other than 1 reads as false.
    return if (isSet(ENABLE_PUSH)) values[ENABLE_PUSH] == 1 else defaultValue
  }

  /** Returns the client's requested stream concurrency, or Int.MAX_VALUE if it is unspecified.  */
  fun getMaxConcurrentStreams(): Int {
    return if (isSet(MAX_CONCURRENT_STREAMS)) values[MAX_CONCURRENT_STREAMS] else Int.MAX_VALUE
  }

  /** Returns the maximum frame size in bytes.  */
  fun getMaxFrameSize(defaultValue: Int): Int {
    return if (isSet(MAX_FRAME_SIZE)) values[MAX_FRAME_SIZE] else defaultValue
  }

  /** Returns the maximum size in bytes of the header list.  */
  fun getMaxHeaderListSize(defaultValue: Int): Int {
    return if (isSet(MAX_HEADER_LIST_SIZE)) values[MAX_HEADER_LIST_SIZE] else defaultValue
  }

  /** Returns the initial size in bytes of an HTTP/2 stream's flow control window.  */
  fun getInitialWindowSize(): Int {
    return if (isSet(INITIAL_WINDOW_SIZE)) values[INITIAL_WINDOW_SIZE] else DEFAULT_INITIAL_WINDOW_SIZE
  }

  companion object {
    /** HTTP/2: Size in bytes of the table used to decode the sender's header blocks.  */
    const val HEADER_TABLE_SIZE = 1

    /** HTTP/2: A boolean value to disable pushing of streams. 0 to disable, 1 to enable.  */
    const val ENABLE_PUSH = 2

    /** HTTP/2: Sender's maximum number of concurrent streams.  */
    const val MAX_CONCURRENT_STREAMS = 4

    /** HTTP/2: Size in bytes of the largest frame payload the sender will accept.  */
    const val MAX_FRAME_SIZE = 5

    /** HTTP/2: Size in bytes of the largest header list the sender will accept.  */
    const val MAX_HEADER_LIST_SIZE = 6

    /** HTTP/2: The sender's initial window size in bytes for stream-level flow control.  */
    const val INITIAL_WINDOW_SIZE = 7

    /** Total number of settings.  */
    const val COUNT = 10

    /**
     * The initial window size in bytes, used when none is set.
     */
    const val DEFAULT_INITIAL_WINDOW_SIZE = 65535
  }
}
