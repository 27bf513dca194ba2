/*
 * Stand-in for the native Windows tray icon library, which no registry serves and which
 * needs Windows. It draws no tray icon: it keeps what it is given and holds the listeners
 * that the tray's events are handed to. A balloon ends after its timeout, as on Windows,
 * which shows one for ten seconds at the least: its listeners are then told, mask 8, on a
 * thread of its own.
 */
package com.jeans.trayicon;

import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

public class WindowsTrayIcon {
    private static String appName;

    private Image image;

    private boolean visible;

    private String toolTip;

    private String balloon;

    /** The balloons shown so far: one that a later balloon replaced does not end again. */
    private int balloonsShown;

    private List mouseListeners = new ArrayList();

    private List actionListeners = new ArrayList();

    private List balloonListeners = new ArrayList();

    public static void initTrayIcon(String name) {
        appName = name;
    }

    public WindowsTrayIcon(Image icon, int width, int height) throws TrayIconException, InterruptedException {
        setImage(icon, width, height);
    }

    public void setImage(Image icon, int width, int height) throws TrayIconException, InterruptedException {
        image = icon;
    }

    public void setVisible(boolean show) {
        visible = show;
    }

    public void setToolTipText(String tip) {
        toolTip = tip;
    }

    public synchronized void showBalloon(String message, String title, int timeout, int type) throws TrayIconException {
        balloon = title + ": " + message;
        final int shown = ++balloonsShown;
        final long showing = Math.max(timeout, 10000);
        Thread timer = new Thread("Balloon timeout") {
            public void run() {
                try {
                    Thread.sleep(showing);
                } catch (InterruptedException e) {
                    return;
                }
                if (isShowing(shown)) {
                    for (int i = 0; i < balloonListeners.size(); i++) {
                        ((TrayBalloonListener) balloonListeners.get(i)).balloonChanged(new TrayBalloonEvent(8));
                    }
                }
            }
        };
        timer.setDaemon(true);
        timer.start();
    }

    private synchronized boolean isShowing(int shown) {
        return shown == balloonsShown;
    }

    public void addMouseListener(MouseListener listener) {
        mouseListeners.add(listener);
    }

    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    public void addBalloonListener(TrayBalloonListener listener) {
        balloonListeners.add(listener);
    }
}
