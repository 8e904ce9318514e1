/*
 * Flutter application class; its onCreate adds nothing to the superclass's.
 */
package com.ixlalio.dict

import io.flutter.app.FlutterApplication

class CustomApplication : FlutterApplication() {
    override fun onCreate() {
        super.onCreate();
    }
}
