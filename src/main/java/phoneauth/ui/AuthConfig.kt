package phoneauth.ui

/**
 * Every field except authKeyValue, isDark, showBackValue and showWxLogin may be null.
 */
data class AuthConfig(
    val authKeyValue: String,
    val backgroundImgPathValue: String?,
    val delegateColorValue: Long?,
    val appNameValue: String?,
    val privacyValue: List<*>?,
    val btnColorValue: Long?,
    val btnTextColorValue: Long?,
    val otherPhoneLoginColorValue: Long?,
    val backgroundColorValue: Long?,
    val contentTextColorValue: Long?,
    val isDark: Boolean,
    val showBackValue: Int,
    val showWxLogin: Int,
)
