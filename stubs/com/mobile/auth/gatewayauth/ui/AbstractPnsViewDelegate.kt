// Stand-in for the phone-number sign-in SDK: the app's hook into the login page it inflated.
package com.mobile.auth.gatewayauth.ui

import android.view.View

abstract class AbstractPnsViewDelegate {
    private var rootView: View? = null

    abstract fun onViewCreated(view: View?)

    fun findViewById(id: Int): View = rootView!!.findViewById<View>(id)!!

    internal fun attach(view: View) {
        rootView = view
        onViewCreated(view)
    }
}
