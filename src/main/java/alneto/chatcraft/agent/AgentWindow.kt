/*
 * Shows the agent's status, pairing link, paired phones and sessions in a Swing window that keeps
 * itself current. Reads from the panel run on a single daemon thread, which packs the values into
 * a Snapshot. The Snapshot is handed back to the EDT, and the content column is rebuilt only when
 * its key differs from the last one shown. show() builds the frame once and starts a 3-second
 * timer that refreshes while the frame is visible. Button actions call the panel and then refresh,
 * so the effect appears without waiting for the timer.
 */
package alneto.chatcraft.agent

import com.formdev.flatlaf.FlatLightLaf
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Rectangle
import java.awt.Taskbar
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import java.util.concurrent.Executors
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.Scrollable
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * The agent window: the QR pairing, the connection status, the paired phones (with
 * Remove), the game sessions, and the agent settings. Closing the frame only hides it.
 */
class AgentWindow(private val panel: AgentPanel, private val ui: UiStrings) {
    // A vertical column that follows the viewport width and scrolls vertically.
    private val content = object : JPanel(), Scrollable {
        // pack() sizes the frame from this, so the window opens at about 520 by 700 plus scroll
        // pane and frame insets.
        override fun getPreferredScrollableViewportSize() = Dimension(520, 700)
        override fun getScrollableUnitIncrement(r: Rectangle, orientation: Int, direction: Int) = 16
        // A page scroll moves one viewport height less 32 px so some context stays visible: a 700
        // px viewport moves 668 px.
        override fun getScrollableBlockIncrement(r: Rectangle, orientation: Int, direction: Int) = r.height - 32
        // Tracking width makes the wrapping text areas wrap at the viewport width instead of
        // widening the column; not tracking height lets the column grow taller and scroll.
        override fun getScrollableTracksViewportWidth() = true
        override fun getScrollableTracksViewportHeight() = false
    }.apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = BorderFactory.createEmptyBorder(16, 20, 20, 20)
    }

    /**
     * Null until the first show(); it is set and read only inside EDT callbacks.
     */
    private var frame: JFrame? = null
    /**
     * The key of the last rendered Snapshot. Because it starts null and a key is never null, the
     * first refresh always renders.
     */
    private var shownKey: String? = null
    // All panel calls run here, never on the Swing EDT.
    private val reader = Executors.newSingleThreadExecutor { r ->
        Thread(r, "agent-window").apply { isDaemon = true }
    }

    /**
     * An immutable copy of everything render() reads from the panel, so rendering on the EDT does
     * not query the panel for these values.
     */
    private class Snapshot(
        val link: String?,
        val phones: List<Device>,
        val sessions: List<SessionRow>,
        val online: Boolean,
        val keepAwake: Boolean,
        val update: UpdateCheck.Update?,
    ) {
        /**
         * Two snapshots count as equal when their listed values print the same. Phone platform and
         * update URL are not in the key, so a change to only those does not trigger a re-render.
         * For example, a phone renamed from A to B changes id+A to id+B and forces a rebuild.
         */
        val key = listOf(
            link,
            phones.map { it.id + it.name },
            sessions.map { listOf(it.server, it.port, it.account, it.state) },
            online,
            keepAwake,
            update?.version,
        ).toString()
    }

    /** Open the window; the work is scheduled on the EDT. */
    fun show() {
        SwingUtilities.invokeLater {
            // The frame is built once; later calls reuse it and only bring it back.
            val f = frame ?: build().also { frame = it }
            f.isVisible = true
            // Setting NORMAL restores a minimized frame before it is raised.
            f.extendedState = JFrame.NORMAL
            f.toFront()
            refresh()
        }
    }

    private fun build(): JFrame {
        // The look and feel is set before any component is created so the frame and content pick
        // it up.
        FlatLightLaf.setup()
        val f = JFrame(ui.plain("page.title", panel.agentName))
        AppIcon.image?.let { icon ->
            f.iconImage = icon
            try {
                // Taskbar can throw on platforms without taskbar support; the frame icon above is
                // still set, so the failure is ignored.
                Taskbar.getTaskbar().iconImage = icon
            } catch (_: Throwable) {
            }
        }
        // Hiding keeps the frame, its content and its timer, so show() can reopen it without
        // rebuilding.
        f.defaultCloseOperation = JFrame.HIDE_ON_CLOSE
        f.contentPane.add(
            JScrollPane(content).apply {
                border = null
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                verticalScrollBar.unitIncrement = 16
            },
            BorderLayout.CENTER,
        )
        f.pack()
        f.setLocationRelativeTo(null)
        // Keep the status current while open. The timer ticks on the EDT; refresh() only
        // hands the snapshot off to the reader thread.
        Timer(3000) { if (f.isVisible) refresh() }.start()
        return f
    }

    /** Rebuild only when what is on screen changed. */
    private fun refresh() {
        // One worker thread means snapshots are taken, and their invokeLater posts are queued, in
        // submission order, so an older snapshot cannot be shown after a newer one.
        reader.execute {
            val snap = Snapshot(
                panel.pairingLink(),
                panel.phones(),
                panel.sessions(),
                panel.online,
                panel.keepAwake.enabled,
                panel.update,
            )
            SwingUtilities.invokeLater {
                // The comparison and the write happen on the EDT, the only thread that touches
                // shownKey.
                if (snap.key != shownKey) {
                    shownKey = snap.key
                    render(snap)
                }
            }
        }
    }

    private fun render(s: Snapshot) {
        // The whole column is rebuilt, so widgets such as the link field and checkbox are
        // recreated from the snapshot each time.
        content.removeAll()
        content.add(label(ui.plain("page.title", panel.agentName), 1.5f, bold = true))
        // The string key is chosen from the flag: relay.connected or relay.disconnected.
        val connection = JLabel(ui.plain("relay." + if (s.online) "connected" else "disconnected")).apply {
            foreground = if (s.online) GREEN else RED
        }
        content.add(
            row(
                JLabel(ui.plain("header.version", panel.version) + "  ·  " + ui.plain("header.relay") + " ").apply {
                    foreground = MUTED
                },
                connection,
            ),
        )
        // A new release: a highlighted strip with a one-click path to the download page.
        s.update?.let { u ->
            content.add(Box.createVerticalStrut(8))
            val strip = row(
                JLabel(ui.plain("update.available", u.version)).apply { font = font.deriveFont(Font.BOLD) },
                Box.createHorizontalGlue(),
                link(ui.plain("update.get"), u.url),
            )
            content.add(card(strip))
        }

        content.add(section(ui.plain("about.summary")))
        content.add(
            card(
                text(ui.plain("about.p1")),
                text(ui.plain("about.p2")),
                text(ui.plain("about.p3")),
                row(
                    link(ui.plain("about.get.android"), LocalUi.ANDROID_APP_URL),
                    link(ui.plain("about.get.ios"), LocalUi.IOS_APP_URL),
                ),
            ),
        )

        content.add(section(ui.plain("pair.title")))
        // With no link, no QR or copy buttons are built; the message is formatted with
        // DeviceTable.MAX_DEVICES instead.
        if (s.link == null) {
            content.add(card(text(ui.plain("pair.full", DeviceTable.MAX_DEVICES))))
        } else {
            val linkField = JTextField(s.link).apply {
                isEditable = false
                // Caret at 0 shows the start of a long link rather than its end.
                caretPosition = 0
            }
            content.add(
                card(
                    text(ui.plain("pair.step1") + "\n" + ui.plain("pair.step2")),
                    QrView(s.link),
                    text(ui.plain("pair.link")),
                    linkField,
                    row(
                        button(ui.plain("window.copy")) {
                            // This copies the link captured when this card was rendered.
                            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(s.link), null)
                        },
                        button(ui.plain("pair.new")) {
                            panel.newPairing()
                            // The new link changes the snapshot key, so this refresh redraws the
                            // QR.
                            refresh()
                        },
                    ),
                ),
            )
        }

        content.add(section(ui.plain("phones.title")))
        content.add(
            card(
                *(if (s.phones.isEmpty()) {
                    listOf<Component>(text(ui.plain("phones.none"), muted = true))
                } else {
                    s.phones.map { d ->
                        row(
                            JLabel("${d.name} (${d.platform})"),
                            Box.createHorizontalGlue(),
                            button(ui.plain("phones.remove")) {
                                panel.removePhone(d.id)
                                refresh()
                            },
                        )
                    }
                }).toTypedArray(),
            ),
        )

        content.add(section(ui.plain("sessions.title")))
        content.add(
            card(
                *(if (s.sessions.isEmpty()) {
                    listOf<Component>(text(ui.plain("sessions.none"), muted = true))
                } else {
                    s.sessions.map { r ->
                        row(
                            JLabel("${r.server}:${r.port}  ${r.account}"),
                            Box.createHorizontalGlue(),
                            JLabel(r.state).apply { foreground = MUTED },
                        )
                    }
                }).toTypedArray(),
            ),
        )

        // Platform-supported settings only.
        if (panel.keepAwake.supported) {
            content.add(section(ui.plain("settings.title")))
            // The box starts from the snapshot value; a click passes the new state straight to the
            // panel, and the next refresh shows whatever the panel then reports.
            val keepAwake = JCheckBox(ui.plain("keepawake.label"), s.keepAwake).apply {
                isOpaque = false
                addActionListener { panel.keepAwake.setEnabled(isSelected) }
            }
            content.add(card(keepAwake, text(ui.plain("keepawake.hint"), muted = true)))
        }

        content.add(Box.createVerticalStrut(12))
        content.add(text(ui.plain("footer"), muted = true))

        // After removeAll and add, revalidate lays out the new children and repaint clears the old
        // pixels.
        content.revalidate()
        content.repaint()
    }

    // --- widgets -----------------------------------------------------------

    private fun label(t: String, scale: Float = 1f, bold: Boolean = false) = JLabel(t).apply {
        // The base font size is scaled, so a scale of 1.5 on a 13 pt font gives 19.5 pt.
        font = font.deriveFont(if (bold) Font.BOLD else Font.PLAIN, font.size2D * scale)
        alignmentX = Component.LEFT_ALIGNMENT
    }

    private fun section(t: String) = label(t, 1.1f, bold = true).apply {
        foreground = GREEN
        border = BorderFactory.createEmptyBorder(16, 0, 6, 0)
    }

    /** Wrapping, non-editable body text that reads like a label. */
    private fun text(t: String, muted: Boolean = false) = JTextArea(t).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        // Transparent, so the white card or the window background shows through.
        isOpaque = false
        border = BorderFactory.createEmptyBorder(2, 0, 2, 0)
        if (muted) foreground = MUTED
        alignmentX = Component.LEFT_ALIGNMENT
    }

    private fun button(t: String, action: () -> Unit) = JButton(t).apply {
        addActionListener { action() }
    }

    private fun link(t: String, url: String) = button(t) {
        try {
            // Failures to open a browser are swallowed, so the click then does nothing.
            Desktop.getDesktop().browse(URI(url))
        } catch (_: Throwable) {
        }
    }

    private fun row(vararg parts: Component) = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        parts.forEachIndexed { i, c ->
            // Separate items unless either side is already a spacer (glue/strut).
            if (i > 0 && c !is Box.Filler && parts[i - 1] !is Box.Filler) add(Box.createHorizontalStrut(8))
            add(c)
        }
        // Capping the height at preferred + 4 stops the vertical BoxLayout from stretching rows to
        // fill spare height; the width stays unbounded so rows span the card.
        maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height + 4)
    }

    /** A white bordered panel holding its components as full-width rows. */
    private fun card(vararg parts: Component) = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        alignmentX = Component.LEFT_ALIGNMENT
        background = Color.WHITE
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color(0xDD, 0xDD, 0xDD)),
            BorderFactory.createEmptyBorder(10, 12, 10, 12),
        )
        parts.forEach {
            (it as JComponent).alignmentX = Component.LEFT_ALIGNMENT
            // Without this cap, a text field would stretch vertically in the Y-axis layout.
            if (it is JTextField) it.maximumSize = Dimension(Int.MAX_VALUE, it.preferredSize.height)
            add(it)
            // A 6 px strut follows every part, including the last.
            add(Box.createVerticalStrut(6))
        }
    }

    /** The pairing QR, drawn from the shared matrix with native Java2D rects. */
    private class QrView(link: String) : JPanel() {
        private val m = LocalUi.qrMatrix(link)
        private val unit = 5
        private val pad = 12
        init {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            // A fixed size keeps layout from scaling the code: a 25-module matrix gives 25 × 5 + 2
            // × 12 = 149 px square.
            val d = Dimension(m.width * unit + 2 * pad, m.height * unit + 2 * pad)
            preferredSize = d
            maximumSize = d
            minimumSize = d
        }
        override fun paintComponent(g: Graphics) {
            g.color = Color.WHITE
            // The white fill covers the padding too, giving a light margin around the modules.
            g.fillRect(0, 0, width, height)
            g.color = Color.BLACK
            for (y in 0 until m.height) for (x in 0 until m.width) {
                // Each set module is drawn as a 5 px black square offset by the padding.
                if (m.get(x, y)) g.fillRect(pad + x * unit, pad + y * unit, unit, unit)
            }
        }
    }

    companion object {
        private val GREEN = Color(0x2E, 0x7D, 0x32)
        private val RED = Color(0xC6, 0x28, 0x28)
        private val MUTED = Color(0x75, 0x75, 0x75)
    }
}
