package brivevel;

import brivevel.data.Celebrity;
import brivevel.data.MiniLeague;
import brivevel.data.Portfolio;

import java.io.IOException;
import java.util.Set;

/**
 * CelebData source is an interface that defines methods to
 * be used to access data regarding celebrity-daq portfolios
 * and celebrities. 
 *
 */
public interface CelebDataSource {

    /**
    * Return a set of celebrities seeded by the portfolio.
    * The set should contain celebrity entries with issue
    * ids filled in.   Return null is there is
    * no data available regarding the portfolio. Throw exception
    * if some other error or problem occurs.
    * @exception IOException A problem accessing data was found
    */
    public Set getCelebrities() throws IOException;

    /**
    * Return a set of mini-leagues seeded by the portfolio.
    * The set should contain league entries with id filled in.
    * Return null if no data or problem with data source or
    * IOException if other error occurs.
    * @exception IOException A problem accessing data was found
    */
    public Set getLeagues() throws IOException;

    /**
    * Test is the datasource is live or not.  A "live" source is
    * one which could be used in a 'web service' type of implementation
    * @return true if the data source is "free-living"
    */
    public boolean isLive();

    /**
    * Updates the details of a celebrity.  It is assumed that
    * the target celebrity has a valid celebrity id.
    * @param target Celebrity to parse details in to
    * @exception IOException A problem accessing data was found
    */
    public void updateCelebrity(Celebrity target) throws IOException;

    /**
    * Update the mini-league passed in with details.
    * @param league A league to parse details from
    * @exception IOException A problem accessing data was found
    */
    public void updateLeague(MiniLeague league) throws IOException;

    /**
    * Update the portfolio data for the passed in portfolio.
    * @param portfolio Portfolio Data to update into
    * @exception IOException A problem accessing data was found
    */
    public void updatePortfolio(Portfolio portfolio) throws IOException;
    
    /**
     * Set the username and password on the data source
     */
    public void setUserPassword(String username, String password);
    
    /**
     * Get the username being accessied
     */
     public String getUsername();
    
    /**
     * Buy Shares 
     * @param celebrity celebrity to purchase
     * @param number of shares required
     * @Return String containing a result or null if failed
     */
     public String buyShares(Celebrity celebrity, int number) throws IOException;
    
    /**
     * Sell Shares 
     * @param celebrity celebrity to sell
     * @param number of shares required
     * @Return String containing a result or null if failed
     */
     public String sellShares(Celebrity celebrity, int number) throws IOException;
}
