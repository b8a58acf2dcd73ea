package alneto.chatcraft.agent

import com.google.gson.JsonArray

/**
 * Everything the web panel needs from the running agent, as one facade: name and version, relay
 * reachability, paired phones, live bot sessions, a rotatable pairing link, and the keep-awake
 * state.
 */
class AgentPanel(
    val agentName: String,
    val version: String,
    val relayUrl: String,
    private val slot: String,
    private val pairing: PairingManager,
    private val devices: DeviceTable,
    private val sessionList: () -> JsonArray,
    private val relayOnline: () -> Boolean,
    val keepAwake: KeepAwake,
    private val updates: UpdateCheck? = null
) {
    val online: Boolean get() = relayOnline()
    fun phones(): List<Device> = devices.list()
    fun removePhone(id: String): Boolean = devices.remove(id)

    /** A newer release, when the update check has found one. */
    val update: UpdateCheck.Update? get() = updates?.available

    /**
     * A failing session provider gives an empty list instead of an error on the panel.
     */
    fun sessions(): List<SessionRow> {
        val list = try {
            sessionList()
        } catch (e: Exception) {
            JsonArray()
        }
        return list.map {
            val o = it.asJsonObject
            val acct = o.getAsJsonObject("account")
            // Missing fields fall back to defaults: port 25565, the usual Minecraft server port;
            // the account type when there is no name; otherwise an empty string.
            SessionRow(
                server = o.get("server")?.asString ?: "",
                port = o.get("port")?.asInt ?: 25565,
                account = acct?.get("name")?.asString ?: acct?.get("type")?.asString ?: "",
                state = o.get("state")?.asString ?: ""
            )
        }
    }

    /** Creates a fresh pairing code and remembers its link. */
    @Synchronized
    fun newPairing(): String = PairingLink
        .build(relayUrl, slot, pairing.create().also { currentCode = it }, agentName)
        .also { currentLink = it }

    private var currentLink: String? = null
    /** The code behind [currentLink]. */
    private var currentCode: String? = null

    /**
     * The standing pairing link for the panel to show: null once three phones are paired, the
     * remembered link while its pairing is still active, a fresh one otherwise.
     */
    @Synchronized
    fun pairingLink(): String? = when {
        // With three or more phones paired, no link is offered.
        devices.list().size >= DeviceTable.MAX_DEVICES -> null
        // The link is reused while its pairing is active, so the code does not rotate on every
        // panel refresh.
        pairing.hasActive(currentCode) && currentLink != null -> currentLink
        else -> newPairing()
    }
}
