package alneto.chatcraft.agent

import com.google.gson.JsonArray
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.URI
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import alneto.chatcraft.auth.HttpMicrosoftAuth

private const val DEFAULT_RELAY = "wss://hub.example"
private const val VERSION = "1.0.0"
private var heldInstance: SingleInstance? = null        // held for the whole run

// Hosts the local page may bind without --ui-expose.
private val LOOPBACK_HOSTS = setOf("127.0.0.1", "localhost", "::1", "0:0:0:0:0:0:0:1")

fun main(args: Array<String>) {
    // The first argument "ms-login" runs the login command on the remaining arguments. Anything
    // else, including no arguments, starts the agent.
    when (args.firstOrNull()) {
        "ms-login" -> microsoftLoginCli(args.drop(1).toTypedArray())
        else -> runAgent(args)
    }
}

private fun runAgent(args: Array<String>) {
    val relay = argOr(args, "--relay", "CHATCRAFT_RELAY") ?: DEFAULT_RELAY
    val dataDir = File(argOr(args, "--data", "CHATCRAFT_DATA") ?: "${System.getProperty("user.home")}/.chatcraft-agent")
    val deviceName = argOr(args, "--name", "CHATCRAFT_NAME")
        ?: InetAddress.getLocalHost().hostName ?: "computer"

    // One agent per computer. A second run just shows the one that is already up.
    val instance = SingleInstance.acquire(dataDir) ?: run {
        val page = SingleInstance.runningPageUrl(dataDir)
        // Say where the running agent's page is.
        println("ChatCraft Computer is already running on this computer." +
            (if (page != null) " Its page: $page" else ""))
        // A browser is opened only when the running agent could not be asked to show itself and
        // --no-open is absent.
        if (page != null && !args.contains("--no-open") && !SingleInstance.showRunning(page)) {
            openBrowser(page)
        }
        return
    }
    // Kept in a top-level var so the instance stays referenced while main blocks at the end.
    heldInstance = instance

    // The order sets precedence: the flag or its env var, then the system property, then
    // APP_HOME/raw, then the data folder. The first one that is an existing directory wins.
    val rawDir = listOfNotNull(
        argOr(args, "--resources", "CHATCRAFT_RAW"),
        System.getProperty("chatcraft.raw"),
        System.getenv("APP_HOME")?.let { "$it/raw" },
        File(dataDir, "raw").path,
    ).map(::File).firstOrNull { it.isDirectory }
        ?: run {
            System.err.println("Missing the Minecraft data files: pass --resources <folder> (the app's res/raw), or CHATCRAFT_RAW")
            return
        }

    val secrets = SecretStore.forThisComputer(dataDir)
    // The Microsoft client ID used for logins.
    val clientId = argOr(args, "--client-id", "CHATCRAFT_MS_CLIENT_ID") ?: "YOUR_MS_CLIENT_ID"
    val accounts = MicrosoftAccounts(HttpMicrosoftAuth(clientId), File(dataDir, "ms-accounts.json"), secrets)
    val env = AgentClientEnvironment(DirectoryRawResources(rawDir), accounts)

    val identity = AgentIdentity.loadOrCreate(dataDir, secrets)
    val devices = DeviceTable(File(dataDir, "devices.json"))
    val pairings = PairingManager()
    val loop = ExecutorLoop()                  // every session and timer callback lands on its one thread
    val chatLog = ChatLog(File(dataDir, "chat.db")).also { it.prune() }
    // notifier and the panel's relayOnline check both reference client, built after them.
    lateinit var client: RelayClient
    val manager = SessionManager(
        loop, { MinecraftClientBackend(env) },
        chatLog, File(dataDir, "sessions.json"),
        notifier = { t, b, route -> client.notifyPhones(t, b, route) },
        sealKey = secrets?.masterKey,
    )
    val services = AgentServices(
        identity, devices, pairings, deviceName, VERSION,
        SessionHandler(loop, manager, accounts),
        sessionsProvider = manager::summary,
    )
    val keepAwake = KeepAwake(File(dataDir, "settings.json"))
    // Keep-awake follows the manager's session activity.
    manager.onActivity = keepAwake::setSessionsActive
    Runtime.getRuntime().addShutdownHook(Thread { keepAwake.stop() })   // let go also on kill
    // Posted rather than called directly, so restore runs on the loop thread like every other
    // session callback.
    loop.post { manager.restore() }            // bring back the saved sessions

    // Only the exact value "0" disables the check; any other value leaves it on.
    val updates = if (args.contains("--no-update-check") || System.getenv("CHATCRAFT_UPDATE_CHECK") == "0") {
        null
    } else UpdateCheck(VERSION).also { it.start() }

    // The sessions callback throws a TimeoutException when the loop thread does not answer within
    // two seconds.
    val panel = AgentPanel(
        deviceName, VERSION, relay, identity.slot, pairings, devices,
        sessionList = {
            // Read the summary on the loop's thread, waiting at most two seconds.
            val answer = CompletableFuture<JsonArray>()
            loop.post { answer.complete(manager.summary()) }
            answer.get(2, TimeUnit.SECONDS)
        },
        relayOnline = { client.isClaimed },
        keepAwake = keepAwake,
        updates = updates,
    )

    // The UI strings for the computer's locale.
    val ui = UiStrings.forRequest(Locale.getDefault().toLanguageTag())

    // The native window, unless --no-ui or a headless host; the local page is served unless --no-ui.
    val window = if (args.contains("--no-ui") || GraphicsEnvironment.isHeadless()) null
                 else AgentWindow(panel, ui)

    val localUi = if (args.contains("--no-ui")) null else {
        val uiHost = argOr(args, "--ui-host", "CHATCRAFT_UI_HOST") ?: "127.0.0.1"
        // A non-numeric port falls back to 7877 instead of failing.
        val uiPort = argOr(args, "--ui-port", "CHATCRAFT_UI_PORT")?.toIntOrNull() ?: LocalUi.DEFAULT_PORT
        startLocalUi(uiHost, uiPort, panel, window?.let { it::show },
            expose = args.contains("--ui-expose") || System.getenv("CHATCRAFT_UI_EXPOSE") == "1")
    }
    if (localUi != null) {
        println("Local page (only reachable from this computer): ${localUi.launchUrl()}")
        // Told to a second run that asks what is running.
        instance.publishPageUrl(localUi.launchUrl())
        // Prefer the native window; without one, opening means the browser.
        val open: () -> Unit = window?.let { it::show }
            ?: { openBrowser(localUi.launchUrl()) }
        // The tray's quit ends the agent.
        if (Tray.isAvailable()) Tray.start(ui, Autostart.forThisComputer(), keepAwake, open) {
            exitProcess(0)
        }
        // CHATCRAFT_OPEN_BROWSER=0 suppresses the first open, just as --no-open does.
        if (!args.contains("--no-open") && System.getenv("CHATCRAFT_OPEN_BROWSER") != "0") open()
    }

    // Pair on --pair, or whenever nobody is paired yet: an ASCII QR code and a copyable link.
    if (args.contains("--pair") || devices.list().isEmpty()) {
        // Each run that prints the link creates a new pairing.
        val link = PairingLink.build(relay, identity.slot, pairings.create(), deviceName)
        println("ChatCraft Computer is the companion of the ChatCraft app for Android and iPhone: it keeps your Minecraft session online while your phone sleeps. It needs the app.")
        println("Get ChatCraft: https://apps.example/android  |  https://apps.example/iphone\n")
        println("Then scan this in ChatCraft (menu > My computers; valid for 10 minutes), or open the link on your phone:\n")
        println(PairingLink.ascii(link))
        println(link)
    }

    // Until this assignment, calling notifier or relayOnline throws
    // UninitializedPropertyAccessException, because client is lateinit.
    client = RelayClient(relay, services) { println("relay: $it") }
    client.start()

    Thread.currentThread().join()   // threads are daemons: keep main alive (closing the browser never ends the agent)
}

/** Serves the local page on [host], which must be a loopback host unless [expose] is set. Tries
 *  [port] and the 19 ports after it. Returns the page, or null when it stays off: a non-loopback
 *  host without [expose], or all those ports taken; the printed line says why. */
private fun startLocalUi(
    host: String, port: Int, panel: AgentPanel, showWindow: (() -> Unit)?, expose: Boolean
): LocalUi? {
    if (!expose && host.lowercase() !in LOOPBACK_HOSTS) {
        System.err.println("Refusing to serve the local page on '$host': it would be reachable from " +
            "the network with only its access token protecting it. Bind 127.0.0.1 (default) and " +
            "publish loopback-only, or pass --ui-expose / CHATCRAFT_UI_EXPOSE=1 to accept that.")
        return null
    }
    // For example, port 7877 tries 7877 through 7896.
    for (p in port until port + 20) {
        try {
            // Both construction and start are inside the try, so a BindException from either one
            // moves on to the next port.
            return LocalUi(host, p, panel, showWindow = showWindow).also { it.start() }
        } catch (_: BindException) {
            // That port is taken; try the next. Any other failure is not swallowed.
        }
    }
    System.err.println("Could not start the local page: ports $port to ${port + 19} are in use")
    return null
}

/** Opens the default browser at [url]; a no-op where that is not possible. */
private fun openBrowser(url: String) {
    try {
        if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() &&
            Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        }
    } catch (e: Throwable) {   // no browser is not fatal
    }
}

/** The value after [name] on the command line, else the environment variable [env], else null. */
private fun argOr(args: Array<String>, name: String, env: String): String? {
    val i = args.indexOf(name)
    // When the flag is the last argument and has no value, the environment variable is used
    // instead. Only the first occurrence of the flag counts.
    if (i >= 0) args.getOrNull(i + 1)?.let { return it }
    return System.getenv(env)
}
