// Stand-in for the phone-number sign-in SDK: its listener interfaces.
package com.mobile.auth.gatewayauth

import android.content.Context

interface TokenResultListener {
    fun onTokenSuccess(response: String?)

    fun onTokenFailed(response: String?)
}

interface PreLoginResultListener {
    fun onTokenSuccess(from: String?)

    fun onTokenFailed(from: String?, reason: String?)
}

fun interface AuthUIControlClickListener {
    fun onClick(code: String, context: Context?, jsonString: String?)
}
