// Stand-in for the Flutter engine: only the reply type of a basic message channel.
package io.flutter.plugin.common

class BasicMessageChannel {
    fun interface Reply<T> {
        fun reply(reply: T?)
    }
}
