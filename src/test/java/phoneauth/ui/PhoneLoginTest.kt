/*
 * Drive the phone-login plug-in as Dart would, by method name on phone_login_plugin, and play the
 * user's taps on the stub PhoneNumberAuthHelper, checking what the plug-in sends back and which
 * page views show. init comes first in each test, since helper is the instance last handed out by
 * getInstance; getToken then opens the page that view searches.
 */
package phoneauth.ui

import android.view.View
import app.R
import com.ixlalio.dict.Dart
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h640dp")
class PhoneLoginTest {
    private val channel = "phone_login_plugin"
    private val dart = Dart.launch()
    /**
     * A getter, so each use reads the current instance, not one fixed when the test object was
     * made.
     */
    private val helper get() = PhoneNumberAuthHelper.instance!!

    /**
     * 0xFF101010 exceeds Int, so Kotlin makes it a Long here; the first test expects it in the
     * config as its toInt().
     */
    private fun init(key: String, showWechat: Int = 1) = dart.call(channel, "init", mapOf("auth_key" to key,
        "app_name" to "词典", "show_back_icon" to 1, "show_wechat" to showWechat,
        "colors" to mapOf("btn_text_color" to 0xFF101010, "delegate_color" to 0x00F4B12A, "is_dark" to true)))

    private fun sent() = dart.received(channel).map { it.method to it.arguments }

    private fun view(id: Int) = helper.page!!.findViewById<View>(id)!!

    @Test
    fun initConfiguresThePageOnlyWithAKey() {
        assertTrue(init("key").answered)
        assertEquals(listOf("isSupport" to true), sent())
        val config = helper.uiConfig!!
        assertEquals("词典提供认证服务", config["sloganText"])
        assertEquals(listOf(136, 223, 303, 359, 90),
            listOf("sloganOffsetY", "logBtnOffsetY", "switchOffsetY", "privacyOffsetY", "numFieldOffsetY").map { config[it] })
        assertEquals(0xFF101010.toInt(), config["logBtnTextColor"])
        assertEquals(false, config["lightColor"])

        // The stub's checkEnvAvailable fails on an empty key, so the plug-in reports isSupport
        // false.
        init("")
        assertEquals("isSupport" to false, sent().last())
        assertTrue(dart.call(channel, "uiConfig").answered)
        assertEquals("notImplemented", dart.call(channel, "noSuchMethod").error)
    }

    @Test
    fun loginTapGivesTheTokenOnlyWhenTicked() {
        init("key", showWechat = 0)
        assertTrue(dart.call(channel, "getToken").answered)
        assertEquals(View.INVISIBLE, view(R.id.dismiss_button).visibility)
        assertEquals(View.GONE, view(R.id.other_login_layout).visibility)

        helper.tapLogin()
        assertEquals(View.VISIBLE, view(R.id.dismiss_button).visibility)
        view(R.id.dismiss_button).performClick()
        assertEquals(View.INVISIBLE, view(R.id.dismiss_button).visibility)
        helper.tapCheckbox(true)
        helper.tapLogin()
        val token = sent().last()
        assertEquals("updateToken", token.first)
        // A UUID string has 36 characters, 32 hex digits and 4 hyphens, so updateToken carries the
        // bare token, not the stub's whole JSON reply.
        assertEquals(36, (token.second as String).length)
        assertNull(helper.page)
    }

    @Test
    fun weChatBackAndOtherNumber() {
        init("key")
        dart.call(channel, "getToken")
        assertEquals(View.VISIBLE, view(R.id.other_login_layout).visibility)
        view(R.id.wechat_login).performClick()
        assertEquals(View.VISIBLE, view(R.id.dismiss_button).visibility)
        // Outside tapLogin, the stub shows the tick only as isChecked in each click's JSON; after
        // this one the WeChat tap logs in.
        helper.tapCheckbox(true)
        view(R.id.wechat_login).performClick()
        assertEquals("weChatLogin" to null, sent().last())
        assertNull(helper.page)

        dart.call(channel, "getToken")
        assertNotNull(helper.page)
        helper.tapOtherNumber()
        assertEquals("changeLoginType", sent().last().first)
        // The stub's tapBack clears the page itself and fails the token with its back code, which
        // the plug-in answers with onClose.
        helper.tapBack()
        assertEquals("onClose", sent().last().first)
        assertNull(helper.page)
    }
}
