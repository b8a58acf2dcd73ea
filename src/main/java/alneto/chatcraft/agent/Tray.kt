package alneto.chatcraft.agent

import java.awt.CheckboxMenuItem
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.desktop.AppReopenedListener
import java.awt.image.BufferedImage

/**
 * System-tray integration.
 *
 * The tray menu offers an "Open" item, toggles for autostart and keep-awake
 * (when available) and a "Quit" item. Clicking the icon or reopening the app
 * opens the UI as well.
 */
internal object Tray {
    /**
     * False on a headless JVM or where the platform has no system tray.
     */
    fun isAvailable(): Boolean = !GraphicsEnvironment.isHeadless() && SystemTray.isSupported()

    /** Installs the tray icon; `false` when installing it fails. */
    fun start(
        strings: UiStrings,
        autostart: Autostart?,
        keepAwake: KeepAwake?,
        open: () -> Unit,
        quit: () -> Unit,
    ): Boolean = try {
        val menu = PopupMenu()
        MenuItem(strings.plain("tray.open")).apply {
            addActionListener { open() }
            menu.add(this)
        }
        if (autostart != null) {
            val item = CheckboxMenuItem(strings.plain("tray.autostart"), autostart.isEnabled())
            item.addItemListener { autostart.setEnabled(item.state) }
            menu.add(item)
        }
        if (keepAwake != null && keepAwake.supported) {
            val item = CheckboxMenuItem(strings.plain("tray.keepawake"), keepAwake.enabled)
            item.addItemListener { keepAwake.setEnabled(item.state) }
            // Keeps the checkbox in step when keepAwake changes from somewhere other than this
            // menu.
            keepAwake.onChange { item.state = keepAwake.enabled }
            menu.add(item)
        }
        menu.addSeparator()
        MenuItem(strings.plain("tray.quit")).apply {
            addActionListener { quit() }
            menu.add(this)
        }

        // TrayIcon rejects a null image, so a blank transparent 16x16 image stands in when
        // AppIcon.image is null.
        val icon = TrayIcon(AppIcon.image ?: BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), strings.plain("tray.tooltip"), menu)
        icon.isImageAutoSize = true
        icon.addActionListener { open() }
        SystemTray.getSystemTray().add(icon)

        // Reopening the app (e.g. from the Dock) opens the UI.
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        // Not every platform delivers reopen events, so the listener is added only where
        // supported; the icon counts as installed either way.
        if (desktop?.isSupported(Desktop.Action.APP_EVENT_REOPENED) == true) {
            desktop.addAppEventListener(AppReopenedListener { open() })
        }
        true
    } catch (_: Throwable) {
        false
    }
}
