/*
 * Stand-in for the native Windows tray icon library: the listener told of balloon events.
 */
package com.jeans.trayicon;

public interface TrayBalloonListener {
    void balloonChanged(TrayBalloonEvent event);
}
