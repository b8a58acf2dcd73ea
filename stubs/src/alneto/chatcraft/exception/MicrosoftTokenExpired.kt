// Stand-in for the phone app's Minecraft client library (not served by any registry).
package alneto.chatcraft.exception

/** The Microsoft sign-in of a premium account was refused or has expired. */
class MicrosoftTokenExpired(cause: Throwable?) : Exception("Microsoft sign-in expired", cause)
