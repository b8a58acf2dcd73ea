// Stand-in for a Minecraft server (no real Minecraft protocol), for the stand-in client library
// alneto.chatcraft.client.MinecraftClient: a flat world over plain TCP, in this line protocol.
//
// UTF-8, one message per line ("\n"), fields separated by single spaces; the last field (<text>,
// <json>) may hold spaces. <json> is a chat component as Adventure/Minecraft JSON.
//
// Client -> server (first line LOGIN; every line is kept per player, see MinecraftServer.received):
//   LOGIN <name> <viewDistance> [<uuid> <accessToken>]   the pair only for a premium account
//   CHAT <text>                 chat, or a command when it starts with "/" (/help /list /msg /spawn)
//   TAB <text>                  completion request
//   POS <x> <y> <z> <yaw> <pitch>   the player moved (the client moves itself)
//   CLICK <windowId> <slot> L|R     quick-move the stack (L) or one item (R): chest <-> player
//                                   inventory, or hotbar <-> main inventory when no chest is open
//   DROP <windowId> <slot> 1|0      drop one item (1) or the stack (0)
//   USE <slot> LEFT_CLICK|RIGHT_CLICK|DROP|DROP_STACK   on a player-inventory slot: a click on a
//                                   hotbar slot selects it, RIGHT_CLICK on food eats one
//   CLOSE <windowId>            close the open chest
//   RESPAWN                     respawn when dead
//   SWING                       anti-AFK arm swing (no effect)
//
// Server -> client:
//   ONLINE                      online mode and no token: the login is refused, the connection closes
//   JOINED                      login accepted; the lines below follow
//   KICK <json>                 kicked (duplicate login: translate multiplayer.disconnect.duplicate_login)
//   CHAT <json>
//   HEALTH <health> <food>
//   POS <x> <y> <z> <yaw> <pitch>   teleport (join, /spawn, respawn)
//   CHUNK <cx> <cz> <256 digits>    top block per column, index lx*16+lz: 0 air 1 grass 2 sand
//                                   3 water 4 stone; sent for the view distance on entering a chunk
//   PLAYERS [<name> <uuid>]...      the whole player list
//   INV <windowId> [<slot>,<id>,<amount>,<item>]...   whole contents; window 0 is the player's
//                                   inventory (9-35 main, 36-44 hotbar)
//   HELD <hotbarSlot>
//   OPEN <windowId> GENERIC_9X3 <json>   a chest window (its items follow as INV <windowId>)
//   CLOSE <windowId>
//   RESPAWN <dimension>
//   TAB <start> <length> [<match>]...    matches replace <length> chars of the asked text at <start>
//
// Operator commands (stdin, or MinecraftServer.command): say <text...> | hurt <player> <amount> |
// kill <player> | kick <player> [<reason...>] | chest <player>
//
// Run: java -cp target/chatcraft-agent-1.0.0.jar stubs.MinecraftServerKt [port (25565)] [--online]
package stubs

import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.Component.text
import net.kyori.adventure.text.Component.translatable
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer

/**
 * The stand-in server; [port] 0 picks a free one (see [port] once constructed). With [onlineMode]
 * a login without an access token is refused (any token is accepted). Game state is guarded by
 * this object's lock.
 */
class MinecraftServer(port: Int = 0, private val onlineMode: Boolean = false) {
    private val server = ServerSocket(port)

    /** The bound port. */
    val port: Int get() = server.localPort

    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val players = LinkedHashMap<String, Conn>()
    private val log = ConcurrentHashMap<String, MutableList<String>>()
    private var nextWindow = 1

    private class Stack(val item: String, var amount: Int)

    private class Conn(val socket: Socket) {
        private val out = socket.getOutputStream().bufferedWriter()
        var name = ""
        var uuid = ""
        var viewDistance = 4
        var x = SPAWN_X
        var y = GROUND_Y
        var z = SPAWN_Z
        var yaw = 0f
        var pitch = 0f
        var health = 20f
        var food = 20
        var held = 0
        val inv = TreeMap<Int, Stack>()

        /** The open chest's window id, 0 for none. */
        var window = 0
        val chest = TreeMap<Int, Stack>()
        var chunk: Pair<Int, Int>? = null
        val sentChunks = HashSet<Pair<Int, Int>>()

        fun send(line: String) {
            synchronized(out) { runCatching { out.write(line + "\n"); out.flush() } }
        }

        fun chat(c: Component) = send("CHAT " + json(c))
    }

    /** Starts accepting players. */
    fun start() {
        thread(isDaemon = true, name = "mc-server-$port") {
            while (true) {
                val s = try {
                    server.accept()
                } catch (e: IOException) {
                    break
                }
                sockets += s
                thread(isDaemon = true, name = "mc-player") { serve(s) }
            }
        }
    }

    /** Closes the port and every connection. */
    fun stop() {
        server.close()
        sockets.forEach { runCatching { it.close() } }
    }

    /** Names of the players online. */
    fun online(): List<String> = synchronized(this) { players.keys.toList() }

    /** Every line received from connections of player [name], oldest first (LOGIN included). */
    fun received(name: String): List<String> = log[name]?.let { synchronized(it) { it.toList() } } ?: emptyList()

    private fun serve(s: Socket) {
        val c = Conn(s)
        try {
            val reader = s.getInputStream().bufferedReader()
            val login = reader.readLine()?.split(' ') ?: return
            if (login[0] != "LOGIN" || login.size < 3) return
            if (onlineMode && login.size < 5) return c.send("ONLINE")
            val lines = log.computeIfAbsent(login[1]) { Collections.synchronizedList(ArrayList()) }
            lines += login.take(3).joinToString(" ") // never the token
            synchronized(this) { login(c, login[1], login[2].toIntOrNull() ?: 4, login.getOrNull(3)) }
            while (true) {
                val line = reader.readLine() ?: break
                lines += line
                synchronized(this) {
                    try {
                        handle(c, line)
                    } catch (e: RuntimeException) {
                        // a malformed line is ignored
                    }
                }
            }
        } catch (e: IOException) {
            // connection gone
        } finally {
            runCatching { s.close() }
            sockets -= s
            synchronized(this) {
                if (players[c.name] === c) {
                    players.remove(c.name)
                    broadcast(translatable("multiplayer.player.left", NamedTextColor.YELLOW, text(c.name)))
                    sendPlayers()
                }
            }
        }
    }

    private fun login(c: Conn, name: String, viewDistance: Int, uuid: String?) {
        players[name]?.let { kick(it, translatable("multiplayer.disconnect.duplicate_login")) }
        c.name = name
        c.uuid = uuid ?: UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()).toString()
        c.viewDistance = viewDistance.coerceIn(2, 16)
        c.inv[9] = Stack("torch", 32)
        c.inv[36] = Stack("diamond_sword", 1)
        c.inv[37] = Stack("bread", 16)
        c.inv[38] = Stack("cobblestone", 64)
        players[name] = c
        c.send("JOINED")
        sendHealth(c)
        sendInv(c)
        c.send("HELD ${c.held}")
        teleport(c)
        broadcast(translatable("multiplayer.player.joined", NamedTextColor.YELLOW, text(name)))
        sendPlayers()
    }

    private fun handle(c: Conn, line: String) {
        val rest = line.substringAfter(' ', "")
        val a = rest.split(' ')
        when (line.substringBefore(' ')) {
            "CHAT" ->
                if (rest.startsWith("/")) playerCommand(c, rest.drop(1).split(' ')) else broadcast(translatable("chat.type.text", text(c.name), text(rest)))
            "TAB" -> tab(c, rest)
            "POS" -> {
                c.x = a[0].toDouble()
                c.y = a[1].toDouble()
                c.z = a[2].toDouble()
                c.yaw = a[3].toFloat()
                c.pitch = a[4].toFloat()
                sendChunks(c)
            }
            "CLICK" -> click(c, a[0].toInt(), a[1].toInt(), a[2] == "L")
            "DROP" -> {
                val w = a[0].toInt()
                take(if (w == 0) c.inv else if (w == c.window) c.chest else return, a[1].toInt(), if (a[2] == "1") 1 else 64)
                sendInv(c)
            }
            "USE" -> use(c, a[0].toInt(), a[1])
            "CLOSE" -> if (a[0].toInt() == c.window) c.window = 0
            "RESPAWN" -> if (c.health <= 0f) {
                c.health = 20f
                c.food = 20
                c.send("RESPAWN overworld")
                sendHealth(c)
                toSpawn(c)
            }
        }
    }

    /**
     * Runs an operator command (see the top of this file); false for an unknown command, a missing
     * argument or a player who is not online.
     */
    fun command(line: String): Boolean = synchronized(this) {
        val a = line.trim().split(Regex(" +"))
        val p = a.getOrNull(1)?.let { players[it] }
        when (a[0]) {
            "say" -> broadcast(translatable("chat.type.announcement", text("Server"), text(a.drop(1).joinToString(" "))))
            "hurt" -> hurt(p ?: return false, a.getOrNull(2)?.toFloatOrNull() ?: return false)
            "kill" -> hurt(p ?: return false, Float.MAX_VALUE)
            "kick" -> kick(p ?: return false, if (a.size > 2) text(a.drop(2).joinToString(" ")) else translatable("multiplayer.disconnect.kicked"))
            "chest" -> openChest(p ?: return false)
            else -> return false
        }
        true
    }

    private fun playerCommand(c: Conn, a: List<String>) {
        when (a[0]) {
            "spawn" -> toSpawn(c)
            "list" -> c.chat(text("Online: " + players.keys.joinToString(", ")))
            "msg" -> {
                val to = a.getOrNull(1)?.let { players[it] } ?: return c.chat(text("No player was found", NamedTextColor.RED))
                val message = text(a.drop(2).joinToString(" "))
                to.chat(translatable("commands.message.display.incoming", NamedTextColor.GRAY, text(c.name), message))
                c.chat(translatable("commands.message.display.outgoing", NamedTextColor.GRAY, text(to.name), message))
            }
            "help" -> c.chat(text("Commands: " + COMMANDS.joinToString(" ") { "/$it" }))
            else -> c.chat(text("Unknown command: /${a[0]}", NamedTextColor.RED))
        }
    }

    /** Completes a command name after a lone "/", otherwise the last word from the online names. */
    private fun tab(c: Conn, text: String) {
        val start = text.lastIndexOf(' ') + 1
        val word = text.substring(start)
        val reply = if (start == 0 && word.startsWith("/")) {
            "TAB 1 ${word.length - 1}" + COMMANDS.filter { it.startsWith(word.drop(1)) }.joinToString("") { " $it" }
        } else {
            "TAB $start ${word.length}" + players.keys.filter { it.startsWith(word, ignoreCase = true) }.joinToString("") { " $it" }
        }
        c.send(reply)
    }

    private fun click(c: Conn, windowId: Int, slot: Int, whole: Boolean) {
        if (windowId != 0 && windowId != c.window) return
        val src = if (windowId != 0) c.chest else c.inv
        val stack = src[slot] ?: return
        val (dst, range) = when {
            windowId != 0 -> c.inv to 9..44
            c.window != 0 -> c.chest to 0..26
            slot >= 36 -> c.inv to 9..35
            else -> c.inv to 36..44
        }
        val n = if (whole) stack.amount else 1
        val to = range.firstOrNull { dst[it]?.let { d -> d.item == stack.item && d.amount + n <= 64 } == true }
            ?: range.firstOrNull { dst[it] == null } ?: return
        dst.getOrPut(to) { Stack(stack.item, 0) }.amount += n
        take(src, slot, n)
        sendInv(c)
    }

    private fun use(c: Conn, slot: Int, action: String) {
        when (action) {
            "DROP" -> take(c.inv, slot, 1)
            "DROP_STACK" -> take(c.inv, slot, 64)
            else -> {
                val stack = c.inv[slot] ?: return
                if (slot in 36..44 && c.held != slot - 36) {
                    c.held = slot - 36
                    c.send("HELD ${c.held}")
                }
                if (action == "RIGHT_CLICK" && stack.item in FOOD) {
                    take(c.inv, slot, 1)
                    c.food = minOf(20, c.food + 4)
                    sendHealth(c)
                }
            }
        }
        sendInv(c)
    }

    private fun take(items: MutableMap<Int, Stack>, slot: Int, n: Int) {
        val stack = items[slot] ?: return
        stack.amount -= n
        if (stack.amount <= 0) items.remove(slot)
    }

    private fun hurt(c: Conn, amount: Float) {
        if (c.health <= 0f) return
        c.health = (c.health - amount).coerceAtLeast(0f)
        sendHealth(c)
        if (c.health > 0f) return
        if (c.window != 0) c.send("CLOSE ${c.window}")
        c.window = 0
        broadcast(translatable("death.attack.generic", text(c.name)))
    }

    /** Sends the kick reason and half-closes, so the client reads it before the connection ends. */
    private fun kick(c: Conn, reason: Component) {
        c.send("KICK " + json(reason))
        runCatching { c.socket.shutdownOutput() }
    }

    private fun openChest(c: Conn) {
        c.window = nextWindow
        nextWindow = nextWindow % 100 + 1
        c.chest.clear()
        c.chest[0] = Stack("gold_ingot", 5)
        c.chest[13] = Stack("apple", 3)
        c.send("OPEN ${c.window} GENERIC_9X3 " + json(translatable("container.chest")))
        sendInv(c)
    }

    private fun sendHealth(c: Conn) = c.send("HEALTH ${c.health} ${c.food}")

    private fun sendInv(c: Conn) {
        fun items(m: Map<Int, Stack>) = m.entries.joinToString("") { (slot, s) -> " $slot,${ITEMS.indexOf(s.item)},${s.amount},${s.item}" }
        c.send("INV 0" + items(c.inv))
        if (c.window != 0) c.send("INV ${c.window}" + items(c.chest))
    }

    private fun sendPlayers() {
        val line = "PLAYERS" + players.values.joinToString("") { " ${it.name} ${it.uuid}" }
        players.values.forEach { it.send(line) }
    }

    private fun broadcast(message: Component) = players.values.forEach { it.chat(message) }

    private fun toSpawn(c: Conn) {
        c.x = SPAWN_X
        c.y = GROUND_Y
        c.z = SPAWN_Z
        teleport(c)
    }

    private fun teleport(c: Conn) {
        c.send("POS ${c.x} ${c.y} ${c.z} ${c.yaw} ${c.pitch}")
        sendChunks(c)
    }

    /** On entering a new chunk: forgets chunks beyond view distance, sends those not yet sent. */
    private fun sendChunks(c: Conn) {
        val cx = floor(c.x / 16).toInt()
        val cz = floor(c.z / 16).toInt()
        if (c.chunk == cx to cz) return
        c.chunk = cx to cz
        val vd = c.viewDistance
        c.sentChunks.removeAll { abs(it.first - cx) > vd || abs(it.second - cz) > vd }
        for (x in cx - vd..cx + vd) for (z in cz - vd..cz + vd) {
            if (!c.sentChunks.add(x to z)) continue
            val blocks = buildString { for (lx in 0 until 16) for (lz in 0 until 16) append(block(x * 16 + lx, z * 16 + lz)) }
            c.send("CHUNK $x $z $blocks")
        }
    }

    private companion object {
        const val SPAWN_X = 0.5
        const val SPAWN_Z = 0.5
        const val GROUND_Y = -60.0
        val COMMANDS = listOf("help", "list", "msg", "spawn")

        /** Item ids are indices here. */
        val ITEMS = listOf("air", "diamond_sword", "bread", "cobblestone", "torch", "apple", "gold_ingot")
        val FOOD = setOf("bread", "apple")

        fun json(c: Component): String = GsonComponentSerializer.gson().serialize(c)

        /** The flat world's top block at (x, z): grass, with patches of water, sand and stone. */
        fun block(x: Int, z: Int): Int {
            val v = sin(x / 11.0) + cos(z / 13.0) + sin((x + z) / 29.0)
            return when {
                v < -1.6 -> 3
                v < -1.1 -> 2
                v > 1.9 -> 4
                else -> 1
            }
        }
    }
}

fun main(args: Array<String>) {
    val server = MinecraftServer(args.firstOrNull { !it.startsWith("--") }?.toInt() ?: 25565, "--online" in args)
    server.start()
    println("Minecraft stand-in listening on port ${server.port}" + if ("--online" in args) " (online mode)" else "")
    generateSequence(::readLine).forEach { if (it.isNotBlank() && !server.command(it)) println("Unknown command or player: $it") }
    Thread.currentThread().join() // stdin closed: keep serving
}
