package brivevel.HTMLload;

import brivevel.data.Celebrity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FileDataSource is an intermediate class, it provides
 * the implementations for file system handling of data
 * files.
 */
class FileDataSource extends HTMLDataSource {

    /**
     * File names join the cache directory, a prefix and an id or username, for example
     * "cache/celeb42.htm".
     */
    public static final String CELEB = "celeb";
    public static final String LEAGUE = "league";
    public static final String LEAGUEOFLEAGUE = "league2";
    public static final String LEAGUES = "leagues";
    public static final String PORTFOLIO = "portfolio";
    public static final String SUFFIX = ".htm";
    
    private String cache;
    
    /**
    * Construct a new FileDataSource for the directory
    * supplied.
    */
    FileDataSource(String username, String dir) {
        super(username);
    cache = dir;
    }

    /**
    * Not a live system at the moment, so this always
    * generates an error - unsupported operation.
    */
    public String buyShares(Celebrity celebrity, int number) {
        // Returns a message instead of null, so callers that treat null as failure will see this
        // as a result.
        return "Unsupported Operation";
    }

    /**
    * Get a celebrity stream from the file system.
    * @return InputStream, always with valid data.  IOException is
    * thrown if the file can not be found.
    */
    public InputStream getCelebrityStream(int celebrityId) 
    throws IOException {
    
    StringBuffer sb = new StringBuffer();
        sb.append(cache).append("/");
    sb.append(CELEB).append(celebrityId);
    sb.append(SUFFIX);
    String filename = sb.toString();
    // A missing file throws FileNotFoundException, an IOException, so this never returns null.
    return new FileInputStream(filename);
    }
    
    /**
    * Get the leagues stream from the file system.
    */
    protected InputStream getLeaguesStream()  
    throws IOException {
    
    StringBuffer sb = new StringBuffer();
        sb.append(cache).append("/");
    // The username is used directly in the file name, so a null username gives "leaguesnull.htm".
    sb.append(LEAGUES).append(getUsername());
    sb.append(SUFFIX);
    String filename = sb.toString();
    return new FileInputStream(filename);
    }

    public InputStream getLeagueStream(int leagueId) 
    throws IOException {

    StringBuffer sb = new StringBuffer();
        sb.append(cache).append("/");
    sb.append(LEAGUE).append(leagueId);
    sb.append(SUFFIX);
    String filename = sb.toString();
    return new FileInputStream(filename);
    }

    protected InputStream getLeagueOfLeagueStream(int leagueId) 
    throws IOException {
    // Returning null tells updateLeague to skip the league of league step for file sources.
    return null; // No league of league files
    }
    
    public InputStream getPortfolioStream()
    throws IOException {
    
    StringBuffer sb = new StringBuffer();
        sb.append(cache).append("/");
    sb.append(PORTFOLIO).append(getUsername());
    sb.append(SUFFIX);
    String filename = sb.toString();
    return new FileInputStream(filename);
    }
    
    public boolean isLive() {
    return false;
    }

    public String sellShares(Celebrity celebrity, int number) {
        // The wording differs in case from the buy message; callers matching the text must allow
        // for both.
        return "Unsupported operation";
    }

}
