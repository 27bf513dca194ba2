/*
 * Exercises a portfolio window opened from the started program. It checks the shown values and
 * holdings, buying and selling, trading on a local copy, a read-only portfolio read back from the
 * file cache, and changing a holding's purchase date. start adds one account, waits for it to load
 * and opens its live window, which the tests share in name-ascending order. Each trade changes the
 * counts that the next test expects: 100 shares plus 10 bought gives 110 live, and 20 more bought
 * on the local copy gives 130 there. The helpers find the holdings table, sum or select a
 * celebrity's rows, and answer the trade and date dialogs.
 */
package brivevel.ui;

import static brivevel.TestSupport.addAccount;
import static brivevel.TestSupport.click;
import static brivevel.TestSupport.find;
import static brivevel.TestSupport.launch;
import static brivevel.TestSupport.labelAfter;
import static brivevel.TestSupport.launched;
import static brivevel.TestSupport.onEdt;
import static brivevel.TestSupport.startSite;
import static brivevel.TestSupport.waitFor;
import static brivevel.TestSupport.waitForLoad;
import static brivevel.TestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import brivevel.FactoryLoader;
import brivevel.data.CelebrityManager;
import brivevel.data.Portfolio;
import brivevel.data.PurchasedShares;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The portfolio window's jobs, from the Accounts window of the started program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortfolioWindowTest {
    /**
     * The live portfolio window, kept open across tests so that their trades add up.
     */
    private static Window live;

    @BeforeClass
    public static void start() throws Exception {
        startSite();
        // The cache is kept, for the read-only portfolio read back from it.
        Window accounts = launch("web:cache");
        addAccount(accounts, "alice", "wonder");
        waitForLoad(launched());
        final JTable table = (JTable) find(accounts, JTable.class, null);
        onEdt(() -> table.setRowSelectionInterval(0, 0));
        click(accounts, "Open");
        live = window("Portfolio - alice - Live");
    }

    /**
     * The holdings table is the first JTable found in the window.
     */
    private static JTable holdings(Window window) {
        return (JTable) find(window, JTable.class, null);
    }

    /** @return the number of shares held of a celebrity, 0 if none. */
    private static int held(Window window, String name) {
        JTable table = holdings(window);
        // Sums column 1 over every row whose column 0 matches, so a celebrity held in several lots
        // gives their total; for example, lots of 100 and 10 give 110.
        int held = 0;
        for (int i = 0; i < table.getRowCount(); i++) {
            if (name.equals(table.getValueAt(i, 0))) {
                held += ((Integer) table.getValueAt(i, 1)).intValue();
            }
        }
        return held;
    }

    private static void selectHolding(Window window, String name) throws Exception {
        final JTable table = holdings(window);
        // There is no break, so with several matching rows the last one ends up selected; with no
        // match the selection is left as it was.
        for (int i = 0; i < table.getRowCount(); i++) {
            if (name.equals(table.getValueAt(i, 0))) {
                final int row = i;
                onEdt(() -> table.setRowSelectionInterval(row, row));
            }
        }
    }

    /** Answer the open trade dialog with a number of shares (and a celebrity) and confirm. */
    private static void trade(String title, final String celebrity, final int shares) throws Exception {
        Window dialog = window(title);
        final JSpinner spinner = (JSpinner) find(dialog, JSpinner.class, null);
        final JComboBox celebs = (JComboBox) find(dialog, JComboBox.class, null);
        // Null leaves the combo box as the dialog opened it, which the sell dialog relies on for
        // the selected holding.
        if (celebrity != null) {
            onEdt(() -> {
                for (int i = 0; i < celebs.getItemCount(); i++) {
                    // Items are matched on their toString text.
                    if (celebs.getItemAt(i).toString().equals(celebrity)) {
                        celebs.setSelectedIndex(i);
                    }
                }
            });
        }
        onEdt(() -> spinner.setValue(new Integer(shares)));
        click(dialog, "OK");
        // Each OK is followed by a Confirm Trade window that must be answered Yes.
        click(window("Confirm Trade"), "Yes");
    }

    @Test
    public void test1ValuesAndHoldingsAreShown() throws Exception {
        // A worth of 1,200 with 1,000 in cash leaves 200 in holdings; the wait covers values that
        // fill in after the window opens.
        waitFor("the values", () -> "£1,200.00".equals(labelAfter(live, "Total Worth:")));
        assertEquals("£1,000.00", labelAfter(live, "Cash:"));
        waitFor("the holdings", () -> held(live, "Ada Starr") == 200 && held(live, "Cara Crown") == 100);
    }

    @Test
    public void test2BuyAndSellReachTheSite() throws Exception {
        // First dialogs of a manager that knows no celebrity, so none has a price: each dialog
        // offers those known now.
        final CelebrityManager none = CelebrityManager.createManager("none" + System.nanoTime());
        onEdt(() -> new TradeDialog(none, null, 1));
        onEdt(() -> new TradeDialog(none, 100));
        click(live, "Buy");
        trade("Buy shares", "Cara Crown", 10);
        waitFor("the bought shares", () -> held(live, "Cara Crown") == 110);
        // Buying 10 shares takes the cash from 1,000.00 to 989.90, 10.10 in all.
        waitFor("the cash left", () -> "£989.90".equals(labelAfter(live, "Cash:")));

        selectHolding(live, "Ada Starr");
        click(live, "Sell");
        // The selected holding fills the sell dialog, so no celebrity is picked; selling 50 of 200
        // leaves 150.
        trade("Sell shares", null, 50);
        waitFor("the sold shares", () -> held(live, "Ada Starr") == 150);
    }

    @Test
    public void test3LocalCopyTradesAlone() throws Exception {
        click(live, "Local copy");
        final Window local = window("Portfolio - alice - Local");
        click(local, "Buy");
        trade("Buy shares", "Cara Crown", 20);
        waitFor("the local shares", () -> held(local, "Cara Crown") == 130);
        // The live window still shows the 110 from test2, so the local copy's purchase did not
        // reach it.
        assertEquals(110, held(live, "Cara Crown"));
    }

    @Test
    public void test4ReadOnlyPortfolioCanNotTrade() throws Exception {
        CelebrityManager manager = CelebrityManager.createManager("readonly");
        // A separately named manager on the "file" factory reads the account from the cache rather
        // than the site.
        manager.activate(FactoryLoader.loadFactory("file"));
        final Portfolio cached = manager.createPortfolio("alice", "any");
        // The portfolio fills in after it is created; the wait ends once it has a last update
        // time.
        waitFor("the cached portfolio", () -> cached.getLastUpdate() != null);
        final Window[] made = new Window[1];
        // Built and shown on the event thread; the array carries the window out of the lambda.
        onEdt(() -> {
            made[0] = new PortfolioWindow(cached);
            made[0].show();
        });
        final Window window = made[0];
        // Waiting for both a disabled Buy button and shares held means the holdings have loaded,
        // so selecting a row and checking Sell is meaningful.
        waitFor("the read-only window", () -> !find(window, JButton.class, "Buy").isEnabled()
                && held(window, "Ada Starr") > 0);
        selectHolding(window, "Ada Starr");
        assertFalse(find(window, JButton.class, "Sell").isEnabled());
        assertTrue(find(window, JButton.class, "Details").isEnabled());
    }

    /** Pick a day in the open date dialog, months away from the shown one, and press Ok. */
    private static void pickDate(String monthButton, int day) throws Exception {
        Window dialog = window("Purchase Date");
        if (monthButton != null) {
            // The month is stepped with the button whose tooltip is the given text.
            final JButton step = findByTip(dialog, monthButton);
            onEdt(() -> step.doClick());
        }
        final JLabel label = (JLabel) find(dialog, JLabel.class, Integer.toString(day));
        onEdt(() -> {
            // A day is picked by a press and a release dispatched on its label, not by a button
            // click.
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
        });
        click(dialog, "Ok");
    }

    /**
     * Searches depth-first for the first JButton with the tooltip, and returns null when none
     * matches.
     */
    private static JButton findByTip(java.awt.Container root, String tip) {
        for (int i = 0; i < root.getComponentCount(); i++) {
            Component child = root.getComponent(i);
            if (child instanceof JButton && tip.equals(((JButton) child).getToolTipText())) {
                return (JButton) child;
            }
            if (child instanceof java.awt.Container) {
                JButton found = findByTip((java.awt.Container) child, tip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void test5PurchaseDateIsCorrectedButNotPastTheDividendDay() throws Exception {
        selectHolding(live, "Cara Crown");
        JTable table = holdings(live);
        // The row object behind the selected holding, read through the model so that its date can
        // be checked directly.
        final PurchasedShares cara = (PurchasedShares) ((MonitorableTableModel) table.getModel())
                .getRow(table.getSelectedRow());

        click(live, "Purchase date");
        // A day in the month ahead brings up a Purchase date window that must be dismissed with
        // OK.
        pickDate("Next Month", 20);
        click(window("Purchase date"), "OK");

        // Taken after the first attempt, so the wait below detects only the second pick.
        Date before = cara.getPurchased();
        click(live, "Purchase date");
        pickDate("Previous Month", 1);
        waitFor("the new purchase date", () -> !cara.getPurchased().equals(before));
        Calendar purchased = Calendar.getInstance();
        purchased.setTime(cara.getPurchased());
        // The first of the previous month is kept as picked and falls before the earlier date.
        assertEquals(1, purchased.get(Calendar.DAY_OF_MONTH));
        assertTrue(cara.getPurchased().before(before));
    }
}
