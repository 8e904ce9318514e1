/*
 * Customizes the phone-number auth login page view. When the view is created, it sizes a spacer
 * from a dp value, hides the other-login block if that option is off, starts the dismiss button
 * hidden and wires up the click handlers. A WeChat click is gated by the plugin's checked flag: if
 * the flag is set, the page closes and Flutter is asked to run "weChatLogin"; otherwise the auth
 * page is reset.
 */
package phoneauth.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.Button
import app.R
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import io.flutter.plugin.common.MethodChannel

class LoginPageDelegate(
    var plugin: PhoneLoginPlugin,
    var applicationContext: Context,
    var channel: MethodChannel,
    var phoneNumberAuthHelper: PhoneNumberAuthHelper?,
    var spaceHeight: Int,
    var showOtherLogin:Boolean,
) : AbstractPnsViewDelegate() {

    var dismissButton: Button? = null;

    @SuppressLint("ShowToast")
    override fun onViewCreated(view: View?) {
        dismissButton = findViewById(R.id.dismiss_button) as Button?
        // spaceHeight is given in dp and converted to pixels here
        findViewById(R.id.space_view).layoutParams.height =
            (spaceHeight * applicationContext.resources.displayMetrics.density).toInt()

        dismissButton?.setOnClickListener { view -> onDismissClick(this, view) }

        if (!showOtherLogin) {
            findViewById(R.id.other_login_layout).visibility = View.GONE
        }

        // The dismiss button starts hidden until something calls setButtonVisibility.
        setButtonVisibility(View.INVISIBLE)

        findViewById(R.id.wechat_login).setOnClickListener { view -> onWeChatLoginClick(this, view) }
    }

    private fun onDismissClick(delegate: LoginPageDelegate, view: View) {
        delegate.setButtonVisibility(View.INVISIBLE)
    }

    private fun onWeChatLoginClick(delegate: LoginPageDelegate, view: View) {
        // Without the flag, no channel call is made.
        if (delegate.plugin.checked) {
            delegate.phoneNumberAuthHelper?.quitLoginPage()
            delegate.channel.invokeMethod(
                "weChatLogin",
                null
            )
        } else {
            delegate.plugin.resetAuthPage()
        }
    }


    /**
     * Does nothing before onViewCreated has run, or when the layout has no dismiss button, because
     * dismissButton is still null then.
     */
    fun setButtonVisibility(visibility: Int) {
        dismissButton?.visibility = visibility
    }
}
