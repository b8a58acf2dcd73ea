package alneto.chatcraft.agent

import java.io.File
import java.sql.Connection
import java.sql.DriverManager

/**
 * The sessions' event log (chat lines, alerts, state changes) in an SQLite database. Every event
 * gets a seq that increases across the whole log, so a phone can resume from the last one it saw.
 * Events older than [RETENTION_MS] are pruned; the highest pruned seq of each session is kept, so
 * a phone asking for older events learns that its history has a gap. Safe across threads.
 */
class ChatLog(file: File, private val clock: () -> Long = System::currentTimeMillis) {
    private val db: Connection

    init {
        file.absoluteFile.parentFile?.mkdirs()
        db = DriverManager.getConnection("jdbc:sqlite:${file.path}")
        db.createStatement().use {
            // AUTOINCREMENT: a seq is never handed out twice, even after the newest rows are pruned.
            it.executeUpdate("CREATE TABLE IF NOT EXISTS events (seq INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "sid TEXT NOT NULL, ts INTEGER NOT NULL, kind TEXT NOT NULL, body TEXT NOT NULL)")
            it.executeUpdate("CREATE INDEX IF NOT EXISTS events_sid ON events (sid, seq)")
            it.executeUpdate("CREATE TABLE IF NOT EXISTS pruned (sid TEXT PRIMARY KEY, upto INTEGER NOT NULL)")
        }
    }

    /** Stores one event with the current time; returns its seq. */
    @Synchronized
    fun append(sid: String, kind: String, body: String): Long =
        db.prepareStatement("INSERT INTO events (sid, ts, kind, body) VALUES (?, ?, ?, ?)").use { st ->
            st.setString(1, sid); st.setLong(2, clock()); st.setString(3, kind); st.setString(4, body)
            st.executeUpdate()
            db.createStatement().use { it.executeQuery("SELECT last_insert_rowid()").use { r -> r.next(); r.getLong(1) } }
        }

    /** The events of [sid] after [afterSeq], oldest first, at most [limit]. */
    @Synchronized
    fun since(sid: String, afterSeq: Long, limit: Int): List<LogEvent> =
        db.prepareStatement("SELECT seq, ts, kind, body FROM events WHERE sid = ? AND seq > ? ORDER BY seq LIMIT ?").use { st ->
            st.setString(1, sid); st.setLong(2, afterSeq); st.setInt(3, limit)
            st.executeQuery().use { r ->
                val out = ArrayList<LogEvent>()
                while (r.next()) out += LogEvent(r.getLong(1), sid, r.getLong(2), r.getString(3), r.getString(4))
                out
            }
        }

    /** The newest seq of [sid], 0 when it has none. */
    @Synchronized
    fun lastSeq(sid: String): Long = single("SELECT MAX(seq) FROM events WHERE sid = ?", sid)

    /** The highest seq of [sid] that pruning removed, 0 when none. */
    @Synchronized
    fun prunedUpTo(sid: String): Long = single("SELECT upto FROM pruned WHERE sid = ?", sid)

    /** Removes the events older than [RETENTION_MS] and raises each session's pruned mark. */
    @Synchronized
    fun prune() {
        val cutoff = clock() - RETENTION_MS
        db.prepareStatement("INSERT INTO pruned (sid, upto) SELECT sid, MAX(seq) FROM events WHERE ts < ? GROUP BY sid " +
            "ON CONFLICT (sid) DO UPDATE SET upto = MAX(upto, excluded.upto)").use { it.setLong(1, cutoff); it.executeUpdate() }
        db.prepareStatement("DELETE FROM events WHERE ts < ?").use { it.setLong(1, cutoff); it.executeUpdate() }
    }

    private fun single(sql: String, sid: String): Long = db.prepareStatement(sql).use { st ->
        st.setString(1, sid)
        // MAX over no rows gives NULL, which getLong reads as 0.
        st.executeQuery().use { r -> if (r.next()) r.getLong(1) else 0L }
    }

    companion object {
        /** How long events are kept: seven days. */
        const val RETENTION_MS = 7 * 24 * 3600_000L
    }
}
