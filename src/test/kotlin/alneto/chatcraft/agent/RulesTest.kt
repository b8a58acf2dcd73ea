/*
 * Checks self-contained rules, each on its own objects: language choice and escaping in UiStrings,
 * the query of a pairing link, seqs and pruning in ChatLog, code lifetime in PairingManager, and
 * secrets in DeviceTable. Time comes from a local variable that the test advances, so expiry is
 * checked at exact instants.
 */
package alneto.chatcraft.agent

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Rules where a fault would hide: UI strings, the pairing link, the chat log, pairing codes, the phone table. */
class RulesTest {
    private val dir = Files.createTempDirectory("rules").toFile()

    @Test fun `UI strings follow the best language offered, fall back to English and escape`() {
        // Each of these gives English: no header, an empty header, a wildcard, malformed entries,
        // an unsupported language, and German at q=0.1, which ranks below English's implied q=1.
        for (h in listOf(null, "", "*", "fr", "de;q=0.1, en", "x-<b>;q=1,zz;q=x")) assertEquals("en", UiStrings.forRequest(h).language)
        // German with the region de-AT, at an implied q=1, beats French at q=0.9. The result gives
        // tray.quit in German and tray.open in English.
        val de = UiStrings.forRequest("fr;q=0.9, de-AT")
        assertEquals(listOf("de", "Beenden", "Open"), listOf(de.language, de.plain("tray.quit"), de.plain("tray.open")))
        val ui = UiStrings.forRequest("en-GB")
        // t escapes the argument it inserts but keeps the table's own markup, and it returns an
        // unknown key unchanged. plain drops the markup.
        assertEquals("ChatCraft Computer on &lt;i&gt;Bob&#39;s &amp; co", ui.t("page.title", "<i>Bob's & co"))
        assertEquals("1. In ChatCraft, open the menu, then <b>My computers</b>.", ui.t("pair.step1"))
        assertEquals("1. In ChatCraft, open the menu, then My computers.", ui.plain("pair.step1"))
        assertEquals("no.such.key", ui.t("no.such.key"))
    }

    @Test fun `the pairing link carries the relay host with its port and encodes the name`() {
        // The relay URL is cut down to host and port, with the colon percent-encoded and the path
        // dropped. The name is form-encoded: a space becomes +, ' becomes %27 and & becomes %26.
        assertEquals("chatcraft://pair?v=1&r=relay.example%3A8443&s=slot&k=code&n=Bob%27s+PC+%26+co",
            PairingLink.build("wss://relay.example:8443/ws", "slot", "code", "Bob's PC & co"))
        assertEquals("chatcraft://pair?v=1&r=relay.example&s=slot&k=code&n=PC",
            PairingLink.build("wss://relay.example", "slot", "code", "PC"))
    }

    @Test fun `chat log seqs rise across sessions, and pruning keeps the highest pruned seq`() {
        // now is the log's clock, so these entries carry time 0.
        var now = 0L
        val log = ChatLog(File(dir, "chat.db")) { now }
        val a1 = log.append("a", "chat", "1")
        val b1 = log.append("b", "chat", "2")
        val a2 = log.append("a", "chat", "3")
        // Seqs rise across the whole log, not within each session.
        assertTrue(a1 < b1 && b1 < a2)
        // since leaves out the given seq and returns the oldest entries first, up to the limit.
        // From a1 it gives a2, and from 0 with limit 1 it gives a1.
        assertEquals(listOf(a2), log.since("a", a1, 10).map { it.seq })
        assertEquals(listOf(a1), log.since("a", 0, 1).map { it.seq })
        // A session with no entries has last seq 0.
        assertEquals(0, log.lastSeq("c"))

        // Now one past the retention, so the entries at time 0 are too old while a3 is new.
        now = ChatLog.RETENTION_MS + 1
        val a3 = log.append("a", "chat", "4")
        log.prune()
        // Pruning records the highest removed seq of each session: a2 for a and b1 for b. b, with
        // nothing left, has last seq 0.
        assertEquals(listOf(a2, b1, 0L), listOf(log.prunedUpTo("a"), log.prunedUpTo("b"), log.lastSeq("b")))
        assertEquals(listOf(a3), log.since("a", 0, 10).map { it.seq })
        now += ChatLog.RETENTION_MS + 1
        log.prune()
        assertEquals(a3, log.prunedUpTo("a"))
        // Even with all of a's entries pruned, a new seq still rises above a3.
        assertTrue(log.append("a", "chat", "5") > a3)
    }

    @Test fun `a pairing code works once and expires after ten minutes`() {
        var now = 1000L
        val pairings = PairingManager { now }
        val used = pairings.create()
        assertTrue(pairings.consume(used))
        assertFalse(pairings.consume(used))
        assertFalse(pairings.consume("made-up"))
        val late = pairings.create()
        val onTime = pairings.create()
        // One millisecond before the lifetime ends both codes are still active, and consuming
        // onTime ends it at once.
        now += PairingManager.TTL_MS - 1
        assertTrue(pairings.consume(onTime))
        assertFalse(pairings.hasActive(onTime))
        assertTrue(pairings.hasActive(late))
        // At exactly the lifetime the code expires and can no longer be consumed.
        now += 1
        assertFalse(pairings.hasActive(late))
        assertFalse(pairings.consume(late))
    }

    @Test fun `a phone authenticates only with its own secret, also after a reload`() {
        val file = File(dir, "devices.json")
        // add hands back the secret this once. The file must not hold it as plain text, yet a
        // table reloaded from the file still checks it.
        val issued = DeviceTable(file).add("Pixel", "android", null, null)!!
        val reloaded = DeviceTable(file)
        assertFalse(reloaded.authenticate(issued.deviceId, "wrong"))
        assertFalse(reloaded.authenticate("other", issued.deviceSecret))
        assertTrue(reloaded.authenticate(issued.deviceId, issued.deviceSecret))
        assertEquals("Pixel", reloaded.get(issued.deviceId)!!.name)
        assertFalse(issued.deviceSecret in file.readText())
    }
}
