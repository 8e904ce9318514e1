// Stand-in for the Flutter engine: the registrar that old-style plug-in hosts hand in.
package io.flutter.plugin.common

import android.content.Context

/**
 * Only the context and messenger accessors are declared here, while Flutter's Registrar also
 * offers others, such as activity().
 */
interface PluginRegistry {
    interface Registrar {
        fun activeContext(): Context

        fun messenger(): BinaryMessenger
    }
}
