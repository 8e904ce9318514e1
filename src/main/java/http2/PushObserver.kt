package http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header
import okio.BufferedSource

/** Receive push promises sent by the remote peer.  */
interface PushObserver {
  /**
   * Describes a request the peer is initiating.
   *
   * @param requestHeaders the headers of the pushed request.
   */
  fun onRequest(streamId: Int, requestHeaders: List<Header>): Boolean

  /**
   * The response headers corresponding to a pushed request.
   */
  fun onHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean

  /**
   * A chunk of response data corresponding to a pushed request is next on `source`.
   *
   * @param source location of data corresponding with this stream ID.
   */
  @Throws(IOException::class)
  fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean

  /**
   * Indicates the reason why this stream was canceled.
   */
  fun onRstStream(streamId: Int, errorCode: ErrorCode)

  companion object {
    // Exposed as a plain static field so Java callers can read it without the companion.
    @JvmField
    val NO_OP: PushObserver = NoOpPushObserver()

    /** Returns true from every callback and discards the pushed data. */
    class NoOpPushObserver : PushObserver {
      override fun onRequest(streamId: Int, requestHeaders: List<Header>): Boolean {
        return true
      }

      override fun onHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean {
        return true
      }

      @Throws(IOException::class)
      override fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean {
        // Consumes this chunk from the source so the bytes are not left unread for whatever reads
        // the source next.
        source.skip(byteCount.toLong())
        return true
      }

      override fun onRstStream(streamId: Int, errorCode: ErrorCode) {}
    }
  }
}
