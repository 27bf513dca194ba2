/*
 * Stand-in for the native Windows tray icon library: the exception its calls declare.
 */
package com.jeans.trayicon;

public class TrayIconException extends Exception {
}
