/*
 * Shows one portfolio's money and forecast figures as labels and its share blocks as a sortable
 * table, and turns toolbar commands into trades and edits on that portfolio. The window listens to
 * the portfolio: every change event rewrites the labels, and events for added or removed shares
 * also bring the table's rows in line with the portfolio's current shares. Buy and sell orders
 * pass this window as their OrderNotifier, so a failed order comes back through buyComplete or
 * sellComplete and is shown on the event thread. A right-click popup lists the plugin actions for
 * the portfolio, and closing the window stops listening and drops the rows.
 */
package brivevel.ui;

import brivevel.data.Celebrity;
import brivevel.data.OrderNotifier;
import brivevel.data.Portfolio;
import brivevel.data.PurchasedShares;
import brivevel.plugin.PluginManager;
import brivevel.ui.util.DateRenderer;
import brivevel.ui.util.DateTimeDialog;
import brivevel.ui.util.SortedTable;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

/**
 * Window showing a portfolio's values and holdings, with the commands to trade
 * on it. A right click offers the robot traders.
 */
public class PortfolioWindow extends JFrame implements ActionListener, PropertyChangeListener, OrderNotifier {
    /**
     * Action command strings for the toolbar; PURCHASED differs from its button label, so only
     * this constant links that button to its branch in actionPerformed.
     */
    private static final String REFRESH = "Refresh";
    private static final String BUY = "Buy";
    private static final String SELL = "Sell";
    private static final String DETAILS = "Details";
    private static final String LOCAL = "Local";
    private static final String PURCHASED = "PurchaseDate";

    private static Logger logger = Logger.getLogger(PortfolioWindow.class);

    /** The columns of the holdings table, following the share block property names. */
    private static MonitorableTableModel.ColumnSpec[] columns = {
        new MonitorableTableModel.ColumnSpec("Celebrity", String.class, "Celebrity name", PurchasedShares.CELEBRITY),
        new MonitorableTableModel.ColumnSpec("Number", Integer.class, "Number of shares", PurchasedShares.NUMBEROFSHARES),
        new MonitorableTableModel.ColumnSpec("Purchased", Date.class, "Date of purchase", PurchasedShares.PURCHASED),
        new MonitorableTableModel.ColumnSpec("Cost", Float.class, "Cost of the shares", PurchasedShares.COST),
        new MonitorableTableModel.ColumnSpec("Worth", Float.class, "Worth at the current price", PurchasedShares.WORTH),
        new MonitorableTableModel.ColumnSpec("Profit", Float.class, "Worth less cost", PurchasedShares.PROFIT),
        new MonitorableTableModel.ColumnSpec("Dividend", Float.class, "Predicted dividend", PurchasedShares.PREDICTEDDIV),
        new MonitorableTableModel.ColumnSpec("Forecast", Float.class, "Predicted value", PurchasedShares.PREDICTEDVALUE)
    };

    /**
     * Set once in the constructor; a local copy is shown in a separate window with its own
     * portfolio.
     */
    private Portfolio portfolio;
    private MonitorableTableModel holdings;
    private SortedTable table;

    /**
     * Value labels created by UIHelper.addGridLabel in the two panels and rewritten together by
     * updateValues.
     */
    private JLabel cash;
    private JLabel worth;
    private JLabel profit;
    private JLabel gain;
    private JLabel predictedDividend;
    private JLabel predictedValue;
    private JLabel predictedWorth;
    private JLabel millions;
    private JLabel chart;
    private JLabel updated;

    /**
     * Row commands switched by rowSelection; Refresh, Buy and Local copy need no selection and are
     * not kept as fields.
     */
    CelebAction sell;
    CelebAction details;
    CelebAction purchased;

    public PortfolioWindow(final Portfolio target) {
        portfolio = target;
        setTitle("Portfolio - " + portfolio.getName());
        setIconImage(Launcher.getMainImage());

        // The case numbers follow the columns array; the share count is boxed as an Integer to
        // match its Integer column, and an index with no case yields null.
        holdings = new MonitorableTableModel(columns) {
            protected Object getCellValue(Object row, int column) {
                PurchasedShares item = (PurchasedShares) row;
                Object value = null;
                switch (column) {
                    case 0:
                        value = item.getCelebrity().getName();
                        break;
                    case 1:
                        value = new Integer(item.getNumberOfShares());
                        break;
                    case 2:
                        value = item.getPurchased();
                        break;
                    case 3:
                        value = item.getCost();
                        break;
                    case 4:
                        value = item.getWorth();
                        break;
                    case 5:
                        value = item.getProfit();
                        break;
                    case 6:
                        value = item.getPredictedDividend();
                        break;
                    case 7:
                        value = item.getPredictedValue();
                        break;
                    default:
                        break;
                }
                return value;
            }
        };

        JPanel panel = new JPanel(new BorderLayout());
        JToolBar toolbar = new JToolBar();
        toolbar.add(new CelebAction("Refresh", "Refresh the portfolio", REFRESH, this));
        CelebAction buy = new CelebAction("Buy", "Buy shares", BUY, this);
        toolbar.add(buy);
        sell = new CelebAction("Sell", "Sell the selected shares", SELL, this);
        toolbar.add(sell);
        details = new CelebAction("Details", "Show the selected celebrity's details", DETAILS, this);
        toolbar.add(details);
        toolbar.add(new CelebAction("Local copy", "Try trades on a local copy of this portfolio", LOCAL, this));
        purchased = new CelebAction("Purchase date", "Correct the purchase date of the selected shares",
                PURCHASED, this);
        toolbar.add(purchased);
        // No row is selected yet, so the row commands start disabled.
        rowSelection(false);
        // A read-only portfolio can not trade.
        buy.setEnabled(!portfolio.isReadOnly());
        panel.add(toolbar, BorderLayout.NORTH);

        // One etched border serves as the inner line of both titled borders.
        Border inner = BorderFactory.createEtchedBorder();
        JPanel valuesPanel = new JPanel(new GridLayout(1, 2));
        JPanel money = new JPanel(new GridBagLayout());
        money.setBorder(BorderFactory.createTitledBorder(inner, "Worth"));
        cash = UIHelper.addGridLabel(money, "Cash:");
        worth = UIHelper.addGridLabel(money, "Total Worth:");
        profit = UIHelper.addGridLabel(money, "Profit:");
        gain = UIHelper.addGridLabel(money, "Weekly Gain:");
        millions = UIHelper.addGridLabel(money, "Millions:");
        valuesPanel.add(money);
        JPanel forecast = new JPanel(new GridBagLayout());
        forecast.setBorder(BorderFactory.createTitledBorder(inner, "Forecast"));
        predictedDividend = UIHelper.addGridLabel(forecast, "Dividend:");
        predictedValue = UIHelper.addGridLabel(forecast, "Value:");
        predictedWorth = UIHelper.addGridLabel(forecast, "Worth:");
        chart = UIHelper.addGridLabel(forecast, "Chart Position:");
        updated = UIHelper.addGridLabel(forecast, "Updated:");
        valuesPanel.add(forecast);
        // Listen before reading the shares, so that none added by a refresh running now is missed.
        portfolio.addPropertyChangeListener(this);
        // Both run before the table exists; they touch only the model and the labels, which are
        // already built.
        showShares();
        updateValues();

        // The overriding rowSelection forwards the table's selection changes to this window's
        // private rowSelection.
        table = new SortedTable("Holdings", holdings) {
            public void rowSelection(final boolean isSelected) {
                PortfolioWindow.this.rowSelection(isSelected);
            }
        };
        table.setColumnPreferredWidth(0, 120);
        // Only dates get a custom renderer; the Integer and Float cells use the table's default
        // number renderers.
        table.setDefaultRenderer(Date.class, new DateRenderer());
        // The table fills its view, so a right click below the rows still reaches it.
        table.setFillsViewportHeight(true);

        JPanel centre = new JPanel(new BorderLayout());
        centre.add(valuesPanel, BorderLayout.NORTH);
        centre.add(new JScrollPane(table), BorderLayout.CENTER);
        panel.add(centre, BorderLayout.CENTER);
        getContentPane().add(panel);

        // The robot traders for this portfolio.
        final JPopupMenu robots = new JPopupMenu("Robots");
        // The menu is filled once from the plugin manager's list at construction and is not
        // rebuilt afterwards.
        Iterator iter = PluginManager.getInstance().getActions(portfolio).iterator();
        while (iter.hasNext()) {
            robots.add((Action) iter.next());
        }
        MouseAdapter popup = new MouseAdapter() {
            // Both press and release are checked because platforms differ on which of them is the
            // popup trigger.
            public void mousePressed(final MouseEvent e) {
                showPopup(e);
            }

            public void mouseReleased(final MouseEvent e) {
                showPopup(e);
            }

            private void showPopup(final MouseEvent e) {
                if (e.isPopupTrigger()) {
                    robots.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        };
        // The same listener is attached to the centre panel and to the table, so both open the
        // same robot menu.
        centre.addMouseListener(popup);
        table.addMouseListener(popup);

        pack();
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The listener is removed first, so no later portfolio event rebuilds rows that release
        // has just dropped.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(final WindowEvent e) {
                portfolio.removePropertyChangeListener(PortfolioWindow.this);
                holdings.release();
            }
        });
        // Replaces the size chosen by pack with a fixed 650 by 400 pixels.
        setSize(650, 400);
    }

    public void actionPerformed(final ActionEvent event) {
        String command = event.getActionCommand();
        // The first selected holding is read before dispatch; a command that needs one and finds
        // none falls through to the unknown-action warning.
        PurchasedShares selected = getSelected();
        if (REFRESH.equals(command)) {
            // Changes the refresh causes reach this window only through propertyChange.
            portfolio.refresh();
        } else if (BUY.equals(command)) {
            // The dialog gets the manager and the cash available at this moment, read as a number
            // through getValue.
            TradeDialog dialog = new TradeDialog(portfolio.getManager(), portfolio.getCashAvailable().getValue());
            dialog.show();
            if (dialog.isComplete()) {
                // Passing this window as the notifier sends the order's result to buyComplete; an
                // order without an error shows nothing.
                portfolio.buyShares(dialog.getCelebrity(), dialog.getNumberOfShares(), this);
            }
        } else if (SELL.equals(command) && selected != null) {
            // The dialog starts from the selected block's celebrity and share count, but the sale
            // uses whatever celebrity and count the dialog returns.
            TradeDialog dialog = new TradeDialog(portfolio.getManager(), selected.getCelebrity(),
                    selected.getNumberOfShares());
            dialog.show();
            if (dialog.isComplete()) {
                portfolio.sellShares(dialog.getCelebrity(), dialog.getNumberOfShares(), this);
            }
        } else if (DETAILS.equals(command) && selected != null) {
            CelebWindow.showCelebrity(selected.getCelebrity());
        } else if (LOCAL.equals(command)) {
            // The copy opens in a new window while this one keeps showing the original portfolio;
            // Buy there is enabled according to the copy's own read-only state.
            JFrame window = new PortfolioWindow(portfolio.createLocal());
            window.show();
        } else if (PURCHASED.equals(command) && selected != null) {
            DateTimeDialog dialog = new DateTimeDialog(selected.getPurchased());
            dialog.show();
            // A null date from the dialog leaves the purchase date as it was.
            Date date = dialog.getDate();
            if (date != null) {
                try {
                    selected.setPurchased(date);
                } catch (IllegalArgumentException e) {
                    // A date rejected by setPurchased is reported with the exception's own
                    // message.
                    JOptionPane.showMessageDialog(this, e.getMessage(), "Purchase date", JOptionPane.ERROR_MESSAGE);
                }
            }
        } else {
            logger.warn("Unknown action " + command);
        }
    }

    public void buyComplete(final Celebrity celebrity, final int volume, final String errorMessage) {
        // For a volume of 10 the message title reads "Buy 10 of " followed by the celebrity's
        // string form.
        orderComplete("Buy " + volume + " of " + celebrity, errorMessage);
    }

    public void sellComplete(final Celebrity celebrity, final int volume, final String errorMessage) {
        orderComplete("Sell " + volume + " of " + celebrity, errorMessage);
    }

    /** Show an order's error, from the engine's thread on the event thread. */
    private void orderComplete(final String order, final String errorMessage) {
        // A null message means the order succeeded, and nothing is shown.
        if (errorMessage != null) {
            // The parameters are final so the Runnable can still read them when it runs, after
            // this method has returned.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(PortfolioWindow.this, errorMessage, order,
                            JOptionPane.ERROR_MESSAGE);
                }
            });
        }
    }

    /** @return the holding of the first selected row, or null. */
    private PurchasedShares getSelected() {
        PurchasedShares selected = null;
        // getSelectedRow gives the lowest selected index or -1; the index is used on the model
        // directly because the model keeps its own order and the table sets no row sorter.
        int row = table.getSelectedRow();
        if (row >= 0) {
            selected = (PurchasedShares) holdings.getRow(row);
        }
        return selected;
    }

    public void propertyChange(final PropertyChangeEvent event) {
        String propName = event.getPropertyName();
        // Only share additions and removals rebuild the rows; every event, these included,
        // rewrites the labels.
        if (Portfolio.NEWSHARE.equals(propName) || Portfolio.REMOVESHARE.equals(propName)) {
            showShares();
        }
        updateValues();
    }

    /**
     * Make the table hold the portfolio's shares, each once. Events of a suspended portfolio are
     * merged by name, so one NewShares or OldShares event may stand for several blocks.
     */
    private void showShares() {
        // The shares are first copied to an array, so both passes below work on a snapshot, not on
        // the portfolio's live collection.
        List shares = Arrays.asList(portfolio.getShares().toArray());
        // Locking the model takes the same monitor as its synchronized methods, so no other
        // addObject or removeObject runs between the two passes.
        synchronized (holdings) {
            // Walks backwards so a removal does not shift the indices still to be visited; with
            // rows A, B, C and B gone, removing index 1 leaves index 0 as the next one checked.
            for (int i = holdings.getRowCount() - 1; i >= 0; i--) {
                if (!shares.contains(holdings.getRow(i))) {
                    holdings.removeObject((PurchasedShares) holdings.getRow(i));
                }
            }
            Iterator iter = shares.iterator();
            while (iter.hasNext()) {
                PurchasedShares element = (PurchasedShares) iter.next();
                // getRowId returns -1 for an object not held, so only blocks not yet shown are
                // added and none is listed twice.
                if (holdings.getRowId(element) < 0) {
                    holdings.addObject(element);
                }
            }
        }
    }

    private void rowSelection(final boolean isSelected) {
        // Sell also needs a portfolio that can trade, matching the read-only check on the Buy
        // button.
        sell.setEnabled(isSelected && !portfolio.isReadOnly());
        details.setEnabled(isSelected);
        purchased.setEnabled(isSelected);
    }

    private void updateValues() {
        UIHelper.setChangeLabel(cash, UIHelper.CURRENCY, portfolio.getCashAvailable());
        UIHelper.setChangeLabel(worth, UIHelper.CURRENCY, portfolio.getTotalWorth());
        UIHelper.setChangeLabel(profit, UIHelper.CURRENCY, portfolio.getProfit());
        UIHelper.setChangeLabel(gain, UIHelper.PERCENTAGE, portfolio.getWeeklyGain());
        UIHelper.setChangeLabel(predictedDividend, UIHelper.CURRENCY, portfolio.getPredictedDividend());
        UIHelper.setChangeLabel(predictedValue, UIHelper.CURRENCY, portfolio.getPredictedValue());
        UIHelper.setChangeLabel(predictedWorth, UIHelper.CURRENCY, portfolio.getPredictedWorth());
        // Millions and chart position are plain numbers rather than change values, so they are set
        // as text without setChangeLabel.
        millions.setText(String.valueOf(portfolio.getMillions()));
        chart.setText(Integer.toString(portfolio.getChartPosition()));
        UIHelper.setDateLabel(updated, portfolio.getLastUpdate());
    }
}
