// Stand-in for the Flutter engine: the application class of a Flutter app.
package io.flutter.app

import android.app.Application

/**
 * Unlike Flutter's, it starts no Flutter loader in onCreate.
 */
open class FlutterApplication : Application()
