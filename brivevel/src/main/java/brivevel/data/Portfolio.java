/*
 * Holds one account's share blocks and cash, and keeps derived totals up to date: total worth,
 * profit, predicted dividend, predicted value and predicted worth. Share blocks report their own
 * changes through propertyChange, which routes each property name to one calculate method; those
 * methods chain, with total worth feeding profit and predicted dividend or value feeding predicted
 * worth. Each calculate method fires an event only when its value is first set or actually
 * changes. Trades and refreshes go to a command executor: a RemoteExecutor for instances made by
 * the package constructor, a LocalExecutor for copies made by createLocal. After construction,
 * init must run to attach this object to every block and queue the first refresh.
 */
package brivevel.data;

import brivevel.CelebDataSource;
import brivevel.CelebDataSourceFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class Portfolio implements ShareOwner, PropertyChangeListener, Monitorable, Serializable {
    /**
     * The string constants below are the property names passed as event names, so a listener can
     * subscribe to just one of them through addPropertyChangeListener(String, listener).
     */
    public static final String CASH = "Cash";

    public static final String CHARTPOSITION = "Chart";

    public static final String GAIN = "Gain";

    private static Logger logger = Logger.getLogger(Portfolio.class);

    public static final String MILLIONS = "Millions";

    public static final boolean MULTIPLESHARE_MODE = false;

    public static final String NEWSHARE = "NewShares";

    public static final String PREDICTDIV = "PortfolioDiv";

    public static final String PREDICTVALUE = "Predicted Value";

    public static final String PREDICTWORTH = "PortfolioWorth";

    public static final String PROFIT = "Profit";

    public static final String REMOVESHARE = "OldShares";

    private static final long serialVersionUID = 3251445226708641439L;

    public static final String TOTALWORTH = "TotalWorth";

    public static final String UPDATED = "Updated";

    /**
     * Finds any matching shares from the specified collection that match the specified template shares
     * 
     * @param source
     *            the collection of shares to compare against
     * @param template
     *            the template shares to match
     * @return match found or null
     */
    private static PurchasedShares findMatchingShares(Collection source, PurchasedShares template) {
        PurchasedShares result = null;

        Iterator iter = source.iterator();
        // The loop stops at the first block whose celebrity equals the template's, so if two
        // blocks hold the same celebrity, only the earlier one is ever returned.
        while (iter.hasNext() && result == null) {
            PurchasedShares share = (PurchasedShares) iter.next();
            boolean matchFound = share.getCelebrity().equals(template.getCelebrity());
            if (matchFound) {
                result = share;
            }
        }
        return result;
    }

    /**
     * Null until setCashAvailable first runs; every calculation that adds cash treats null as
     * zero.
     */
    private ChangableValue cashAvailable;

    private int chartPosition;

    private PortfolioCommandExecutor executor;

    /** Date of last update to the portfolio */
    private Date lastUpdate;

    /**
     * Transient, so it is null after deserialization and after release; events fired while it is
     * null are dropped, and adding a listener recreates it.
     */
    private transient PropertyEventManager listeners = null;

    private CelebrityManager manager;

    private Integer millions;

    private String password;

    private ChangableValue predictedDividend;

    private ChangableValue predictedValue;

    private ChangableValue predictedWorth;

    private ChangableValue profit;

    private List shares;

    private ChangableValue totalWorth;

    private String userId;

    private String username;

    private int userNumber;

    private ChangableValue weeklyGain;

    /**
     * Only the account and password are stored here; cash and all derived values stay null until
     * they are set or calculated.
     */
    Portfolio(CelebrityManager owner, String account, String pass) {
        userId = account;
        password = pass;
        manager = owner;

        userNumber = 0;
        shares = new ArrayList();

        executor = new RemoteExecutor(this);

        millions = new Integer(0);
    }

    private Portfolio(Portfolio source) {
        manager = source.getManager();
        // The copy trades through a local executor, so its trades and refreshes run against this
        // copy rather than the live account.
        executor = new LocalExecutor(this);

        cashAvailable = new ChangableValue(source.getCashAvailable().getValue());
        lastUpdate = new Date();
        username = source.getUserAlias();
        userId = source.getUserName();
        userNumber = source.getUserId();
        millions = new Integer(source.getMillions().intValue());

        shares = new ArrayList();
        Iterator iter = source.getShares().iterator();
        while (iter.hasNext()) {
            PurchasedShares element = (PurchasedShares) iter.next();
            // Each block is copied, but the PurchasedShares copy constructor keeps the source
            // portfolio as the block's owner; this copy only becomes its listener in init.
            shares.add(new PurchasedShares(element));
        }

        // The password is never copied, so init skips the factory branch and a null factory is not
        // used.
        init(null);

        // Listeners are still null here, so this fills the derived values without firing any
        // event.
        recalculateValues();
    }

    /**
     * Adds a listener that wants to be notified of any changes to properties of this portfolio
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        // Created lazily because the field is transient and is cleared by release.
        if (listeners == null) {
            listeners = new PropertyEventManager(this);
        }
        listeners.addPropertyChangeListener(listener);
    }

    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listeners == null) {
            listeners = new PropertyEventManager(this);
        }
        listeners.addPropertyChangeListener(propertyName, listener);

    }

    void addShares(PurchasedShares block) {
        logger.debug("New share block for " + toString() + " " + block);
        shares.add(block);
        // The block is initialised before this portfolio listens to it, so changes made during
        // init do not trigger recalculation here; setShares calls recalculateValues afterwards.
        block.init();

        block.addPropertyChangeListener(this);
        firePropertyChange(NEWSHARE, null, block);
    }

    /**
     * Passes the request to buy the specified number of shares of the given celebrity to the command executor
     */
    public String buyShares(Celebrity celebrity, int number, OrderNotifier notify) {
        // With a null notifier, the executor blocks until the queued order runs and returns its
        // error message, where null means success; with a notifier it returns null at once.
        return executor.buyShares(celebrity, number, notify);
    }

    private void calculatePredictedDividend() {
        // Sums each block's predicted dividend and skips nulls; for example, blocks with 1.5 and
        // null give 1.5.
        float totalDiv = visitShares(new ShareVisitor() {
            public Float getValue(PurchasedShares target) {
                return target.getPredictedDividend();
            }
        });

        // Compares floats exactly, so any tiny difference counts as a change and fires the event
        // plus a predicted-worth recalculation.
        if (predictedDividend == null || predictedDividend.getValue() != totalDiv) {
            if (predictedDividend == null) {
                predictedDividend = new ChangableValue(totalDiv);
            } else {
                predictedDividend.setValue(totalDiv);
            }

            firePropertyChange(PREDICTDIV, predictedDividend);
            calculatePredictedWorth();
        }
    }

    private void calculatePredictedValue() {
        float preValue = 0.0f;
        if (cashAvailable != null) {
            preValue += cashAvailable.getValue();
        }
        // Adds each block's predicted value to the cash; for example, cash 100 plus blocks of 20
        // and 30 gives 150.
        preValue += visitShares(new ShareVisitor() {
            public Float getValue(PurchasedShares target) {
                return target.getPredictedValue();
            }
        });

        if (predictedValue == null || predictedValue.getValue() != preValue) {
            if (predictedValue == null) {
                predictedValue = new ChangableValue(preValue);
            } else {
                predictedValue.setValue(preValue);
            }

            firePropertyChange(PREDICTVALUE, predictedValue);

            calculatePredictedWorth();
        }
    }

    private void calculatePredictedWorth() {
        // Predicted dividend plus predicted value, each counting as zero while null; for example,
        // 1.5 + 150 = 151.5.
        float preWorth = 0.0f;
        if (predictedDividend != null) {
            preWorth = predictedDividend.getValue();
        }

        if (predictedValue != null) {
            preWorth += predictedValue.getValue();
        }

        if (predictedWorth == null || predictedWorth.getValue() != preWorth) {
            if (predictedWorth == null) {
                predictedWorth = new ChangableValue(preWorth);
            } else {
                predictedWorth.setValue(preWorth);
            }

            firePropertyChange(PREDICTWORTH, predictedWorth);
        }

    }

    private void calculateProfit() {
        // Blocks with a null cost add nothing to the total cost.
        float total = visitShares(new ShareVisitor() {
            public Float getValue(PurchasedShares target) {
                return target.getCost();
            }
        });

        // Assumes totalWorth has already been calculated; for example, worth 250 minus costs of
        // 200 gives a profit of 50.
        float newProfit = totalWorth.getValue() - total;

        if (profit == null || profit.getValue() != newProfit) {

            if (profit == null) {
                profit = new ChangableValue(newProfit);
            } else {
                profit.setValue(newProfit);
            }

            firePropertyChange(PROFIT, profit);
        }
    }

    private void calculateTotalWorth() {
        // A block's worth is null when its celebrity has no share price, and such a block adds
        // nothing; worths of 120 and 30 plus cash 100 give 250.
        float total = visitShares(new ShareVisitor() {
            public Float getValue(PurchasedShares target) {
                return target.getWorth();
            }
        });

        if (cashAvailable != null) {
            total += cashAvailable.getValue();
        }
        if (totalWorth == null || totalWorth.getValue() != total) {
            if (totalWorth == null) {
                totalWorth = new ChangableValue(total);
            } else {
                totalWorth.setValue(total);
            }

            firePropertyChange(TOTALWORTH, totalWorth);

            // Profit depends on total worth, so it is recalculated only when the worth changes
            // here.
            calculateProfit();
        }
    }

    public Portfolio createLocal() {
        logger.info("Create a local version " + userId);
        return new Portfolio(this);
    }

    /**
     * Helper method for firing a property change with a changable value property
     */
    private void firePropertyChange(String propName, ChangableValue value) {
        // Wraps the old and new float values in Float objects so that they fit the generic event.
        firePropertyChange(propName, new Float(value.getOldValue()), new Float(value.getValue()));
    }

    private void firePropertyChange(String prop, Object oldValue, Object newValue) {
        if (listeners != null) {
            listeners.firePropertyChange(prop, oldValue, newValue);
        }
    }

    public ChangableValue getCashAvailable() {
        return cashAvailable;
    }

    /**
     * A convenience method to extract a complete set of celebrities for which the portfolio owns some shares
     * 
     * @return a set of celebrities for which shares are owned by this portfolio
     */
    public Collection getCelebrities() {
        // A TreeSet orders entries by the celebrities' natural ordering, so Celebrity must be
        // Comparable, and several blocks of one celebrity yield one entry.
        Set celebs = new TreeSet();

        Iterator iter = shares.iterator();
        while (iter.hasNext()) {
            PurchasedShares element = (PurchasedShares) iter.next();
            celebs.add(element.getCelebrity());
        }

        return celebs;
    }

    public int getChartPosition() {
        return chartPosition;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public CelebrityManager getManager() {
        return manager;
    }

    public Integer getMillions() {
        return millions;
    }

    public String getName() {
        // For example, an account "abc" with a local executor gives "abc - Local".
        return userId + " - " + (isLive() ? "Live" : "Local");
    }

    public ChangableValue getPredictedDividend() {
        return predictedDividend;
    }

    public ChangableValue getPredictedValue() {
        return predictedValue;
    }

    public ChangableValue getPredictedWorth() {
        return predictedWorth;
    }

    public ChangableValue getProfit() {
        return profit;
    }

    public Collection getShares() {
        // A read-only view backed by the live list, so later additions and removals show through
        // it.
        return Collections.unmodifiableCollection(shares);
    }

    public ChangableValue getTotalWorth() {
        return totalWorth;
    }

    public String getUserName() {
        return userId;
    }

    public int getUserId() {
        return userNumber;
    }

    public String getUserAlias() {
        return username;
    }

    public ChangableValue getWeeklyGain() {
        return weeklyGain;
    }

    CelebDataSource init(CelebDataSourceFactory factory) {
        CelebDataSource dataSource = null;
        // The factory is used only when a password is set; the returned source is null otherwise.
        if (password != null) {
            dataSource = factory.createSource(userId, password);

            logger.debug("Initialise " + toString() + ", source = " + dataSource);
            if (executor.isLive()) {
                ((RemoteExecutor) executor).setDataSource(dataSource);
            }
        }
        Iterator iter = shares.iterator();
        while (iter.hasNext()) {
            PurchasedShares element = (PurchasedShares) iter.next();
            element.init();
            element.addPropertyChangeListener(this);
        }

        if (executor.isLive()) {
            // A live portfolio queues a forced refresh, which the executor runs with events
            // suspended; a local one queues a normal, unforced refresh.
            manager.queueCommand(executor, Boolean.TRUE, 0);
        } else {
            executor.refresh();
        }
        return dataSource;
    }

    public boolean isLive() {
        return executor.isLive();
    }

    public boolean isReadOnly() {
        return executor.isReadOnly();
    }

    public void propertyChange(PropertyChangeEvent event) {
        // Only the four property names below are handled; any other block event, including
        // PurchasedShares.PROFIT, is ignored because the portfolio computes its own profit.
        String propName = event.getPropertyName();

        // if a value changed on one of the shares, recalculate the matching portfolio values
        if (propName.equals(PurchasedShares.PREDICTEDDIV)) {
            calculatePredictedDividend();
        } else if (propName.equals(PurchasedShares.PREDICTEDVALUE)) {
            calculatePredictedValue();
        } else if (propName.equals(PurchasedShares.COST)) {
            calculateProfit();
        } else if (propName.equals(PurchasedShares.WORTH)) {
            calculateTotalWorth();
        }
    }

    void recalculateValues() {
        // Dividend and value each chain into predicted worth, then total worth chains into profit,
        // so one call refreshes every derived value.
        calculatePredictedDividend();
        calculatePredictedValue();
        calculateTotalWorth();
    }

    public void refresh() {
        executor.refresh();
    }

    void release() {
        Iterator iter = shares.iterator();
        while (iter.hasNext()) {
            PurchasedShares element = (PurchasedShares) iter.next();
            element.release();
            element.removePropertyChangeListener(this);
        }

        // Later events are dropped until a listener is added again.
        listeners = null;
    }

    /**
     * Removes the given listener from this object's list of listeners
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listeners != null) {
            listeners.removePropertyChangeListener(listener);
        }
    }

    public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (listeners != null) {
            listeners.removePropertyChangeListener(propertyName, listener);
        }
    }

    boolean removeShares(PurchasedShares element) {
        // Detaches and releases the block only if it was in the list, so removing an unknown block
        // returns false without firing an event.
        boolean result = shares.remove(element);
        if (result) {
            element.removePropertyChangeListener(this);
            element.release();

            logger.debug("Old share block for " + toString() + " " + element);

            firePropertyChange(REMOVESHARE, null, element);
        }
        return result;
    }

    /**
     * Passes the request to sell the specified number of shares of the given celebrity to the command executor
     */
    public String sellShares(Celebrity celebrity, int number, OrderNotifier notify) {
        return executor.sellShares(celebrity, number, notify);
    }

    public void setCashAvailable(float cash) {
        boolean fire = false;
        if (cashAvailable == null) {
            cashAvailable = new ChangableValue(cash);
            fire = true;
        } else {
            // Fires only when setValue reports a change; the first call always fires.
            fire = cashAvailable.setValue(cash);
        }

        if (fire) {
            firePropertyChange(CASH, cashAvailable);
            // Cash is part of both predicted value and total worth, so both are recalculated.
            calculatePredictedValue();
            calculateTotalWorth();
        }
    }

    public void setChartPosition(int position) {
        chartPosition = position;
    }

    public void setMillions(int mils) {
        // Compares the primitive values, so setting the same number twice fires once at most.
        if (millions.intValue() != mils) {
            Integer oldValue = millions;
            millions = new Integer(mils);
            firePropertyChange(MILLIONS, oldValue, millions);
        }
    }

    public void setShares(Collection newShares) {
        Iterator iter = newShares.iterator();
        while (iter.hasNext()) {
            PurchasedShares element = (PurchasedShares) iter.next();

            // find a matching instance in the old collection
            PurchasedShares found = findMatchingShares(shares, element);
            // A celebrity that is not held yet gets the incoming block itself; a celebrity already
            // held keeps its existing block.
            if (found == null) {
                addShares(element);
            } else {
                // Updating in place keeps the old block, its purchase date and its listener; the
                // COST and WORTH events it fires reach this portfolio.
                found.setNumberOfShares(element.getNumberOfShares(), element.getCost());
            }
        }

        // find any shares instances that no longer exist in the new collection
        Collection old = new ArrayList();
        // Checked after the additions: for old {A, B} and new {A, C}, C is added first, making 3
        // against 2, so the pass finds B missing and removes it.
        if (shares.size() != newShares.size()) {
            iter = shares.iterator();
            while (iter.hasNext()) {
                PurchasedShares element = (PurchasedShares) iter.next();
                if (findMatchingShares(newShares, element) == null) {
                    old.add(element);
                }
            }
        }

        // Blocks are removed from a separate list because removing them while iterating over
        // shares would break that iterator.
        iter = old.iterator();
        while (iter.hasNext()) {
            PurchasedShares element = (PurchasedShares) iter.next();
            removeShares(element);
        }

        // Recalculates everything once the merge is done, since blocks added by addShares did not
        // trigger recalculation.
        recalculateValues();
    }

    void setSuspendEvent(boolean suspendEvents) {
        if (listeners != null) {
            // The executor suspends events around each command, so changes reach listeners as one
            // merged batch.
            listeners.setSuspended(suspendEvents);
        }
    }

    public void setUpdated() {
        Date oldDate = lastUpdate;
        lastUpdate = new Date();
        // The first call reports a null old date.
        firePropertyChange(UPDATED, oldDate, lastUpdate);
    }

    public void setUserDetails(String newUser, int id) {
        // Changes only the alias and number; no event is fired.
        username = newUser;
        userNumber = id;
    }

    public void setUsername(String username, String password) {
        this.userId = username;
        this.password = password;

        // if it's a live portfolio then alter the data source details appropriately
        if (executor.isLive()) {
            ((RemoteExecutor) executor).getDataSource().setUserPassword(userId, password);
            // A live portfolio gets new data-source credentials and a queued refresh; in every
            // case the manager's default user is updated afterwards.
            executor.refresh();
        }

        // update the default username and password
        manager.setDefaultUser(userId, password);
    }

    public void setWeeklyGain(float newGain) {
        boolean fire = false;

        if (weeklyGain == null) {
            weeklyGain = new ChangableValue(newGain);
            fire = true;
        } else {
            fire = weeklyGain.setValue(newGain);
        }

        if (fire) {
            // Unlike cash, the weekly gain feeds no other total, so nothing is recalculated.
            firePropertyChange(GAIN, weeklyGain);
        }
    }

    public String toString() {
        return "< Portfolio " + userId + ">";
    }

    private float visitShares(ShareVisitor visitor) {
        // An empty list gives 0, and null values from the visitor are skipped.
        float total = 0;

        Iterator iter = shares.iterator();
        while (iter.hasNext()) {
            PurchasedShares element = (PurchasedShares) iter.next();
            Float value = visitor.getValue(element);
            if (value != null) {
                total += value.floatValue();
            }
        }
        return total;
    }

    /**
     * Picks one Float from each block for visitShares to add up; returning null means the block
     * adds nothing.
     */
    interface ShareVisitor {
        Float getValue(PurchasedShares target);
    }
}
