/*
 * Signs a Microsoft account in to Minecraft from the command line through the device-code flow,
 * then saves the account. The client id and data directory each come from a flag, then an
 * environment variable, then a default. The stages run in order on one HttpMicrosoftAuth instance.
 * The account is written through MicrosoftAccounts only after every stage passes. Any
 * AuthException instead prints its failure category and a hint, then exits with status 1.
 */
package alneto.chatcraft.agent

import java.io.File

import kotlin.system.exitProcess

import alneto.chatcraft.auth.AuthException
import alneto.chatcraft.auth.AuthFailure
import alneto.chatcraft.auth.HttpMicrosoftAuth
import alneto.chatcraft.client.ClientCertificates

/**
 * Used only when neither --client-id nor CHATCRAFT_MS_CLIENT_ID supplies a value.
 */
const val DEFAULT_MS_CLIENT_ID = "00000000-0000-0000-0000-000000000000"

/**
 * `ms-login`: signs in to a Microsoft account with a **device code**, logs in to Minecraft,
 * checks that the refresh token can renew the session and stores the account in
 * `ms-accounts.json` inside the agent's data directory.
 */
fun microsoftLoginCli(args: Array<String>) {
    val clientId = argValue(args, "--client-id", "CHATCRAFT_MS_CLIENT_ID") ?: DEFAULT_MS_CLIENT_ID
    val data = File(argValue(args, "--data", "CHATCRAFT_DATA") ?: "${System.getProperty("user.home")}/.chatcraft-agent")
    // Created before anything is saved, because the accounts file lives directly inside this
    // directory.
    data.mkdirs()

    val api = HttpMicrosoftAuth(clientId = clientId)
    val accounts = MicrosoftAccounts(api, File(data, "ms-accounts.json"), SecretStore.forThisComputer(data))
    println("Azure app (client id): $clientId")
    try {
        // Step-by-step output so it is obvious which stage runs and where a failure happens.
        val code = api.requestDeviceCode()
        println("[1/6] OK  Microsoft accepted the app and issued a device code")
        println()
        println("      Open  ${code.verificationUri}  and enter the code  ${code.userCode}")
        // Integer division rounds down, so an expiry of 900 seconds prints 15 minutes and 899
        // seconds prints 14.
        println("      (valid for ${code.expiresInSec / 60} minutes; use the Microsoft account that owns Minecraft: Java Edition)")
        println()

        val tokens = api.pollForTokens(code)
        // A missing refresh token is only reported here; the run fails later, at the renewal step.
        println("[2/6] OK  You approved the sign-in; Microsoft returned an access token" +
            if (tokens.refreshToken != null) " and a refresh token" else " but NO refresh token (offline_access was not granted)")

        val mc = api.minecraftLogin(tokens.accessToken)
        println("[3/6] OK  Xbox Live, XSTS and the Minecraft login succeeded")
        println("[4/6] OK  Minecraft profile: ${mc.username} (${mc.uuid})")

        // Profile certificates: needed only for servers that enforce chat signing.
        val certs = api.certificates(mc.accessToken)
        println(if (certs != null) "[5/6] OK  Chat-signing certificates received"
                else "[5/6] --  No chat-signing certificates (optional: only servers that enforce signed chat need them)")

        // Prove the refresh token really works before trusting it (this is what keeps us signed in).
        val renewed = api.refresh(checkNotNull(tokens.refreshToken) {
            // Throwing inside the lambda turns a missing refresh token into an AuthException. It
            // then reaches the catch below with a hint, instead of escaping as
            // IllegalStateException.
            throw AuthException(AuthFailure.APP_REGISTRATION, "no refresh token: the agent could not stay signed in")
        })
        println("[6/6] OK  Silent renewal with the refresh token works (this is what keeps the agent signed in)")

        // Prefers the refresh token returned by renewal and falls back to the original, which
        // checkNotNull above already proved non-null. The stored Microsoft access token is the
        // renewed one, while the Minecraft token comes from the earlier login.
        saveAccount(accounts, data, mc.uuid, mc.username, renewed.refreshToken ?: tokens.refreshToken!!,
            renewed.accessToken, renewed.expiresAt.toEpochMilli(), mc.accessToken, mc.expiresAt.toEpochMilli(), certs)
        println()
        println("Signed in as ${mc.username}. Saved in ${File(data, "ms-accounts.json")} (readable by you only).")
    } catch (e: AuthException) {
        println()
        println("FAILED (${e.failure}): ${e.message}")
        println(hint(e.failure))
        exitProcess(1)
    }
}

private fun saveAccount(
    accounts: MicrosoftAccounts, data: File, uuid: String, name: String, refresh: String,
    ms: String, msExp: Long, mc: String, mcExp: Long, certs: ClientCertificates?,
) {
    accounts.store(
        StoredMsAccount(
            uuid = uuid,
            username = name,
            refreshToken = refresh,
            msAccessToken = ms,
            msExpiresAt = msExp,
            mcAccessToken = mc,
            mcExpiresAt = mcExp,
            certificates = certs?.let(StoredCertificates::of),
        )
    )
}

/**
 * Failure kinds without advice map to an empty string, so the failure path then prints a blank
 * line.
 */
private fun hint(f: AuthFailure): String = when (f) {
    AuthFailure.APP_REGISTRATION ->
        "Hint: in the Azure portal open the app registration > Authentication > Advanced settings and " +
        "set \"Allow public client flows\" to Yes. If the error came from the Minecraft login step, the " +
        "app id may not be approved for Minecraft services."
    AuthFailure.NO_XBOX_ACCOUNT ->
        "Hint: this Microsoft account has no Xbox profile yet. Sign in once at xbox.com or in the Minecraft launcher."
    AuthFailure.NO_MINECRAFT_PROFILE ->
        "Hint: this account does not own Minecraft: Java Edition."
    AuthFailure.UNDER_AGE ->
        "Hint: child accounts need a family-approved flow that the agent does not support. Use the phone app for this account."
    AuthFailure.DEVICE_CODE_EXPIRED -> "Hint: the code was not entered in time. Run the command again."
    AuthFailure.DEVICE_CODE_DECLINED -> "Hint: the sign-in was declined in the browser."
    else -> ""
}

private fun argValue(args: Array<String>, name: String, env: String): String? {
    val i = args.indexOf(name)
    // The value is the argument right after the flag, and the first occurrence wins. A flag given
    // as the last argument falls back to the environment variable.
    if (i >= 0) args.getOrNull(i + 1)?.let { return it }
    return System.getenv(env)
}
