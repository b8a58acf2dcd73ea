package alneto.chatcraft.auth

/** A failed Microsoft sign-in step; [failure] says which kind. */
class AuthException(val failure: AuthFailure, message: String, cause: Throwable? = null) : Exception(message, cause)
