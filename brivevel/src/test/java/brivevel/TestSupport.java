package brivevel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import brivevel.data.Celebrity;
import brivevel.data.CelebrityManager;
import brivevel.data.Portfolio;

import tradingsite.TradingSite;

/**
 * Helpers for the tests: the site stand-in, waiting, and driving windows as a user would.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Start the site stand-in and send the program's requests to it through the proxy settings. */
    public static TradingSite startSite() throws IOException {
        // Port 0 lets the site take any free port. The proxy properties then send every plain HTTP
        // request of this JVM to it, whatever host the request names.
        TradingSite site = new TradingSite();
        int port = site.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        return site;
    }

    /**
     * Add an account to the manager and wait until its portfolio, the site's dozen celebrities
     * and its mini-league have loaded.
     */
    public static Portfolio addAccount(final CelebrityManager manager, String user, String password)
            throws Exception {
        final Portfolio portfolio = manager.createPortfolio(user, password);
        // A portfolio's last update is set once its page has loaded.
        waitFor("account " + user, () -> portfolio.getLastUpdate() != null);
        waitForLoad(manager);
        return portfolio;
    }

    /** Wait until the manager has loaded the site's dozen celebrities and its mini-league. */
    public static void waitForLoad(final CelebrityManager manager) throws Exception {
        waitFor("the celebrities and league", () -> {
            // Loading is complete only with 12 celebrities and one league, and only once every
            // celebrity has its own last update.
            boolean loaded = manager.getCelebrities().size() == 12 && manager.getLeagues().size() == 1;
            java.util.Iterator iter = manager.getCelebrities().iterator();
            while (loaded && iter.hasNext()) {
                loaded = ((Celebrity) iter.next()).getLastUpdate() != null;
            }
            return loaded;
        });
    }

    /** @return the manager of the started program. */
    public static CelebrityManager launched() throws Exception {
        // Launcher keeps the manager and tray in private fields, so they are read through
        // reflection.
        return (CelebrityManager) field(brivevel.ui.Launcher.class, "manager", brivevel.ui.Launcher.getInstance());
    }

    /** @return the tray of the started program. */
    public static brivevel.ui.TrayIcon tray() throws Exception {
        return (brivevel.ui.TrayIcon) field(brivevel.ui.Launcher.class, "trayIcon", brivevel.ui.Launcher.getInstance());
    }

    /** @return the value of a field that the program keeps to itself. */
    public static Object field(Class type, String name, Object target) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        // Without this, reading a private field throws IllegalAccessException.
        field.setAccessible(true);
        return field.get(target);
    }

    /** Wait up to 30 seconds for a condition, failing with its description. */
    public static void waitFor(String what, Callable condition) throws Exception {
        // The deadline is 30 seconds from now, polled every 100 ms. Only Boolean.TRUE ends the
        // wait, and an exception from the condition ends it at once.
        long end = System.currentTimeMillis() + 30000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Wait for a showing window whose title starts with the text. */
    public static Window window(final String title) throws Exception {
        // A one-element array carries the result out of the lambda. No break is taken, so the last
        // showing window that matches wins.
        final Window[] found = new Window[1];
        waitFor("window " + title, () -> {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i].isShowing() && title(windows[i]).startsWith(title)) {
                    found[0] = windows[i];
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Start the program from a fresh state, as Launcher.main does, and return its Accounts window.
     */
    public static Window launch(String factory) throws Exception {
        // Deleting the saved state makes the launch start with no accounts.
        new java.io.File(System.getProperty("user.home"), "brivevel/default.ser").delete();
        brivevel.ui.Launcher.main(new String[] { factory });
        return window("BriveVel Accounts");
    }

    /** Wait for a showing window of a class. */
    public static Window window(final Class type) throws Exception {
        final Window[] found = new Window[1];
        waitFor("window " + type.getName(), () -> {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                if (windows[i].isShowing() && type.isInstance(windows[i])) {
                    found[0] = windows[i];
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Add an account through the Accounts window's Add dialog and wait for its row to load. */
    public static void addAccount(Window accounts, final String user, final String password) throws Exception {
        click(accounts, "Add");
        Window dialog = window("Account details");
        // Each dialog field is the first one of its type found, so the dialog must hold only one
        // text field and one password field.
        final javax.swing.JTextField name = (javax.swing.JTextField) find(dialog, javax.swing.JTextField.class, null);
        final javax.swing.JPasswordField secret =
                (javax.swing.JPasswordField) find(dialog, javax.swing.JPasswordField.class, null);
        // Swing components are changed only on the event thread.
        onEdt(() -> name.setText(user));
        onEdt(() -> secret.setText(password));
        click(dialog, "OK");
        final javax.swing.JTable table = (javax.swing.JTable) find(accounts, javax.swing.JTable.class, null);
        waitFor("the account's row", () -> {
            for (int i = 0; i < table.getRowCount(); i++) {
                // The trailing space stops "bob" from matching a row such as "bobby - Live".
                // Column 6 stays null until the account has loaded.
                if (table.getValueAt(i, 0).toString().startsWith(user + " ") && table.getValueAt(i, 6) != null) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        });
    }

    /** @return whether a showing window's title starts with the text. */
    public static boolean isShowing(String title) {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (windows[i].isShowing() && title(windows[i]).startsWith(title)) {
                return true;
            }
        }
        return false;
    }

    private static String title(Window window) {
        String title = null;
        if (window instanceof java.awt.Frame) {
            title = ((java.awt.Frame) window).getTitle();
        } else if (window instanceof java.awt.Dialog) {
            title = ((java.awt.Dialog) window).getTitle();
        }
        // Windows other than frames and dialogs, and untitled ones, count as "", which only an
        // empty prefix matches.
        return title == null ? "" : title;
    }

    /** Find the first component of a type, with the text if it is a button or label. */
    public static Component find(Container root, Class type, String text) {
        Component[] children = root.getComponents();
        for (int i = 0; i < children.length; i++) {
            Component child = children[i];
            if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(Component component) {
        String text = null;
        if (component instanceof AbstractButton) {
            text = ((AbstractButton) component).getText();
        } else if (component instanceof JLabel) {
            text = ((JLabel) component).getText();
        }
        // This is null for any other component, so a non-null text can only match buttons and
        // labels.
        return text;
    }

    /** The value label beside a caption made by UIHelper.addGridLabel. */
    public static String labelAfter(Container root, String caption) {
        JLabel tag = (JLabel) find(root, JLabel.class, caption);
        Container parent = tag.getParent();
        // The loop stops one short of the end, so i + 1 stays in range. The value is taken to be
        // the next component after the caption, and null comes back when the caption is last.
        for (int i = 0; i < parent.getComponentCount() - 1; i++) {
            if (parent.getComponent(i) == tag) {
                return ((JLabel) parent.getComponent(i + 1)).getText();
            }
        }
        return null;
    }

    /** Click a button of a window, without waiting: the click may open a modal dialog. */
    public static void click(Container root, String text) {
        final AbstractButton button = (AbstractButton) find(root, AbstractButton.class, text);
        if (button == null) {
            throw new AssertionError("No button " + text);
        }
        // invokeLater returns at once, so a modal dialog opened by the click cannot block the test
        // thread.
        SwingUtilities.invokeLater(() -> button.doClick());
    }

    /** Run on the event thread and wait for it. */
    public static void onEdt(Runnable task) throws Exception {
        // invokeAndWait throws an Error if it is called on the event thread itself.
        SwingUtilities.invokeAndWait(task);
    }
}
