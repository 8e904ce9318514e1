/*
 * Bridges a Flutter MethodChannel named phone_login_plugin to the gateway auth SDK for one-tap
 * phone-number login. Dart calls init, which builds an AuthConfig and creates the
 * PhoneNumberAuthHelper; that helper's token listener sends every SDK result through handleResult.
 * An environment-check result there triggers buildAuthUi and page preloading, and PreLoginCallback
 * then reports isSupport back to Dart. When Dart calls getToken, the token is forwarded as
 * updateToken, and UpdateTokenResult closes the page once Dart replies. Checkbox and login-button
 * clicks update the shared checked flag, and the delegate built in buildAuthUi must exist before
 * resetAuthPage runs.
 */
package phoneauth.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.PaintDrawable
import android.util.Log
import android.view.View
import androidx.core.graphics.drawable.DrawableCompat
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject
import phonelogin.R

/** PhoneLoginPlugin */
class PhoneLoginPlugin: FlutterPlugin, MethodCallHandler {
  /**
   * Created in onAttachedToEngine and used both to receive Dart calls and to push updateToken,
   * onClose, changeLoginType and isSupport to Dart.
   */
  private lateinit var channel : MethodChannel
  private lateinit var applicationContext: Context
  /**
   * Assigned only at the end of buildAuthUi, so calling resetAuthPage before code 600024 has been
   * handled would read an uninitialized lateinit.
   */
  lateinit var delegate: LoginPageDelegate

  /// 隐私栏相对授权页的偏移
  var privacyOffsetY = 0
  /**
   * Null until init; every use goes through ?., so a getToken before init calls nothing on the SDK
   * but still answers Dart with success.
   */
  var authHelper: PhoneNumberAuthHelper? = null
  /// 是否已请求token
  var tokenRequested = false
  /**
   * Mirrors the agreement checkbox: it is set by the checkbox click event, read on a login-button
   * click, and reset to false on each successful token callback.
   */
  var checked = false

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "phone_login_plugin")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "init" -> {
        val arguments = call.arguments
        // Without a map argument authConfig is null, so setAuthSDKInfo receives null and
        // buildAuthUi falls back to its built-in defaults everywhere.
        val authConfig = if (arguments!=null && arguments is Map<*, *>) {
          val privacy: List<Map<String,String>>? = arguments["privacy"] as? List<Map<String,String>>
          // Colors are read with as? Long, so only values delivered as Long are used; any other
          // type becomes null and the defaults in buildAuthUi apply.
          val colors: Map<*, *>? = arguments["colors"] as? Map<*, *>
          // show_back_icon and show_wechat use hard casts, so Dart must always send both as ints
          // or the cast throws; 0 hides the back icon and only 1 enables the flag passed to
          // LoginPageDelegate.
          AuthConfig(
            authKeyValue = arguments["auth_key"] as? String ?: "",
            backgroundImgPathValue = arguments["logo_name"] as? String,
            delegateColorValue = colors?.get("delegate_color") as? Long,
            appNameValue = arguments["app_name"] as? String,
            privacyValue = privacy,
            btnColorValue = colors?.get("btn_color") as? Long,
            btnTextColorValue = colors?.get("btn_text_color") as? Long,
            contentTextColorValue = colors?.get("content_text_color") as? Long,
            otherPhoneLoginColorValue = colors?.get("other_phone_login_color") as? Long,
            backgroundColorValue = colors?.get("background_color") as? Long,
            isDark = colors?.get("is_dark") as? Boolean ?: false,
            showBackValue = arguments["show_back_icon"] as Int,
            showWxLogin = arguments["show_wechat"] as Int
          )
        } else null
        // The listener captures authConfig from this init call, and both failure and success
        // responses are passed unchanged to handleResult, which decides by their code field.
        authHelper = PhoneNumberAuthHelper.getInstance(applicationContext, object : TokenResultListener{
          override fun onTokenFailed(response: String?) {
            response?.also {
              Log.d("PhoneLoginPlugin", "token failed is $response")
              handleResult(authConfig, it)
            }
          }

          override fun onTokenSuccess(response: String?) {
            // After any success callback, a login-button click counts as unchecked until the
            // checkbox event fires again.
            checked = false
            Log.d("PhoneLoginPlugin", "token success is $response")
            response?.also {
              handleResult(authConfig, it)
            }
          }

        });
        authHelper?.setUIClickListener { code, context, jsonObj ->
          handleUiEvent(code, context, jsonObj)
        }
        authHelper?.setAuthSDKInfo(authConfig?.authKeyValue)
        // The outcome arrives later through the token listener: code 600024 leads to buildAuthUi,
        // and other codes in 600002..600026 report unsupported.
        authHelper?.checkEnvAvailable(2)
        // Dart is answered at once; support status comes later through isSupport.
        result.success(null)
      }
      "getToken" -> {
        tokenRequested = true
        // The token is delivered later through the listener as code 600000 and forwarded to Dart
        // by handleResult.
        authHelper?.getLoginToken(applicationContext,5000)
        result.success(null)
      }
      "uiConfig" -> {
        // Accepted with no effect; the page is configured only from the init arguments.
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  /**
   * 取号回调处理
   */
  private fun handleResult(authConfig: AuthConfig?, response: String) {
    // A response without a code field reads as 0 and matches no branch, so nothing is sent to
    // Dart.
    val jsonObj = JSONObject(response)
    val code = jsonObj.optInt("code")
    when (code) {
      //将token回传给Flutter端
      600000 -> {
        // UpdateTokenResult receives Dart's reply and either closes the page or only hides its
        // loading state.
        channel.invokeMethod("updateToken", jsonObj.optString("token"), UpdateTokenResult(this))
      }
      //配置授权页并预取号
      600024 -> {
        buildAuthUi(authConfig)
        // The UI config is set first and the page is then preloaded; PreLoginCallback turns the
        // preload outcome into the isSupport event.
        authHelper?.accelerateLoginPage(5000, PreLoginCallback(this));
      }
      //授权页关闭
      700000 -> {
        channel.invokeMethod("onClose", null)
      }
      //切换其他登录方式
      700001 -> {
        channel.invokeMethod("changeLoginType", null)
      }
      else -> {
        // Codes matched above never reach here, so within 600002..600026 every code except 600024
        // sends isSupport false; for example 600011 does, while 600001 sends nothing.
        if (code in 600002..600026) {
          //当前环境不支持认证
          notifySupport(false)
        }
      }
    }
  }

  /**
   * 处理授权页事件点击
   */
  private fun handleUiEvent(
    code: String,
    context: Context?,
    jsonObj: String?
  ) {
    // Codes arrive as strings and are compared numerically with the companion constants; any other
    // code is ignored.
    when (code.toInt()) {
      PARAMS_CLICK_CHECKBOX -> {
        jsonObj?.also {
          // The event JSON must contain isChecked, because getBoolean throws when the key is
          // absent.
          checked = JSONObject(it).getBoolean("isChecked")
        }
      }
      PARAMS_CLICK_LOGIN_BTN -> {
        // When the agreement is unchecked, the click only makes the delegate's button visible
        // again; when it is checked, nothing happens here.
        if (!checked) {
          resetAuthPage()
        }
      }
    }
  }

  fun resetAuthPage() {
    delegate.setButtonVisibility(View.VISIBLE)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is cleared; authHelper and its listeners stay as they are.
    channel.setMethodCallHandler(null)
  }

  private fun notifySupport(isSupport:Boolean) {
    channel.invokeMethod("isSupport", isSupport)
  }

  /**
   * A preload success sends isSupport true and a failure sends false, while the reason is only
   * logged.
   */
  class PreLoginCallback(private val plugin: PhoneLoginPlugin): PreLoginResultListener {
    override fun onTokenSuccess(from: String?) {
      //预登录成功
      Log.d("PhoneLoginPlugin", "pre login success is $from")
      plugin.notifySupport(true)
    }

    override fun onTokenFailed(from: String?, reason: String?) {
      //预登录失败
      Log.d("PhoneLoginPlugin", "pre login failed is $from,$reason")
      plugin.notifySupport(false)
    }
  }

  /**
   * Passed as the reply handler of updateToken: success hides the loading indicator and quits the
   * page, error only hides the indicator so the page stays open, and notImplemented does nothing.
   */
  class UpdateTokenResult(private val plugin: PhoneLoginPlugin): MethodChannel.Result {
    override fun success(result: Any?) {
      Log.d("PhoneLoginPlugin", "updateToken success is $result")
      plugin.authHelper?.hideLoginLoading()
      plugin.authHelper?.quitLoginPage()
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
      plugin.authHelper?.hideLoginLoading()
    }

    override fun notImplemented() {
    }
  }

  /**
   * 授权页面的配置
   */
  private fun buildAuthUi(authConfig: AuthConfig?) {
    //运营商名称
    val carrierName = when(authHelper?.currentCarrierName) {
      "CMCC" -> {
        "中国移动"
      }
      "CUCC" -> {
        "中国联通"
      }
      "CTCC" -> {
        "中国电信"
      } else -> {
        // Any other carrier code, or a null helper, uses the app name instead, and that name is
        // placed before the slogan text below.
        authConfig?.appNameValue
      }
    }
    val heightPadding = 44

    val screenHeightDp = run {
      val dm = Resources.getSystem().displayMetrics
      (dm.heightPixels / dm.density).toInt()
    }
    //屏幕高度不足800dp时按比例加大偏移
    val actualBottomPadding = if (screenHeightDp < 800) {
      // This is integer math; because netZoneDestHeight is 600 the factor is 200, so a 640dp
      // screen gives 44 + 160*200/800 = 84 and a 700dp screen gives 44 + 25 = 69.
      heightPadding + (800 - screenHeightDp) * (netZoneDestHeight - 600 + 200) / 800
    } else {
      heightPadding
    }

    // Every base offset is shifted up by the same padding; with 84 this gives slogan 136, login
    // button 223, switch 303, privacy 359 and number field 90.
    val sloganOffsetY = sloganDestOffset - actualBottomPadding
    val logBtnOffsetY = logBtnDestOffset - actualBottomPadding
    val switchOffsetY = switchDestOffset - actualBottomPadding
    //隐私条款的偏移
    privacyOffsetY = privacyDestOffset - actualBottomPadding


    // Checkbox icons are tinted with delegate_color and the back icon with content_text_color;
    // each stays untinted when its color is absent.
    val checkedDrawable = DrawableCompat.wrap(applicationContext.resources.getDrawable(R.drawable.ic_checked))
    val uncheckedDrawable = DrawableCompat.wrap(applicationContext.resources.getDrawable(R.drawable.ic_unchecked))
    val returnImgDrawable = DrawableCompat.wrap(applicationContext.resources.getDrawable(R.drawable.ic_back))
    authConfig?.delegateColorValue?.also {
      DrawableCompat.setTint(checkedDrawable, it.toInt())
      DrawableCompat.setTint(uncheckedDrawable, it.toInt())
    }
    authConfig?.contentTextColorValue?.also {
      DrawableCompat.setTint(returnImgDrawable, it.toInt())
    }

    // Long ARGB colors are narrowed with toInt, which keeps the low 32 bits, so 0xFFFDF3D2 becomes
    // the matching negative Int color; missing colors use the literal given at each setter.
    val config = AuthUIConfig.Builder()
      //登录按钮文字
      .setLogBtnText("本机号码一键登录")
      //登录按钮高度
      .setLogBtnHeight(48)
      //登录按钮文字大小
      .setLogBtnTextSizeDp(16)
      //登录按钮左右边距
      .setLogBtnMarginLeftAndRight(24)
      //登录按钮隐藏toast
      .setLogBtnToastHidden(true)
      //登录按钮Y轴偏移量
      .setLogBtnOffsetY(logBtnOffsetY)


      .setNavText("")
      // 是否隐藏导航返回键
      .setNavReturnHidden(authConfig?.showBackValue == 0)
      // 导航返回自定义图标
      .setNavReturnImgDrawable(returnImgDrawable)


      // 手机号码字体大小
      .setNumberSizeDp(30)
      // 手机号Y轴偏移量
      .setNumFieldOffsetY(numFieldDestOffset - actualBottomPadding)
      // 隐藏logo
      .setLogoHidden(true)
      // logo图标大小（单位：dp）
      .setLogoHeight(72).setLogoWidth(72)
      // 品牌文字信息
      .setSloganText(carrierName + "提供认证服务")
      // 品牌字体大小
      .setSloganTextSizeDp(12)
      // 品牌文字Y轴偏移量
      .setSloganOffsetY(sloganOffsetY)
      // 切换到其他登录方式的文字
      .setSwitchAccText("其他手机号码登录")
      // 切换到其他登录方式的文字大小
      .setSwitchAccTextSizeDp(14)
      // 切换到其他登录方式的Y轴偏移量
      .setSwitchOffsetY(switchOffsetY)
      // 显示协议勾选框
      .setCheckboxHidden(false)
      .setVendorPrivacyPrefix("《")
      .setVendorPrivacySuffix("》")
      // 协议未勾选图片
      .setUncheckedImgDrawable(uncheckedDrawable)
      // 协议已勾选图片
      .setCheckedImgDrawable(checkedDrawable)
      //协议文字前缀
      .setPrivacyBefore("我已阅读并同意")
      .setAuthPageActOut("anim", "act_out")
      // 设置日间和黑夜模式  true：日间模式   false：黑夜模式
      .setLightColor(!(authConfig?.isDark?:false))
      .setLogBtnTextColor((authConfig?.btnTextColorValue ?: 0xFFFDF3D2).toInt())
      // 授权页面背景色
      .setPageBackgroundDrawable(ColorDrawable((authConfig?.backgroundColorValue?.toInt() ?: Color.WHITE)))
      //导航栏背景色
      .setNavColor<AuthUIConfig.Builder>((authConfig?.backgroundColorValue?.toInt() ?: Color.WHITE))
      //手机号码文字颜色
      .setNumberColor((authConfig?.contentTextColorValue?.toInt() ?: Color.rgb(34, 34, 34)))
      //品牌文字颜色
      .setSloganTextColor(Color.rgb(153, 153, 153))
      //切换按钮文字颜色
      .setSwitchAccTextColor((authConfig?.otherPhoneLoginColorValue ?: 0xFF725B3E).toInt())
      //状态栏颜色
      .setStatusBarColor((authConfig?.backgroundColorValue?.toInt() ?: Color.WHITE))
      //协议webview标题栏颜色
      .setWebNavColor((authConfig?.backgroundColorValue?.toInt() ?: Color.WHITE))
      //协议webview状态栏颜色
      .setWebViewStatusBarColor((authConfig?.backgroundColorValue?.toInt() ?: Color.WHITE))
      //协议webview标题栏文字颜色
      .setWebNavTextColor((authConfig?.contentTextColorValue?.toInt() ?: Color.rgb(34, 34, 34)))
      //协议文本颜色与协议名称颜色
      .setAppPrivacyColor((authConfig?.contentTextColorValue?.toInt() ?: Color.rgb(34, 34, 34)), (authConfig?.delegateColorValue?:0xFFF4B12A).toInt())
      .setPrivacyTextSize(12)
      .setPrivacyOffsetY(privacyOffsetY)
    // Each privacy entry gives its first key as the agreement name and its first value as its
    // link; only the first three entries are used and any further ones are ignored.
    authConfig?.privacyValue?.forEachIndexed { index, map ->
      if (map is Map<*, *>) {
        //协议名称与链接
        when(index) {
          0 -> {
            val first = map.keys.firstOrNull() as? String
            val second = map.values.firstOrNull() as? String
            config.setAppPrivacyOne(first, second)
          }
          1 -> {
            val first = map.keys.firstOrNull() as? String
            val second = map.values.firstOrNull() as? String
            config.setAppPrivacyTwo(first, second)
          }
          2 -> {
            val first = map.keys.firstOrNull() as? String
            val second = map.values.firstOrNull() as? String
            config.setAppPrivacyThree(first, second)
          }
        }
      }
    }

    // For this one app name, the checkbox images come from named resources instead of the tinted
    // drawables set above.
    if(authConfig?.appNameValue == "示例应用"){
      config.setUncheckedImgPath("ic_login_checkbox")
      config.setCheckedImgPath("ic_login_check")
    }

    // Orientation is fixed to portrait, and the apply block adds a rounded solid button background
    // from btn_color, whose default equals the switch-text default.
    config.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).apply {
      // 设置 自定义登录按钮背景图
      val gradientDrawable = PaintDrawable((authConfig?.btnColorValue ?: 0xFF725B3E).toInt())
      gradientDrawable.setCornerRadius(4f)
      gradientDrawable.setCornerRadius(8f)
      setLogBtnBackgroundDrawable(gradientDrawable)
    }

    // The config and the custom layout are both registered here, before handleResult calls
    // accelerateLoginPage.
    authHelper?.setAuthUIConfig(config.create())

    // A new delegate is created on each call, replacing the one resetAuthPage uses; it receives
    // the privacy offset computed above.
    delegate = LoginPageDelegate(this, applicationContext, channel, authHelper, privacyOffsetY, authConfig?.showWxLogin == 1)
    authHelper?.addAuthRegisterXmlConfig(
      AuthRegisterXmlConfig.Builder()
        .setLayout(R.layout.login_page, delegate).build()
    )
  }

  /**
   * netZoneDestHeight only feeds the scaling factor in buildAuthUi; the other values are positions
   * before actualBottomPadding is subtracted.
   */
  companion object {
    // 各控件的基准Y偏移，单位dp
    private const val netZoneDestHeight = 600
    private const val sloganDestOffset = 220

    private const val logBtnDestOffset = 307

    private const val switchDestOffset = 387

    private const val privacyDestOffset = 443

    //号码栏偏移
    private const val numFieldDestOffset = 174

    /**
     * Click codes reported through setUIClickListener, matched against code.toInt() in
     * handleUiEvent.
     */
    const val PARAMS_CLICK_CHECKBOX = 700003
    const val PARAMS_CLICK_LOGIN_BTN = 700002
  }
}
