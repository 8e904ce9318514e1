/*
 * Smoke test of a normal launch: the app uses CustomApplication, binds the play service, registers
 * exactly one volume receiver and answers on every plug-in channel and its own.
 */
package com.ixlalio.dict

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsBindsTheServiceAndAttachesThePlugins() {
        val dart = Dart.launch()
        assert(RuntimeEnvironment.getApplication() is CustomApplication)
        assertNotNull(dart.activity.playBinder)
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.count {
            it.broadcastReceiver is app.speech2.VolumeObserver.VolumeReceiver })
        for ((channel, method) in listOf("bucket" to "getCodePath", "flutter_recognition" to "release",
                "phone_login_plugin" to "uiConfig", "player_simple" to "stop", "plugin_velraro" to "any",
                "analytics_plugin" to "getPlatformVersion", MainActivity.METHOD_CHANNEL to "isProduct")) {
            // The first argument is only the failure message. Any answer except notImplemented
            // passes, including success with no error, which shows a handler is attached.
            assertNotEquals(channel, "notImplemented", dart.call(channel, method).error)
        }
    }
}
