/*
 * Opens, from one launched program with one loaded account, the windows reached from the Accounts
 * window and the tray, and checks what each shows or does. These are the settings, the celebrity
 * list with its sorting, details and listings, the mini-leagues, the engine monitor with tray
 * pausing and balloon clicks, and the tray's balloon queue. The tests share the Accounts window
 * set in start and the program's tray and engine, but set no method order.
 */
package brivevel.ui;

import static brivevel.TestSupport.addAccount;
import static brivevel.TestSupport.click;
import static brivevel.TestSupport.field;
import static brivevel.TestSupport.find;
import static brivevel.TestSupport.launch;
import static brivevel.TestSupport.isShowing;
import static brivevel.TestSupport.labelAfter;
import static brivevel.TestSupport.launched;
import static brivevel.TestSupport.onEdt;
import static brivevel.TestSupport.startSite;
import static brivevel.TestSupport.tray;
import static brivevel.TestSupport.waitFor;
import static brivevel.TestSupport.waitForLoad;
import static brivevel.TestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import brivevel.command.Command;
import brivevel.data.Portfolio;

import com.jeans.trayicon.TrayBalloonEvent;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.text.DateFormat;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.BeforeClass;
import org.junit.Test;

/** The windows the Accounts window and the tray open, from the started program. */
public class WindowsTest {
    /**
     * Set once in start and used by every test to reach the other windows.
     */
    private static Window accounts;

    @BeforeClass
    public static void start() throws Exception {
        startSite();
        accounts = launch("web");
        addAccount(accounts, "alice", "wonder");
        waitForLoad(launched());
    }

    @Test
    public void settingsApplyIntervalsAndBalloonsButNotTooSmallIntervals() throws Exception {
        click(accounts, "Settings");
        Window settings = window("Settings");
        final JSpinner celebrities = (JSpinner) find(settings, JSpinner.class, null);
        // The second spinner is found by its place: component 3 of the first spinner's parent.
        final JSpinner active = (JSpinner) celebrities.getParent().getComponent(3);
        final JCheckBox dividends = (JCheckBox) find(settings, JCheckBox.class, "Dividend balloons");
        onEdt(() -> {
            celebrities.setValue(new Integer(30));
            active.setValue(new Integer(3));
            dividends.setSelected(!dividends.isSelected());
        });
        // Read after the toggle, so the check below follows whatever state the box started in.
        boolean chosen = dividends.isSelected();
        click(settings, "OK");
        waitFor("settings to close", () -> !settings.isShowing());

        click(accounts, "Settings");
        Window again = window("Settings");
        JSpinner celebritiesAgain = (JSpinner) find(again, JSpinner.class, null);
        assertEquals(new Integer(30), celebritiesAgain.getValue());
        // The 3 entered earlier comes back as 60, so an interval that small is not kept as
        // entered, while 30 is.
        assertEquals(new Integer(60), ((JSpinner) celebritiesAgain.getParent().getComponent(3)).getValue());
        assertEquals(chosen, ((JCheckBox) find(again, JCheckBox.class, "Dividend balloons")).isSelected());
        click(again, "Cancel");
    }

    @Test
    public void celebritiesSortShowDetailsAndListings() throws Exception {
        click(accounts, "Celebrities");
        Window celebs = window(CelebritiesWindow.class);
        final JTable table = (JTable) find(celebs, JTable.class, null);
        // Rows arrive as the celebrities load; the list holds 12 once all are in.
        waitFor("the celebrities", () -> table.getRowCount() == 12);
        final JTableHeader header = table.getTableHeader();
        // A click 5 pixels inside the price column's header rectangle sorts the table by that
        // column.
        final Rectangle price = header.getHeaderRect(CelebrityTableModel.SHAREPRICE);
        onEdt(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0,
                price.x + 5, price.y + 5, 1, false)));
        assertEquals("Ada Starr", table.getValueAt(0, 0));
        assertEquals("Lou Lime", table.getValueAt(11, 0));

        onEdt(() -> table.setRowSelectionInterval(0, 0));
        click(celebs, "Details");
        window("Celebrity - Ada Starr");

        click(celebs, "Listed");
        Window listing = window(ListingWindow.class);
        JList listed = (JList) find(listing, JList.class, null);
        assertEquals(1, listed.getModel().getSize());
        assertTrue(listed.getModel().getElementAt(0).toString().equals("Lou Lime"));
    }

    @Test
    public void leaguesShowTheirMembers() throws Exception {
        click(accounts, "Leagues");
        Window leagues = window("Member Mini-Leagues");
        JTabbedPane tabs = (JTabbedPane) find(leagues, JTabbedPane.class, null);
        assertEquals("Friends League", tabs.getTitleAt(0));
        JTable members = (JTable) find(leagues, JTable.class, null);
        assertEquals(3, members.getRowCount());
        assertEquals("Carol", members.getValueAt(0, 2));
    }

    @Test
    public void theTrayPausesTheEngineAndABalloonClickOpensItsPortfolio() throws Exception {
        click(accounts, "Monitor");
        Window monitor = window("Engine Monitor");
        final JTable queue = (JTable) find(monitor, JTable.class, null);
        assertTrue(queue.getRowCount() > 0);

        // An item queued days ahead shows its day as well as its time.
        launched().getEngine().addItem(new Command() {
            public String getDescription(Object param) {
                return "Days ahead";
            }

            public int invoke(Object param) {
                return 0;
            }
        }, null, 3 * 24 * 60 * 60);
        // The item above was queued 3 * 24 * 60 * 60 = 259,200 seconds ahead, which is three days;
        // the array carries the formatted and rendered texts out of the lambda.
        final String[] shown = new String[2];
        // Column 0's value is formatted with a medium date and time on the event thread, and the
        // renderer's text must match it, so the cell shows the day and not only the time.
        onEdt(() -> {
            for (int i = 0; i < queue.getRowCount(); i++) {
                if ("Days ahead".equals(queue.getValueAt(i, 1))) {
                    shown[0] = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                            .format(queue.getValueAt(i, 0));
                    shown[1] = ((JLabel) queue.prepareRenderer(queue.getCellRenderer(i, 0), i, 0)).getText();
                }
            }
        });
        assertNotNull(shown[0]);
        assertEquals(shown[0], shown[1]);

        final TrayIcon tray = tray();
        // The same Pause Engine command toggles: the first sends the monitor to Paused, and the
        // second takes it out again.
        tray.actionPerformed(new ActionEvent(this, 0, "Pause Engine"));
        waitFor("the paused state", () -> "Paused".equals(labelAfter(monitor, "State:")));
        tray.actionPerformed(new ActionEvent(this, 0, "Pause Engine"));
        waitFor("the engine to go on", () -> !"Paused".equals(labelAfter(monitor, "State:")));

        // A worth change queues a balloon; a click on it opens the portfolio.
        tray.balloonChanged(new TrayBalloonEvent(2));
        JTable table = (JTable) find(accounts, JTable.class, null);
        Portfolio alice = (Portfolio) ((MonitorableTableModel) table.getModel()).getRow(0);
        // Buying 10 shares of celebrity 101 changes the account's worth, which queues a balloon.
        alice.buyShares(alice.getManager().getCelebrity(101), 10, null);
        // The portfolio window is not open yet, so the window found below is opened by the balloon
        // event that follows.
        assertFalse(isShowing("Portfolio - alice"));
        tray.balloonChanged(new TrayBalloonEvent(4));
        window("Portfolio - alice - Live");
    }

    /** @return what the tray's stand-in was last given to show. */
    private static Object balloon(TrayIcon tray) throws Exception {
        // Two private fields are read reflectively: the TrayIcon's trayIcon object, then that
        // object's balloon value.
        Object stand = field(TrayIcon.class, "trayIcon", tray);
        return field(stand.getClass(), "balloon", stand);
    }

    @Test
    public void theTrayShowsQueuedBalloonsInTurnAndDividendsOfCelebritiesMetThisSession() throws Exception {
        final TrayIcon tray = tray();
        tray.balloonChanged(new TrayBalloonEvent(2));
        String[] balloons = { "First", "Second", "Third" };
        for (int i = 0; i < balloons.length; i++) {
            Launcher.getInstance().displayBalloon(balloons[i], "text", TrayIcon.INFO);
        }
        // The first balloon is shown at once, with no count.
        assertEquals("First: text", balloon(tray));
        // The next balloon comes in turn and carries the number still waiting behind it, here the
        // third.
        waitFor("the second balloon", () -> "Second (1 more): text".equals(balloon(tray)));

        // Every celebrity was first met in this session, with no saved state.
        tray.balloonChanged(new TrayBalloonEvent(2));
        // Dividend balloons are switched on before the dividend is set, so that the change raises
        // one.
        UIPreferences.getPreferences().setDivBalloonsEnabled(true);
        launched().getCelebrity(101).setPotentialDividend(0.5f);
        assertTrue(balloon(tray).toString().startsWith("Dividend on Celebrity: Ada Starr dividend"));
    }
}
