package phoneauth.ui

/**
 * Every field except authKey, isDark, showBack and showWxLogin may be null.
 */
data class AuthConfig(
    val authKey: String,
    val logoName: String?,
    val delegateColor: Long?,
    val appName: String?,
    val privacy: List<*>?,
    val btnColor: Long?,
    val btnTextColor: Long?,
    val otherPhoneLoginColor: Long?,
    val backgroundColor: Long?,
    val contentTextColor: Long?,
    val isDark: Boolean,
    val showBack: Int,
    val showWxLogin: Int,
)
