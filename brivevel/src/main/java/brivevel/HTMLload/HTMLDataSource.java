package brivevel.HTMLload;

import brivevel.CelebDataSource;
import brivevel.data.Celebrity;
import brivevel.data.MiniLeague;
import brivevel.data.Portfolio;
import brivevel.data.PurchasedShares;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * HTMLDataSource is an intermediate class instance of a CelebDataSource.
 * It handles the scanning of data into the system in an abstract
 * way.  The actual source of the browser text therefore is something
 * that it does not need to care about.  This source then can be used
 * to provide HTML browser page streams or mirror saved pages on disk.
 */
public abstract class HTMLDataSource implements CelebDataSource {
    
    private static final String LEAGUEENTRY = "input type=\"radio\"";
    private static final String LEAGUEVALUE = "value=\"";
    private static final String OPTIONVALUE = "option value=\"";

    private String user;
    
    /**
     * Construct HTMLDataSource for the username given.
     */
    protected HTMLDataSource(String username) {
        this.user = username;
    }

    /**
    * Return a set of celebrities seeded by the portfolio.
    * The set should contain celebrity entries with issue
    * ids filled in.   Return null is there is
    * no data available regarding the portfolio. Throw exception
    * if some other error or problem occurs.
    * @exception IOException A problem accessing data was found
    */
    public Set getCelebrities() throws IOException {
    
    Set issuesInts = null;
    
    
    // Logs under the concrete subclass rather than this class.
    Logger logger = Logger.getLogger(getClass());
        logger.info("Getting celebrities via HTML");
    // The stream is closed at the end, and when an exception ends the reading.
    InputStream portfolio = getPortfolioStream(); // abstract call
        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(portfolio));
        String line;
        issuesInts = new HashSet();
        try {
        while ((line = reader.readLine()) != null) {
           // Then read from the front sequentially and extract as we go along
            int idx = line.indexOf(OPTIONVALUE);
            // The test idx > 0 means a match at the very start of a line is not read.
            while (idx > 0) {
                idx += OPTIONVALUE.length();
                int lastIdx = line.indexOf('"', idx);
                String value = line.substring(idx, lastIdx);
                // Cutting the line after each value lets the next search find the following
                // option. A value with no closing quote throws.
                line = line.substring(lastIdx + 1);

                // Entries that are not numbers are skipped
                try {
                    // Integer.decode accepts hex such as "0x1F" and a leading zero as octal, so
                    // "010" gives 8.
                    issuesInts.add(Integer.decode(value));
                } catch (NumberFormatException e) {
                    value = null;
                }
                    
                idx = line.indexOf(OPTIONVALUE);
            }        
        }
        // An empty result becomes null to match the interface's rule for no data.
        if (issuesInts.size() == 0) {
            issuesInts = null;
        }
        } finally {
    reader.close();
        }
        
    logger.debug("Finished celebrity scan");
    return issuesInts;
    }

    protected abstract InputStream getCelebrityStream(int celebrityId)
    throws IOException;

    protected abstract InputStream getLeagueOfLeagueStream(int leagueId)  
    throws IOException;

 
    /**
    * Return a set of mini-leagues seeded by the portfolio.
    * The set should contain league entries with id filled in.
    * The set is empty if no leagues are found.
    * @exception IOException A problem accessing data was found
    */
    public Set getLeagues() throws IOException {
    Set issuesInts = new HashSet();
    Logger logger = Logger.getLogger(getClass());
        logger.info("Getting mini-leagues for " + getUsername() + " via HTML");

    InputStream leagues = getLeaguesStream();
        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(leagues));
        String line;
        try {
        while ((line = reader.readLine()) != null) {
            int idx = line.indexOf(LEAGUEENTRY);
            while (idx > 0) {
                // The value is searched from the line start, not from the radio entry, so it
                // relies on each radio input carrying its own value first.
                idx = line.indexOf(LEAGUEVALUE);
                idx += LEAGUEVALUE.length();
                int lastIdx = line.indexOf('"', idx);
                String value = line.substring(idx, lastIdx);
                line = line.substring(lastIdx + 1);
                // Entries that are not numbers are skipped
                try {
                    issuesInts.add(Integer.decode(value));
                } catch (NumberFormatException e) {
                    value = null;
                }

                idx = line.indexOf(LEAGUEENTRY);
            }        
        }
        } finally {
    reader.close();
        }
        logger.debug("Completed league scan for " + getUsername());
    // Unlike getCelebrities, this returns an empty set rather than null when nothing is found.
    return issuesInts;
    }

    protected abstract InputStream getLeaguesStream() throws IOException;

    protected abstract InputStream getLeagueStream(int leagueId) 
    throws IOException;

    protected abstract InputStream getPortfolioStream() throws IOException;

    /**
     * Return the username for this data source.
     */
    public String getUsername() {
        return user;
    }

    /**
     * The password is not kept; only the username affects which streams are read.
     */
    public void setUserPassword(String user, String password) {
        this.user = user;
    }
    
    /**
    * Updates the details of a celebrity.  It is assumed that
    * the target celebrity has a valid celebrity id.
    * @param celeb Celebrity to parse details in to
    * @exception IOException A problem accessing data was found
    */
    public void updateCelebrity(Celebrity celeb) throws IOException {
        // With no owner, the parser skips the share history and the result is discarded.
        updateCelebrity(null, celeb);
    }
    
    /**
     * Update the celebrity using a known owner portfolio.
     */
    private Collection updateCelebrity(Portfolio owner, Celebrity celeb) 
    throws IOException {
    Logger logger = Logger.getLogger(getClass());
    logger.info("Update celebrity " + celeb.getName() + " via HTML");
    Collection results = null;
        // The celebrity's issue number chooses which page is read.
        InputStream stream = getCelebrityStream(celeb.getIssue());
        try {
    CelebParser parser = new CelebParser(stream);
        results = parser.parseDetails(owner, celeb);
        } finally {
    stream.close();
        }
    return results;
    }

    /**
    * Update the mini-league passed in with details.
    * @param league A league to parse details from
    * @exception IOException A problem accessing data was found
    */
    public void updateLeague(MiniLeague league)  
    throws IOException {
    Logger logger = Logger.getLogger(getClass());
        logger.info("Update league " + league.getLeagueId() + " via HTML");
    
        InputStream stream = getLeagueStream(league.getLeagueId());
        try {
        LeagueParser parser = new LeagueParser(stream);
    parser.parseDetails(league);
        } finally {
        stream.close();
        }
    

        // Runs after the main league page, so its position and gain values overwrite any set
        // earlier.
        stream = getLeagueOfLeagueStream(league.getLeagueId());
        // Some sources have no league of league data
        if (stream != null) {
            try {
            LeagueOfLeagueParser llparser = new LeagueOfLeagueParser(stream);
        llparser.parseDetails(league);
            } finally {
            stream.close();
            }
        }
    
    logger.debug("Updated league " + league.getLeagueId());
    }

    /**
    * Update the portfolio data for the passed in portfolio.  Also update any
    * celebrities that this data mentions too.
    * @param portfolio Portfolio Data to update into
    * @exception IOException A problem accessing data was found
    */
    public void updatePortfolio(Portfolio portfolio) 
    throws IOException {
    Logger logger = Logger.getLogger(getClass());
        logger.info("Update portfolio " + portfolio.getUserName() + " via HTML");

    InputStream stream = getPortfolioStream();
        try {
        PortfolioParser parser = new PortfolioParser(stream);
        // Returns share blocks; each one's celebrity is refreshed before the portfolio is given
        // them.
        Collection newShares = parser.parseDetails(portfolio);
        Iterator iter = newShares.iterator();
        while (iter.hasNext()) {
            PurchasedShares block = (PurchasedShares) iter.next();
            // This single-argument call reads no share history, so blocks come only from the
            // portfolio parser.
            updateCelebrity(block.getCelebrity());
        }
 
    portfolio.setShares(newShares);
        } finally {
    stream.close();
        }
    logger.debug("Updated portfolio " + portfolio.getUserName());
    }
}
