/*
 * Runs the Down Trader plugin against a locally started trading site through the launched program.
 * It uses its own helpers to poll, find components, find windows by title and click buttons. start
 * routes HTTP through the site as a proxy, clears the saved state, launches the program and
 * creates one account, then waits until that account and all 12 celebrities are loaded. Each test
 * opens the robot on a local copy of a portfolio, sets its range, starts it and watches its status
 * label and buttons. One test follows the robot until it has traded into range and is stopped; the
 * other follows it until it reports that its cash buys nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import brivevel.data.CelebrityManager;
import brivevel.data.Portfolio;
import brivevel.plugin.PluginManager;
import brivevel.ui.Launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import tradingsite.TradingSite;

/**
 * The robot trader as the program loads it from plugins/DownTrader/plugin.xml, run on a local
 * copy of a portfolio of the started program.
 */
public class DownTraderTest {

    /**
     * Polls every 100 ms for up to 60 s; only a condition returning Boolean.TRUE ends the wait, so
     * null or false keeps it going, and the timeout throws AssertionError naming what was awaited.
     */
    private static void waitFor(String what, java.util.concurrent.Callable condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /**
     * Returns the index-th component of the type in depth-first order, for example index 1 for the
     * second spinner; fewer matches throw IndexOutOfBoundsException.
     */
    private static Component find(Container root, Class type, int index) {
        java.util.List found = new java.util.ArrayList();
        collect(root, type, found);
        return (Component) found.get(index);
    }

    private static void collect(Container root, Class type, java.util.List found) {
        for (int i = 0; i < root.getComponentCount(); i++) {
            Component child = root.getComponent(i);
            if (type.isInstance(child)) {
                found.add(child);
            }
            if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }

    /**
     * Only showing Frames and Dialogs are matched, on the exact title; if several match, the last
     * one in getWindows order wins.
     */
    private static Window window(final String title) throws Exception {
        final Window[] found = new Window[1];
        waitFor(title, () -> {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                String text = windows[i] instanceof java.awt.Frame ? ((java.awt.Frame) windows[i]).getTitle()
                        : windows[i] instanceof java.awt.Dialog ? ((java.awt.Dialog) windows[i]).getTitle() : "";
                if (windows[i].isShowing() && title.equals(text)) {
                    found[0] = windows[i];
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void click(Container root, String text) {
        java.util.List buttons = new java.util.ArrayList();
        collect(root, AbstractButton.class, buttons);
        for (int i = 0; i < buttons.size(); i++) {
            final AbstractButton button = (AbstractButton) buttons.get(i);
            if (text.equals(button.getText())) {
                // The click is queued on the event thread and not awaited, so the call returns
                // before the click runs; callers wait for what it causes.
                SwingUtilities.invokeLater(() -> button.doClick());
                return;
            }
        }
        throw new AssertionError("No button " + text);
    }

    private static CelebrityManager manager;

    private static Portfolio alice;

    @BeforeClass
    public static void start() throws Exception {
        TradingSite site = new TradingSite();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start(0) returns the port the site listens on, which becomes the HTTP proxy port so that
        // the program's web requests reach the local site.
        System.setProperty("http.proxyPort", Integer.toString(site.start(0)));
        // Deleting the saved state makes the program start with no accounts from an earlier run.
        new File(System.getProperty("user.home"), "brivevel/default.ser").delete();
        Launcher.main(new String[] { "web" });
        // The program's manager is private to Launcher, so it is read reflectively from the
        // running instance.
        Field field = Launcher.class.getDeclaredField("manager");
        field.setAccessible(true);
        manager = (CelebrityManager) field.get(Launcher.getInstance());
        alice = manager.createPortfolio("alice", "wonder");
        // Every celebrity must have a last update, not merely be listed.
        waitFor("alice and the celebrities", () -> {
            boolean loaded = alice.getLastUpdate() != null && manager.getCelebrities().size() == 12;
            java.util.Iterator iter = manager.getCelebrities().iterator();
            while (loaded && iter.hasNext()) {
                loaded = ((brivevel.data.Celebrity) iter.next()).getLastUpdate() != null;
            }
            return loaded;
        });
    }

    /** Open the robot on a portfolio, as its window's popup does, and start it on a range. */
    private static Window startRobot(Portfolio portfolio, final int lowerValue, final int upperValue) throws Exception {
        Collection actions = PluginManager.getInstance().getActions(portfolio);
        // Exactly one plugin action is offered for a portfolio, and it must be the Down Trader.
        assertEquals(1, actions.size());
        final Action robot = (Action) actions.iterator().next();
        assertEquals("Down Trader", robot.getValue(Action.NAME));
        // invokeAndWait runs the action on the event thread and returns once it has finished, so
        // the window search below starts after the window is made.
        SwingUtilities.invokeAndWait(() -> robot.actionPerformed(new ActionEvent(robot, 0, null)));
        Window window = window("Robot Down Trader - " + portfolio.getUserAlias());

        // The first spinner is the lower bound and the second is the upper.
        final JSpinner lower = (JSpinner) find(window, JSpinner.class, 0);
        final JSpinner upper = (JSpinner) find(window, JSpinner.class, 1);
        SwingUtilities.invokeAndWait(() -> {
            lower.setValue(new Integer(lowerValue));
            upper.setValue(new Integer(upperValue));
        });
        click(window, "Start");
        click(window("Starting Down Trader"), "Yes");
        return window;
    }

    @Test
    public void downTraderTradesALocalCopyIntoItsRangeThenWatchesUntilStopped() throws Exception {
        final Portfolio local = alice.createLocal();

        // Worth 1200 lies inside 1190 to 1300; one sale and one purchase lose more than 10 in
        // commission. A lower aim may never be reached: once the newest lot is under a tenth of
        // the worth the robot only trades that lot and its cash away.
        Window window = startRobot(local, 1190, 1300);
        // The status is the sixth label (index 5); Start and Stop are the first two buttons.
        final JLabel status = (JLabel) find(window, JLabel.class, 5);
        final AbstractButton start = (AbstractButton) find(window, AbstractButton.class, 0);
        final AbstractButton stop = (AbstractButton) find(window, AbstractButton.class, 1);
        // The status is shown before the buttons follow it, from the robot's own thread.
        waitFor("the robot to watch", () -> status.getText().startsWith("Waiting: Watching")
                && !start.isEnabled() && stop.isEnabled());
        assertTrue(local.getTotalWorth().getValue() <= 1190);
        // The live portfolio keeps its worth of 1200, because the robot traded only the copy.
        assertEquals(1200f, alice.getTotalWorth().getValue(), 0.001);

        click(window, "Stop");
        waitFor("the robot to stop", () -> status.getText().startsWith("Stopped")
                && start.isEnabled() && !stop.isEnabled());
    }

    @Test
    public void downTraderStopsWithAnErrorWhenItsCashBuysNoShare() throws Exception {
        // Carol holds no shares; 40p buys none of any celebrity.
        final Portfolio carol = manager.createPortfolio("carol", "singer");
        waitFor("carol", () -> carol.getLastUpdate() != null);
        Portfolio local = carol.createLocal();
        // Cash is cut to 0.4 on the copy only.
        local.setCashAvailable(0.4f);

        Window window = startRobot(local, 0, 1);
        // The failure is also shown in an error window titled with the portfolio's alias, which
        // must be dismissed before the status is checked.
        click(window("Robot Down Trader - Carol - Error"), "OK");
        final JLabel status = (JLabel) find(window, JLabel.class, 5);
        final AbstractButton start = (AbstractButton) find(window, AbstractButton.class, 0);
        waitFor("the robot's error", () -> status.getText().equals("Error: Not enough cash to buy shares")
                && start.isEnabled());
    }
}
