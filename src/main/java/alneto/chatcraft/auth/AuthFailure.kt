package alneto.chatcraft.auth

/** Why a Microsoft sign-in or renewal failed. Only [HTTP] is transient. */
enum class AuthFailure {
    /** The app id is unknown, not allowed public client flows, or not approved for Minecraft. */
    APP_REGISTRATION,
    NO_XBOX_ACCOUNT,
    /** Xbox Live refused the account for another reason (country, ban...). */
    XBOX_REFUSED,
    NO_MINECRAFT_PROFILE,
    /** A child account, or one that still needs age verification. */
    UNDER_AGE,
    DEVICE_CODE_EXPIRED,
    DEVICE_CODE_DECLINED,
    /** The refresh token was refused or is missing: the account must sign in again. */
    REFRESH_REFUSED,
    /** No such account is signed in on this computer. */
    UNKNOWN_ACCOUNT,
    /** The login was cancelled while waiting for the code. */
    CANCELLED,
    /** Network or server error, or an unreadable answer: worth retrying later. */
    HTTP,
}
