package brivevel.HTMLload;

import brivevel.CelebDataSource;
import brivevel.CelebDataSourceFactory;

/**
 * FileFactory is a factory for celebrity data based on HTML files.  It needs
 * but does not necessarily require valid username or password to work, these
 * methods would not be used for this service.
 */
public class FileFactory implements CelebDataSourceFactory {
    /**
     * A relative path, so it resolves against the process working directory.
     */
    public static final String DEFAULTCACHE = "cache";
    
    /** 
     * Create New FileDataSource for the given username which
     * is based on the default cache directory.
     */
    public CelebDataSource createSource(String username, String password) {
        // The password is ignored; only the username selects the portfolio and leagues files.
        return new FileDataSource(username, DEFAULTCACHE);
    }
    
    /**
     * Set Options - Has no effect in this data source.
     */
    public void setOptions(String options) {
    }
    
}
