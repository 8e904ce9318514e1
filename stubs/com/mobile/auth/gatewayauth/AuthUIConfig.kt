// Stand-in for the phone-number sign-in SDK: the login page's configuration, read back by name.
package com.mobile.auth.gatewayauth

import android.graphics.drawable.Drawable

/**
 * Keeps each setting only as a map entry under its setter's name, unchecked, and gives it back by
 * that name through get; the SDK's own config class holds typed fields behind getters instead.
 */
class AuthUIConfig(private val values: Map<String, Any?>) {
    operator fun get(name: String): Any? = values[name]

    class Builder {
        private val values = HashMap<String, Any?>()

        private fun put(name: String, value: Any?): Builder = apply { values[name] = value }

        fun setLogBtnText(text: String) = put("logBtnText", text)
        fun setLogBtnHeight(height: Int) = put("logBtnHeight", height)
        fun setLogBtnTextSizeDp(size: Int) = put("logBtnTextSizeDp", size)
        fun setLogBtnMarginLeftAndRight(margin: Int) = put("logBtnMarginLeftAndRight", margin)
        fun setLogBtnToastHidden(hidden: Boolean) = put("logBtnToastHidden", hidden)
        fun setLogBtnOffsetY(offset: Int) = put("logBtnOffsetY", offset)
        fun setLogBtnTextColor(color: Int) = put("logBtnTextColor", color)
        fun setLogBtnBackgroundDrawable(drawable: Drawable) = put("logBtnBackgroundDrawable", drawable)
        fun setNavText(text: String) = put("navText", text)
        fun setNavReturnHidden(hidden: Boolean) = put("navReturnHidden", hidden)
        fun setNavReturnImgDrawable(drawable: Drawable) = put("navReturnImgDrawable", drawable)
        /**
         * Unlike the SDK's setter, which returns the Builder, this one returns the Builder cast
         * unchecked to whatever type the caller asks for.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> setNavColor(color: Int): T = put("navColor", color) as T
        fun setNumberSizeDp(size: Int) = put("numberSizeDp", size)
        fun setNumFieldOffsetY(offset: Int) = put("numFieldOffsetY", offset)
        fun setNumberColor(color: Int) = put("numberColor", color)
        fun setLogoHidden(hidden: Boolean) = put("logoHidden", hidden)
        fun setLogoHeight(height: Int) = put("logoHeight", height)
        fun setLogoWidth(width: Int) = put("logoWidth", width)
        fun setSloganText(text: String) = put("sloganText", text)
        fun setSloganTextSizeDp(size: Int) = put("sloganTextSizeDp", size)
        fun setSloganOffsetY(offset: Int) = put("sloganOffsetY", offset)
        fun setSloganTextColor(color: Int) = put("sloganTextColor", color)
        fun setSwitchAccText(text: String) = put("switchAccText", text)
        fun setSwitchAccTextSizeDp(size: Int) = put("switchAccTextSizeDp", size)
        fun setSwitchOffsetY(offset: Int) = put("switchOffsetY", offset)
        fun setSwitchAccTextColor(color: Int) = put("switchAccTextColor", color)
        fun setCheckboxHidden(hidden: Boolean) = put("checkboxHidden", hidden)
        fun setVendorPrivacyPrefix(prefix: String) = put("vendorPrivacyPrefix", prefix)
        fun setVendorPrivacySuffix(suffix: String) = put("vendorPrivacySuffix", suffix)
        fun setUncheckedImgDrawable(drawable: Drawable) = put("uncheckedImgDrawable", drawable)
        fun setCheckedImgDrawable(drawable: Drawable) = put("checkedImgDrawable", drawable)
        fun setUncheckedImgPath(path: String) = put("uncheckedImgPath", path)
        fun setCheckedImgPath(path: String) = put("checkedImgPath", path)
        fun setPrivacyBefore(text: String) = put("privacyBefore", text)
        fun setPrivacyTextSize(size: Int) = put("privacyTextSize", size)
        fun setPrivacyOffsetY(offset: Int) = put("privacyOffsetY", offset)
        fun setAppPrivacyColor(baseColor: Int, linkColor: Int) = put("appPrivacyColor", listOf(baseColor, linkColor))
        fun setAppPrivacyOne(name: String?, url: String?) = put("appPrivacyOne", listOf(name, url))
        fun setAppPrivacyTwo(name: String?, url: String?) = put("appPrivacyTwo", listOf(name, url))
        fun setAppPrivacyThree(name: String?, url: String?) = put("appPrivacyThree", listOf(name, url))
        fun setAuthPageActOut(enterAnim: String, exitAnim: String) = put("authPageActOut", listOf(enterAnim, exitAnim))
        fun setLightColor(light: Boolean) = put("lightColor", light)
        fun setPageBackgroundDrawable(drawable: Drawable) = put("pageBackgroundDrawable", drawable)
        fun setStatusBarColor(color: Int) = put("statusBarColor", color)
        fun setWebNavColor(color: Int) = put("webNavColor", color)
        fun setWebViewStatusBarColor(color: Int) = put("webViewStatusBarColor", color)
        fun setWebNavTextColor(color: Int) = put("webNavTextColor", color)
        fun setScreenOrientation(orientation: Int) = put("screenOrientation", orientation)

        fun create() = AuthUIConfig(HashMap(values))
    }
}
