package brivevel.data;

import brivevel.CelebDataSource;
import brivevel.CelebDataSourceFactory;
import brivevel.command.Command;
import brivevel.command.CommandEngine;
import brivevel.util.PropertyChangeMediator;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A manager to monitor multiple celebrities. Use the <code>createManager</code>
 * methods to create the manager.
 */
public final class CelebrityManager implements Serializable {
    public static final String CELEB_DELISTED = "DeListed"; //$NON-NLS-1$
    public static final String CELEB_LISTED = "Listed"; //$NON-NLS-1$

    /** The day dividends are paid. Sunday is day == 1 */
    private static final int DIVIDENDDAY = Calendar.FRIDAY;

    private static final int KNEECAPPINGDAY = Calendar.MONDAY;

    /**
     * How long a celebrity is kept in the newly listed and de-listed lists
     * (31 days in milliseconds).
     */
    private static final long LISTED_DURATION = 1000 * 60 * 60 * 24 * 31L;

    /** The loggine channel. */
    private static Logger logger = Logger.getLogger(CelebrityManager.class);
    public static final String NEWCELEB = "New"; //$NON-NLS-1$
    public static final String NEWLEAGUE = "LeagueAdded"; //$NON-NLS-1$
    public static final String NEWPORTFOLIO = "NewPortfolio"; //$NON-NLS-1$
    public static final String OLDLEAGUE = "LeagueRemoved"; //$NON-NLS-1$
    public static final String OLDPORTFOLIO = "OldPortfolio"; //$NON-NLS-1$
    private static final long SECONDS_DAY = 60 * 60 * 24;
    private static final long serialVersionUID = 372082995984446352L;
    private static final String SUFFIX = ".ser"; //$NON-NLS-1$
    private static String userDir = System.getProperty("user.home", ".") + //$NON-NLS-1$ //$NON-NLS-2$
        "/brivevel"; //$NON-NLS-1$

    /** How often news is checked agianst active celebrities in seconds. */
    private int activeCelebrityRefresh = 60;

    /** Mediates messages from the celebrities. */
    private transient PropertyChangeMediator celebMediator;

    /** The factory used to create connecitons to the data source. */
    private transient CelebDataSourceFactory connectionFactory;

    /** How often news is checked agianst celebrities in seconds. */
    private int defaultCelebrityRefresh = 60 * 2;

    /** How often the portfolio is checked in seconds. */
    private int defaultPortfolioRefresh = 60;

    /** The data source to use for updates. */
    private transient CelebDataSource defaultSource = null;

    /** The day dividends are paid. */
    private transient Date dividendDay;

    /** The next kneecapping day. */
    private transient Date kneecapDay;

    /** This is where all the celebrities in the tracked portfolios are stored. */
    private Map knownCelebs;

    /** The mini leagues this portfolio is part of. */
    private Collection leagues;

    /** Notify on different updates. */
    private transient PropertyChangeSupport listeners;

    /** The name of the manager, used to determin where the state is saved. */
    private String name;

    /** Recent listed celebrities. */
    private List newCelebrities;

    /** Recently de-listed celebrities. */
    private List oldCelebrities;

    /**
     * The actual Portfolios that are being modelled. Normally this would be one
     * but more are allowed.
     */
    private Collection portfolios;

    /** The celebrity update thread. */
    private transient CommandEngine updateThread = null;

    /**
     * Create a celeb-manager. If a manager state exists with the default name
     * this is loaded.
     *
     * @return a Celeb-manager
     */
    public static CelebrityManager createManager() {
        return createManager("default"); //$NON-NLS-1$
    }

    /**
     * Create a celeb-manager. If the manager exists with the name this is
     * loaded.
     *
     * @return a Celeb-manager
     */
    public static CelebrityManager createManager(String newName) {
        CelebrityManager manager = null;
        // The state file is looked up in the user's home directory first, then in the working
        // directory; with neither present a fresh manager is built.
        File stored = new File(userDir + "/" + newName + SUFFIX); //$NON-NLS-1$

        // Fall back to the installation directory
        if (!stored.exists()) {
            logger.info("Opening session data from installation directory");
            stored = new File("./" + newName + SUFFIX); //$NON-NLS-1$
        }

        if (stored.exists()) {
            logger.info("Loading manager from file " + stored); //$NON-NLS-1$

            // Any failure while reading, including a stream from an incompatible class layout, is
            // only logged and leaves manager null, so a new empty manager replaces the unreadable
            // state.
            try {
                FileInputStream file = new FileInputStream(stored);
                try {
                    manager = (CelebrityManager) new ObjectInputStream(file).readObject();
                } finally {
                    file.close();
                }
                // Transient fields are not restored by deserialisation, so the dates, listeners,
                // mediator and command engine must be rebuilt before the manager is used.
                manager.initTransients();
            } catch (Exception e) {
                logger.error("Problem loading ", e); //$NON-NLS-1$
            }
        }

        if (manager == null) {
            logger.info("Create new Celebrity manager");
            manager = new CelebrityManager(newName);
        }

        return manager;
    }

    /** Construct an empty Manager. */
    private CelebrityManager(String newName) {
        name = newName;
        portfolios = new ArrayList();
        knownCelebs = new HashMap();
        leagues = new ArrayList();
        initTransients();
    }

    /**
     * Initalise the manager once it has been loaded - reset transients and set
     * up the factories.
     *
     * @param newFactory
     *            the factory for creating data sources.
     */
    public void activate(CelebDataSourceFactory newFactory) {
        connectionFactory = newFactory;

        Iterator iter = portfolios.iterator();

        while (iter.hasNext()) {
            Portfolio element = (Portfolio) iter.next();
            // Only the first non-null source becomes the default; later portfolios leave it
            // unchanged, though each still gets its own league search.
            CelebDataSource source = element.init(newFactory);
            setDefaultDataSource(source);

            if (source != null) {
                queueCommand(new LeagueSearch(source), null, 1);
            }
        }

        iter = leagues.iterator();

        while (iter.hasNext()) {
            MiniLeague element = (MiniLeague) iter.next();
            // Leagues are refreshed with the default source the portfolio loop left; when no
            // portfolio produced a source there is none to refresh them from.
            if (defaultSource != null) {
                queueCommand(new LeagueUpdate(element, defaultSource), null, 1);
            }
        }
    }

    /**
     * Add a portfolio to the manager.
     *
     * @param newPort
     *            the new portfolio.
     */
    void addPortfolio(Portfolio newPort) {
        logger.info("Add new portfolio for " + newPort);
        portfolios.add(newPort);
        listeners.firePropertyChange(CelebrityManager.NEWPORTFOLIO, null, newPort);
    }

    /**
     * Add a property change listener. This triggers the following events:
     * <ul>
     * <li>{@link #NEWPORTFOLIO} / {@link #OLDPORTFOLIO} when a portfolio is
     * added or removed
     * <li>{@link #NEWCELEB} when a new celebrity is tracked
     * <li>{@link #CELEB_LISTED} / {@link #CELEB_DELISTED} when a celebrity is
     * newly listed or de-listed
     * <li>{@link #NEWLEAGUE} / {@link #OLDLEAGUE} when a mini league is added
     * or removed
     * </ul>
     *
     * @param listener
     *            a <code>PropertyChangeListener</code> to listen on the
     *            manager
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listeners == null) {
            listeners = new PropertyChangeSupport(this);
        }

        listeners.addPropertyChangeListener(listener);
    }

    /**
     * Find the next occurance of the selected day.
     *
     * @param nextday
     *            the day to move to.
     * @return the next day where that day is occuring.
     */
    private Date calculateNextDayInWeek(int nextday) {
        GregorianCalendar currentWeek = new GregorianCalendar();
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7. A difference of zero or less rolls
        // into next week, so asking for today's weekday gives the same day seven days on, never
        // today. Example: on a Friday (6) asking for Monday (2) gives -4, which becomes 3 days
        // ahead.
        int daysPassed = nextday - currentWeek.get(Calendar.DAY_OF_WEEK);

        if (daysPassed <= 0) {
            daysPassed = 7 + daysPassed;
        }

        if (daysPassed != 0) {
            currentWeek.add(GregorianCalendar.DAY_OF_MONTH, daysPassed);
        }

        // The result is pinned to two seconds past local midnight on the target day, dropping the
        // current time of day.
        GregorianCalendar day = new GregorianCalendar(currentWeek.get(Calendar.YEAR),
                currentWeek.get(Calendar.MONTH), currentWeek.get(Calendar.DAY_OF_MONTH), 0, 0, 2);

        return day.getTime();
    }

    private void createLeague(Integer issue) {
        logger.info("New mini-league " + issue);

        if (leagues == null) {
            leagues = new ArrayList();
        }

        // The new league is not added to the list here; LeagueUpdate adds it only once it is found
        // to contain one of the tracked portfolios.
        MiniLeague newLeague = new MiniLeague(issue);
        queueCommand(new LeagueUpdate(newLeague, defaultSource), null, 1);
    }

    /**
     * Create a new portfolio using the specified detials and load data for it
     * from the external data source.
     *
     * @param user
     *            the username for the portfolio.
     * @param pass
     *            the password for the portfolio.
     * @return the new portfolio.
     */
    public Portfolio createPortfolio(String user, String pass) {
        Portfolio newPort = new Portfolio(this, user, pass);
        CelebDataSource source = newPort.init(connectionFactory);
        setDefaultDataSource(source);
        addPortfolio(newPort);

        try {
            save();
        } catch (IOException e) {
            logger.error("Problem saving state", e); //$NON-NLS-1$
        }

        if (source != null) {
            queueCommand(new LeagueSearch(source), null, 1);
        }

        return newPort;
    }

    /**
     * Remove a porfolio from the tracked set.
     *
     * @param portfolio
     *            the portfolio being deleted.
     */
    public void deletePortfolio(Portfolio portfolio) {
        portfolio.release();
        portfolios.remove(portfolio);
        listeners.firePropertyChange(CelebrityManager.OLDPORTFOLIO, null, portfolio);
    }

    /** @return Returns the activeCelebrityRefresh. */
    public int getActiveCelebrityRefresh() {
        return activeCelebrityRefresh;
    }

    public PropertyChangeMediator getCelebMediator() {
        return celebMediator;
    }

    /**
     * Get a collection of all the tracked celebrities.
     *
     * @return a set of celebrities
     */
    public Collection getCelebrities() {
        return Collections.unmodifiableCollection(knownCelebs.values());
    }

    /**
     * Get the celebrity with a specified issue. If the celebrity is unknown it
     * is loaded from the data source.
     *
     * @param issue
     *            the id of the celebrity.
     * @return the celebirty.
     */
    public synchronized Celebrity getCelebrity(int issue) {
        // Celebrities are keyed by their issue number wrapped as an Integer.
        Celebrity celeb = (Celebrity) knownCelebs.get(new Integer(issue));

        if (celeb == null) {
            celeb = new Celebrity(this, issue);
            knownCelebs.put(new Integer(issue), celeb);
            joinMediator(celeb);
            // A first sighting queues an immediate repeating refresh and announces the celebrity
            // to listeners as NEWCELEB.
            queueCommand(new CelebrityRefreshCommand(celeb), Boolean.TRUE, 0);
            listeners.firePropertyChange(CelebrityManager.NEWCELEB, null, celeb);
        }

        return celeb;
    }

    /**
     * Get the length of the period between celebrity refreshes. This is the
     * default and is not the period between for active celebrities.
     *
     * @return the refresh time in seconds.
     */
    public int getCelebrityRefresh() {
        return defaultCelebrityRefresh;
    }

    /**
     * Getter for property defaultSource.
     *
     * @return the defaultSource used for updates.
     */
    public CelebDataSource getDefaultDataSource() {
        return defaultSource;
    }

    /**
     * Get the next dividend day. From this and the current date the dividend
     * period end date can be determined.
     *
     * @return the dividendDay when the dividend happens
     */
    public Date getDividendDay() {
        // A day that has passed moves on to the next one: the program runs for days.
        if (dividendDay.getTime() < System.currentTimeMillis()) {
            dividendDay = calculateNextDayInWeek(CelebrityManager.DIVIDENDDAY);
        }
        return dividendDay;
    }

    /** @return Returns the commandEngine. */
    public CommandEngine getEngine() {
        return updateThread;
    }

    /**
     * Getter for property kneecapDay.
     *
     * @return Value of property kneecapDay.
     */
    public Date getKneecappingDay() {
        if (kneecapDay.getTime() < System.currentTimeMillis()) {
            kneecapDay = calculateNextDayInWeek(CelebrityManager.KNEECAPPINGDAY);
        }
        return kneecapDay;
    }

    public Collection getLeagues() {
        return leagues;
    }

    /**
     * Getter for property newCelebrities.
     *
     * @return Value of property newCelebrities.
     */
    public List getNewCelebrities() {
        return newCelebrities;
    }

    /**
     * Getter for property oldCelebrities.
     *
     * @return Value of property oldCelebrities.
     */
    public List getOldCelebrities() {
        return oldCelebrities;
    }

    /**
     * Get the length of time between portfolio refreshes.
     *
     * @return the refresh time in seconds.
     */
    public int getPortfolioRefresh() {
        return defaultPortfolioRefresh;
    }

    /**
     * Get the portfolios this manager knows about.
     *
     * @return an unmodifyable collection of portfolios.
     */
    public Collection getPortfolios() {
        return Collections.unmodifiableCollection(portfolios);
    }

    /**
     * Join a celebrity to the mediator, once: a listener added twice would fire twice.
     *
     * @param celeb
     *            the celebrity.
     */
    private synchronized void joinMediator(Celebrity celeb) {
        celeb.removePropertyChangeListener(celebMediator);
        celeb.addPropertyChangeListener(celebMediator);
    }

    /** Initalise the transient values of the maanger. */
    private void initTransients() {
        // The getters roll these dates forward once they have passed.
        dividendDay = calculateNextDayInWeek(CelebrityManager.DIVIDENDDAY);
        logger.info("Next dividend day is " + dividendDay);
        kneecapDay = calculateNextDayInWeek(CelebrityManager.KNEECAPPINGDAY);
        logger.info("Next kneecapping day is " + kneecapDay);
        updateThread = new CommandEngine(name + " Celeb Updater");
        listeners = new PropertyChangeSupport(this);
        celebMediator = new PropertyChangeMediator();

        if (leagues == null) {
            leagues = new ArrayList();
        }

        // Refresh periods of zero or less, as from a stored state lacking these fields, are reset
        // to their defaults.
        if (defaultCelebrityRefresh <= 0) {
            defaultCelebrityRefresh = 60 * 2;
        }

        if (defaultPortfolioRefresh <= 0) {
            defaultPortfolioRefresh = 60;
        }

        if (activeCelebrityRefresh <= 0) {
            activeCelebrityRefresh = 60;
        }

        // The periodic save is queued an hour after start and, through StoreCommand's return
        // value, repeats hourly.
        updateThread.addItem(new StoreCommand(), null, 60 * 60);
    }

    /**
     * Called whenever a celebrity is loaded. This means it must be one of the
     * new celeb list until it becomes a standard celeb.
     *
     * @param celeb
     *            the loaded celebrity
     */
    void newCelebrityLoaded(Celebrity celeb) {
        boolean newListing = false;

        Date listedDate = celeb.getListingDate();

        // Only celebrities listed within the last 31 days join the new list, and one already
        // present is not added twice.
        if ((System.currentTimeMillis() - listedDate.getTime()) < CelebrityManager.LISTED_DURATION) {
            if (newCelebrities == null) {
                newCelebrities = new ArrayList();
                newListing = true;
            } else {
                newListing = !newCelebrities.contains(celeb);
            }
        }

        if (newListing) {
            // must add to the mediator to get active celeb updates
            joinMediator(celeb);
            newCelebrities.add(celeb);
            listeners.firePropertyChange(CelebrityManager.CELEB_LISTED, null, celeb);
        }
    }

    /**
     * Purge de-listed celebrities from the old celebrity list once they have
     * not been updated within the listed duration.
     */
    private void purgeDelistings() {
        Date earlistDelisting = new Date(System.currentTimeMillis() - CelebrityManager.LISTED_DURATION);

        Celebrity element;
        Collection remove = new ArrayList();

        if (oldCelebrities != null) {
            Iterator iter = oldCelebrities.iterator();

            while (iter.hasNext()) {
                element = (Celebrity) iter.next();

                Date lastUpdated = element.getLastUpdate();

                // A de-listed celebrity with no recorded update is purged at once.
                if ((lastUpdated == null) || lastUpdated.before(earlistDelisting)) {
                    remove.add(element);
                    logger.debug("Purge " + element + " from old celeb list");
                }
            }

            if (remove.size() > 0) {
                oldCelebrities.removeAll(remove);
            }
        }
    }

    /**
     * Purge any listings that have been missed - Shouldn't exist but might on
     * startup
     */
    private void purgeListings() {
        Date earlistListing = new Date(System.currentTimeMillis() - CelebrityManager.LISTED_DURATION);
        Celebrity element;

        if (newCelebrities != null) {
            // collect the expired listings
            Collection remove = new ArrayList();

            for (Iterator iter = newCelebrities.iterator(); iter.hasNext();) {
                element = (Celebrity) iter.next();

                if (element.getListingDate().before(earlistListing)) {
                    remove.add(element);
                    logger.debug("Purge " + element + " from new celeb list");
                }
            }

            if (remove.size() > 0) {
                newCelebrities.removeAll(remove);
            }
        }
    }

    /**
     * Queue a command to be executed in the celeb update thread.
     *
     * @param item
     *            the command to be executed.
     * @param when
     *            the period to wait before running the item, this will be
     *            repeated at the interval returned by the command.
     */
    void queueCommand(Command item, Object param, int when) {
        updateThread.addItem(item, param, when);
    }

    /** Initiate the scanning for celebrities. */
    public void refreshCelebrityList() {
        logger.info("Actioned scan of celebrities");
        queueCommand(new CelebScan(), Boolean.FALSE, 1);
    }

    /**
     * Remove a celebrity from the list that are beign tracked. The celebirty is
     * moved into the delisted list.
     *
     * @param issue
     *            the id of the celebrity.
     */
    private synchronized void removeCelebrity(Integer issue) {
        // The issue must be tracked; an unknown issue leaves target null and the next line throws.
        Celebrity target = (Celebrity) knownCelebs.remove(issue);

        logger.info("Celebrity " + target.getName() + " de-listed");
        // Removal finds the queued refresh through CelebrityRefreshCommand.equals, which compares
        // celebrities.
        updateThread.removeItem(new CelebrityRefreshCommand(target), Boolean.TRUE);

        // Place this celebrity in the removed celeb list.
        if (oldCelebrities == null) {
            oldCelebrities = new ArrayList();
        }

        oldCelebrities.add(target);

        listeners.firePropertyChange(CelebrityManager.CELEB_DELISTED, null, target);
        target.removePropertyChangeListener(celebMediator);
    }

    /**
     * Remove a mini league to the tracked managers.
     *
     * @param old
     *            the league
     */
    private void removeLeague(MiniLeague old) {
        logger.info("Mini-league removed " + old.getName());
        leagues.remove(old);
        listeners.firePropertyChange(CelebrityManager.OLDLEAGUE, null, old);
    }

    /**
     * Removea a property change listener.
     *
     * @param listener
     *            the <code>PropertyChangeListener</code> being removed
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listeners != null) {
            listeners.removePropertyChangeListener(listener);
        }
    }

    /**
     * Store the state of the object. By default the state is saved in the file
     * ~/brivevel/&lt;name&gt;.ser
     *
     * @throws IOException
     *             there as a problem with the IO.
     */
    private synchronized void save() throws IOException {
        File output = new File(CelebrityManager.userDir);

        // mkdirs returns true only when it had to create the directory, so the message is logged
        // on the first save alone.
        if (output.mkdirs()) {
            logger.info("Creating the parent directories " + CelebrityManager.userDir); //$NON-NLS-1$
        }

        String filename = CelebrityManager.userDir + "/" + name + CelebrityManager.SUFFIX; //$NON-NLS-1$
        logger.info("Saving celebrities to " + filename); //$NON-NLS-1$

        // The whole manager is written, including portfolios, celebrities and leagues; transient
        // fields are left out.
        ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(filename));
        try {
            stream.writeObject(this);
        } finally {
            stream.close();
        }

        logger.debug("Stored complete");
    }

    public void setActiveCelebrityRefresh(int refresh) {
        // Values under 10 seconds are ignored without any signal.
        if (refresh >= 10) {
            activeCelebrityRefresh = refresh;
        }
    }

    /**
     * Set the interval between checking the state of the celebrities set.
     *
     * @param i
     *            the perioid in seconds
     */
    public void setCelebrityRefresh(int i) {
        // Values under 5 seconds are ignored without any signal.
        if (i >= 5) {
            if (i != defaultCelebrityRefresh) {
                defaultCelebrityRefresh = i;
            }
        }
    }

    /** @param newSource The data source to use for updates. */
    private void setDefaultDataSource(CelebDataSource newSource) {
        // Celebrity refreshes and the scan are scheduled only when the first data source arrives,
        // so they are never queued twice; later sources are not applied here.
        if ((defaultSource == null) && (newSource != null)) {
            defaultSource = newSource;
            // queue the updates for all the celebrities
            Iterator iter = knownCelebs.values().iterator();
            int i = 2;

            while (iter.hasNext()) {
                Celebrity element = (Celebrity) iter.next();
                joinMediator(element);

                int toNextUpdate;

                // A celebrity never updated refreshes in 2 seconds. One whose period has passed is
                // spread out by one second each, at 3, 4, 5 and so on, so overdue refreshes do not
                // fire together. Example: period 120 and age 50 waits 70 seconds.
                if (element.getLastUpdate() == null) {
                    toNextUpdate = 2;
                } else {
                    int age = (int) ((System.currentTimeMillis() - element.getLastUpdate().getTime()) / 1000);
                    toNextUpdate = element.getRefreshPeriod() - age;

                    if (toNextUpdate < 0) {
                        toNextUpdate = ++i;
                    }
                }

                queueCommand(new CelebrityRefreshCommand(element), Boolean.TRUE, toNextUpdate);
            }

            // This scan repeats daily; refreshCelebrityList queues a one-off scan instead.
            queueCommand(new CelebScan(), Boolean.TRUE, 1);
        }
    }

    public void setDefaultUser(String username, String password) {
        boolean firstTime = true;

        // A later user only replaces the default source and does not reschedule the celebrities.
        if (defaultSource != null) {
            firstTime = false;
        }

        logger.info("Default user for updates is " + username); //$NON-NLS-1$

        CelebDataSource newSource = connectionFactory.createSource(username, password);

        if (firstTime) {
            setDefaultDataSource(newSource);
        } else {
            defaultSource = newSource;
        }
    }

    /**
     * Set the interval between portfolio refreshes.
     *
     * @param i
     *            the period in seconds
     */
    public void setPortfolioRefresh(int i) {
        if (i >= 5) {
            if (i != defaultPortfolioRefresh) {
                defaultPortfolioRefresh = i;
            }
        }
    }

    /** Stop the command engine and save the state. */
    public void shutdown() throws IOException {
        // The engine is stopped before saving so no queued command changes the state while it is
        // written.
        updateThread.shutdown();
        save();
    }

    private class CelebScan implements Command {
        public String getDescription(Object param) {
            return "Search for listed celebrities";
        }

        public int invoke(Object param) throws Exception {
            int duration = 60;

            // The data source could be null.
            if (defaultSource != null) {
                Set issues = defaultSource.getCelebrities();

                if (issues != null) {
                    logger.debug("Found " + issues.size() + " celebrities");

                    for (Iterator iter = issues.iterator(); iter.hasNext();) {
                        Integer element = (Integer) iter.next();
                        getCelebrity(element);
                    }

                    // Check the size of the set.
                    if (issues.size() != knownCelebs.size()) {
                        logger.debug("Mismatch between known and cached celebs " + issues.size() + " cached " +
                            knownCelebs.size());

                        // OK find the member that they have that we don't.
                        Object[] keys = knownCelebs.keySet().toArray();

                        // The loop stops once both sizes match, dropping only as many cached
                        // issues as the source no longer reports.
                        for (int i = 0; (i < keys.length) && (issues.size() != knownCelebs.size()); i++) {
                            Integer element = (Integer) keys[i];

                            if (!issues.contains(element)) {
                                removeCelebrity(element);
                            }
                        }
                    }

                    // A repeating scan runs again an hour after the next midnight UTC, since the
                    // epoch count has no zone offset. Example: at 23:00 UTC that is 3600 + 3600 =
                    // 7200 seconds. A one-off scan returns 0.
                    if (((Boolean) param).booleanValue()) {
                        // now
                        long secondsToMidnight = CelebrityManager.SECONDS_DAY -
                            ((System.currentTimeMillis() / 1000) % CelebrityManager.SECONDS_DAY);
                        duration = (int) secondsToMidnight + (60 * 60); // hour in
                    } else {
                        duration = 0;
                    }
                }

                // Expired listings and stale de-listings are purged even when the source returned
                // no issues.
                purgeListings();
                purgeDelistings();
            }

            return duration;
        }
    }

    private class LeagueSearch implements Command {
        private CelebDataSource source;

        public LeagueSearch(CelebDataSource target) {
            source = target;
        }

        public String getDescription(Object param) {
            return "Scan portfolio " + source.getUsername() + "for leagues";
        }

        public int invoke(Object param) throws Exception {
            // Renew the mini-league list.
            Set issues = source.getLeagues();

            CelebrityManager.logger.debug("Found " + issues.size() + " leagues");

            for (Iterator iter = issues.iterator(); iter.hasNext();) {
                Integer element = (Integer) iter.next();

                // Check to see if a matching mini league exists.
                boolean foundMatch = false;

                // Leagues are matched by league id; only unmatched ids start a new league.
                for (Iterator known = leagues.iterator(); known.hasNext() && !foundMatch;) {
                    MiniLeague existing = (MiniLeague) known.next();
                    foundMatch = existing.getLeagueId().equals(element);
                }

                if (!foundMatch) {
                    createLeague(element);
                }
            }

            // Returning 0 runs this search once.
            return 0;
        }
    }

    private class LeagueUpdate implements Command {
        private MiniLeague destination;
        private CelebDataSource source;

        public LeagueUpdate(MiniLeague league, CelebDataSource target) {
            source = target;
            destination = league;
        }

        public String getDescription(Object param) {
            return "Refresh league " + destination.getName();
        }

        public int invoke(Object param) throws IOException {
            // A league that no longer includes any tracked portfolio is removed and returns -1.
            int nextUpdate = -1;
            source.updateLeague(destination);

            // Collect the user ids of the tracked portfolios
            int[] accounts = new int[portfolios.size()];
            int i = 0;

            for (Iterator iter = portfolios.iterator(); iter.hasNext();) {
                Portfolio element = (Portfolio) iter.next();
                accounts[i++] = element.getUserId();
            }

            if (destination.hasMembers(accounts)) {
                // It has been added
                if (!leagues.contains(destination)) {
                    leagues.add(destination);
                    CelebrityManager.this.listeners.firePropertyChange(
                        CelebrityManager.NEWLEAGUE, null, destination);
                }

                // now
                long secondsToMidnight = CelebrityManager.SECONDS_DAY -
                    ((System.currentTimeMillis() / 1000) % CelebrityManager.SECONDS_DAY);
                // A league that includes a tracked portfolio refreshes again two hours after the
                // next midnight UTC.
                nextUpdate = (int) secondsToMidnight + (60 * 60 * 2); // 2
                                                                      // hour
                                                                      // in
            } else {
                removeLeague(destination);
            }

            return nextUpdate;
        }
    }
    /** Periodically saves the state of the manager. */
    private class StoreCommand implements Command {
        public String getDescription(Object param) {
            return "Peroidic save of the cache"; //$NON-NLS-1$
        }

        public int invoke(Object param) {
            try {
                save();
            } catch (IOException e) {
                logger.error("Problem with periodic save " + e.getMessage());
            }

            return 60 * 60;
        }
    }
}
