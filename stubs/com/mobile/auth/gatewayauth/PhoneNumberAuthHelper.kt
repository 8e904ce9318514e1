// Stand-in for the phone-number sign-in SDK: no carrier is asked. It answers from what it was
// given, in the SDK's JSON form {"code": "…", "token": …}; the user's taps on the login page are
// the tap* calls, made by a test or a run.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import org.json.JSONObject
import java.util.UUID

class PhoneNumberAuthHelper private constructor(
    private val context: Context,
    private val tokenListener: TokenResultListener
) {
    private var clickListener: AuthUIControlClickListener? = null
    private var sdkInfo: String? = null
    private var envAvailable = false
    private var checked = false
    private var xmlConfig: AuthRegisterXmlConfig? = null

    /** What setAuthUIConfig was given. */
    var uiConfig: AuthUIConfig? = null
        private set

    /** The open login page, or null. */
    var page: View? = null
        private set

    /** CMCC, CUCC or CTCC from the SIM's operator code, else "". */
    val currentCarrierName: String
        get() = when ((context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperator) {
            "46000", "46002", "46004", "46007", "46008" -> "CMCC"
            "46001", "46006", "46009" -> "CUCC"
            "46003", "46005", "46011" -> "CTCC"
            else -> ""
        }

    fun setUIClickListener(listener: AuthUIControlClickListener) {
        clickListener = listener
    }

    fun setAuthSDKInfo(info: String?) {
        sdkInfo = info
    }

    /** 600024 when setAuthSDKInfo got a key, else a failure. */
    fun checkEnvAvailable(type: Int) {
        envAvailable = !sdkInfo.isNullOrEmpty()
        if (envAvailable) tokenListener.onTokenSuccess(result(ENV_OK)) else tokenListener.onTokenFailed(result(FAILED))
    }

    fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener) {
        if (envAvailable) listener.onTokenSuccess(currentCarrierName) else listener.onTokenFailed(currentCarrierName, result(FAILED))
    }

    fun setAuthUIConfig(config: AuthUIConfig) {
        uiConfig = config
    }

    fun addAuthRegisterXmlConfig(config: AuthRegisterXmlConfig) {
        xmlConfig = config
    }

    /** Opens the login page: inflates the registered layout and hands it to its delegate. */
    fun getLoginToken(context: Context, timeout: Int) {
        val config = xmlConfig
        if (!envAvailable || config == null) return tokenListener.onTokenFailed(result(FAILED))
        checked = false
        page = LayoutInflater.from(context).inflate(config.layoutId, null).also { config.delegate?.attach(it) }
    }

    fun hideLoginLoading() {}

    fun quitLoginPage() {
        page = null
    }

    fun tapCheckbox(isChecked: Boolean) {
        checked = isChecked
        click(CLICK_CHECKBOX)
    }

    /** With the box ticked, the token follows the click. */
    fun tapLogin() {
        click(CLICK_LOGIN)
        if (checked) tokenListener.onTokenSuccess(JSONObject().put("code", TOKEN_OK).put("token", UUID.randomUUID().toString()).toString())
    }

    fun tapBack() {
        click(CLICK_BACK)
        quitLoginPage()
        tokenListener.onTokenFailed(result(CLICK_BACK))
    }

    fun tapOtherNumber() {
        click(CLICK_SWITCH)
        tokenListener.onTokenFailed(result(CLICK_SWITCH))
    }

    private fun click(code: String) =
        clickListener?.onClick(code, context, JSONObject().put("isChecked", checked).toString())

    private fun result(code: String) = JSONObject().put("code", code).toString()

    companion object {
        private const val TOKEN_OK = "600000"
        private const val FAILED = "600002"
        private const val ENV_OK = "600024"
        private const val CLICK_BACK = "700000"
        private const val CLICK_SWITCH = "700001"
        private const val CLICK_LOGIN = "700002"
        private const val CLICK_CHECKBOX = "700003"

        /** The helper last handed out, whose page the taps go to. */
        var instance: PhoneNumberAuthHelper? = null
            private set

        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener) =
            PhoneNumberAuthHelper(context, listener).also { instance = it }
    }
}
