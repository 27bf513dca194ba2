/*
 * Lists the manager's portfolios as rows of a sortable table. Toolbar commands go either to this
 * window or, for the other windows and shutdown, to the launcher. Rows are first loaded from the
 * manager's current portfolios and then kept in step by the manager's NEWPORTFOLIO and
 * OLDPORTFOLIO events, so Add and Remove only ask the manager and never touch the table. The
 * table's selection callback enables the row commands. A double click or Open shows a
 * PortfolioWindow for each selected row, and closing the window drops the rows, stops listening
 * and, without a tray icon, shuts the program down.
 */
package brivevel.ui;

import brivevel.data.CelebrityManager;
import brivevel.data.ChangableValue;
import brivevel.data.PercentChangableValue;
import brivevel.data.Portfolio;
import brivevel.ui.util.DateRenderer;
import brivevel.ui.util.SortedTable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Window listing the accounts (portfolios) of the manager, with the commands
 * to add, remove and open them and to reach the other windows.
 */
public class AccountsWindow extends JFrame implements ActionListener, PropertyChangeListener {
    /**
     * Action command strings shared by the toolbar actions built in the constructor and the
     * branches of actionPerformed; a command matching none of them is only logged.
     */
    private static final String ADD = "Add";
    private static final String REMOVE = "Remove";
    private static final String PASSWORD = "Password";
    private static final String OPEN = "Open";

    private static Logger logger = Logger.getLogger(AccountsWindow.class);

    /** The columns of the accounts table, following the portfolio's property names. */
    private static MonitorableTableModel.ColumnSpec[] columns = {
        new MonitorableTableModel.ColumnSpec("Account", String.class, "Account name", "Name"),
        new MonitorableTableModel.ColumnSpec("Worth", ChangableValue.class, "Total worth", Portfolio.TOTALWORTH),
        new MonitorableTableModel.ColumnSpec("Cash", ChangableValue.class, "Cash available", Portfolio.CASH),
        new MonitorableTableModel.ColumnSpec("Profit", ChangableValue.class, "Profit on the shares held", Portfolio.PROFIT),
        new MonitorableTableModel.ColumnSpec("Gain", PercentChangableValue.class, "Weekly gain", Portfolio.GAIN),
        new MonitorableTableModel.ColumnSpec("Millions", Integer.class, "Millions made", Portfolio.MILLIONS),
        new MonitorableTableModel.ColumnSpec("Updated", Date.class, "Date of last update", Portfolio.UPDATED)
    };

    private Launcher launcher;
    private CelebrityManager manager;
    private MonitorableTableModel accounts;
    private SortedTable table;

    /**
     * Kept as fields so rowSelection can enable or disable the three together; the Add action is
     * not among them and stays enabled.
     */
    CelebAction remove;
    CelebAction password;
    CelebAction open;

    public AccountsWindow(final Launcher parent, final CelebrityManager source) {
        setTitle("BriveVel Accounts");
        setIconImage(Launcher.getMainImage());
        launcher = parent;
        manager = source;

        // The case numbers follow the order of the columns array, so a new column needs both a
        // ColumnSpec and a matching case; an index with no case yields null.
        accounts = new MonitorableTableModel(columns) {
            protected Object getCellValue(Object row, int column) {
                Portfolio item = (Portfolio) row;
                Object value = null;
                switch (column) {
                    case 0:
                        value = item.getName();
                        break;
                    case 1:
                        value = item.getTotalWorth();
                        break;
                    case 2:
                        value = item.getCashAvailable();
                        break;
                    case 3:
                        value = item.getProfit();
                        break;
                    case 4:
                        value = item.getWeeklyGain();
                        break;
                    case 5:
                        value = item.getMillions();
                        break;
                    case 6:
                        value = item.getLastUpdate();
                        break;
                    default:
                        break;
                }
                return value;
            }
        };
        // Seeds the table with the portfolios that exist now; later ones arrive through
        // propertyChange.
        Iterator iter = manager.getPortfolios().iterator();
        while (iter.hasNext()) {
            accounts.addObject((Portfolio) iter.next());
        }

        JPanel panel = new JPanel(new BorderLayout());
        JToolBar toolbar = new JToolBar();
        toolbar.add(new CelebAction("Add", "Add an account", ADD, this));
        remove = new CelebAction("Remove", "Remove the selected accounts", REMOVE, this);
        toolbar.add(remove);
        password = new CelebAction("Password", "Give the selected account a new password", PASSWORD, this);
        toolbar.add(password);
        open = new CelebAction("Open", "Show the selected portfolios", OPEN, this);
        toolbar.add(open);
        // Nothing is selected yet, so the row commands start disabled; SortedTable calls
        // rowSelection again only when the selection turns from empty to non-empty or back.
        rowSelection(false);
        toolbar.addSeparator();
        // These actions carry the launcher as their listener, so their commands are handled there
        // and not by this window's actionPerformed.
        toolbar.add(new CelebAction("Celebrities", "Show the listed celebrities", Launcher.CELEBRITIES, launcher));
        toolbar.add(new CelebAction("Leagues", "Show the mini-leagues", Launcher.LEAGUES, launcher));
        toolbar.add(new CelebAction("Settings", "Change the settings", Launcher.SETTINGS, launcher));
        toolbar.add(new CelebAction("Monitor", "Watch the command engine", Launcher.MONITOR, launcher));
        toolbar.add(new CelebAction("Shutdown", "Save and shut down", Launcher.SHUTDOWN, launcher));
        panel.add(toolbar, BorderLayout.NORTH);

        // The overriding rowSelection forwards the table's selection changes to this window's own
        // private rowSelection.
        table = new SortedTable("Accounts", accounts) {
            public void rowSelection(final boolean isSelected) {
                AccountsWindow.this.rowSelection(isSelected);
            }
        };
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                // Any click count of two or more opens every selected row, each in a new window.
                if (e.getClickCount() >= 2) {
                    openSelected();
                }
            }
        });
        table.setColumnPreferredWidth(0, 120);
        // The cell classes from the column specs pick the renderer: money values as currency, the
        // weekly gain as a percentage, dates through DateRenderer.
        table.setDefaultRenderer(ChangableValue.class, new ChangableValueRenderer(UIHelper.CURRENCY));
        table.setDefaultRenderer(PercentChangableValue.class, new ChangableValueRenderer(UIHelper.PERCENTAGE));
        table.setDefaultRenderer(Date.class, new DateRenderer());
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(panel);

        pack();
        // Without a tray icon to bring it back, closing this window ends the program.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent e) {
                // Rows are dropped and the listener removed before a possible shutdown, so the
                // manager no longer calls into this closed window.
                accounts.release();
                manager.removePropertyChangeListener(AccountsWindow.this);
                if (!launcher.hasTrayIcon()) {
                    launcher.shutdown();
                }
            }
        });
        // Registered last, after the table and its model exist, since propertyChange writes into
        // the model.
        manager.addPropertyChangeListener(this);
        // Replaces the size chosen by pack with a fixed 650 by 250 pixels.
        setSize(650, 250);
    }

    public void actionPerformed(final ActionEvent event) {
        String command = event.getActionCommand();
        if (ADD.equals(command)) {
            // The null second argument gives the dialog no user name to start from.
            // createPortfolio adds no row here; the row appears when the manager fires its
            // NEWPORTFOLIO event.
            UserDialog dialog = new UserDialog("Enter the account's user name and password", null);
            dialog.show();
            if (dialog.isComplete()) {
                manager.createPortfolio(dialog.getUsername(), dialog.getPassword());
            }
        } else if (REMOVE.equals(command)) {
            // Remove is enabled only while a row is selected, so from the toolbar the count in the
            // question is at least one; deleted portfolios leave the table only through
            // propertyChange.
            Portfolio[] selected = getSelected();
            int answer = JOptionPane.showConfirmDialog(this, "Remove " + selected.length + " account(s)?",
                    "Remove accounts", JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                for (int i = 0; i < selected.length; i++) {
                    manager.deletePortfolio(selected[i]);
                }
            }
        } else if (PASSWORD.equals(command)) {
            // Each selected live portfolio gets its own dialog in turn, prefilled with its user
            // name; a cancelled dialog skips only that portfolio.
            Portfolio[] selected = getSelected();
            for (int i = 0; i < selected.length; i++) {
                // A local copy has no password to change.
                if (selected[i].isLive()) {
                    UserDialog dialog = new UserDialog("Enter the new password", selected[i].getUserName());
                    dialog.show();
                    if (dialog.isComplete()) {
                        selected[i].setUsername(dialog.getUsername(), dialog.getPassword());
                    }
                }
            }
        } else if (OPEN.equals(command)) {
            openSelected();
        } else {
            logger.warn("Unknown action " + command);
        }
    }

    /** @return the portfolios of the selected rows. */
    private Portfolio[] getSelected() {
        // The selected view rows are used directly as model indices, which holds because
        // SortedTableModel orders its own list and the table sets no separate row sorter.
        int[] rows = table.getSelectedRows();
        Portfolio[] selected = new Portfolio[rows.length];
        for (int i = 0; i < rows.length; i++) {
            selected[i] = (Portfolio) accounts.getRow(rows[i]);
        }
        return selected;
    }

    private void openSelected() {
        Portfolio[] selected = getSelected();
        for (int i = 0; i < selected.length; i++) {
            // A new PortfolioWindow is built on every call, so opening the same row twice shows
            // two windows.
            JFrame window = new PortfolioWindow(selected[i]);
            window.show();
        }
    }

    /** The manager's portfolios come and go as rows. */
    public void propertyChange(final PropertyChangeEvent event) {
        // Both events are read through getNewValue; property names other than these two are
        // ignored.
        if (CelebrityManager.NEWPORTFOLIO.equals(event.getPropertyName())) {
            accounts.addObject((Portfolio) event.getNewValue());
        } else if (CelebrityManager.OLDPORTFOLIO.equals(event.getPropertyName())) {
            accounts.removeObject((Portfolio) event.getNewValue());
        }
    }

    private void rowSelection(final boolean isSelected) {
        // Add and the launcher's actions are not touched here.
        remove.setEnabled(isSelected);
        password.setEnabled(isSelected);
        open.setEnabled(isSelected);
    }
}
