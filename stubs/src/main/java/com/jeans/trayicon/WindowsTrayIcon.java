/*
 * Stand-in for the native Windows tray icon library, which no registry serves and which
 * needs Windows. It draws no tray icon: it keeps what it is given and holds the listeners
 * that the tray's events are handed to.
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

    public void showBalloon(String message, String title, int timeout, int type) throws TrayIconException {
        balloon = title + ": " + message;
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
