/*
 * Stand-in for the native Windows tray icon library: a balloon event, whose mask tells
 * what happened to the balloon (the listener reads 2, 4 and 8).
 */
package com.jeans.trayicon;

public class TrayBalloonEvent {
    private int mask;

    public TrayBalloonEvent(int eventMask) {
        mask = eventMask;
    }

    public int getMask() {
        return mask;
    }
}
