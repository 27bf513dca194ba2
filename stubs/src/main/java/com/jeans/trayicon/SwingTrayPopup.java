/*
 * Stand-in for the native Windows tray icon library: the Swing popup menu of the tray icon.
 * With no tray drawn it is never shown.
 */
package com.jeans.trayicon;

import javax.swing.JPopupMenu;

public class SwingTrayPopup extends JPopupMenu {
    private WindowsTrayIcon trayIcon;

    public void setTrayIcon(WindowsTrayIcon icon) {
        trayIcon = icon;
    }
}
