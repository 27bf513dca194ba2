package brivevel;

/**
 * Brivevel is a interface that defines a Data Source Factory.
 */
public interface CelebDataSourceFactory {

    /**
    * Create a new data source for the Username and password passed in.  If the
    * data source being used is HTML Only, then the username and password can be 
    * null.
    * @param user Users Id
    * @param password Users Password
    * @return CelebDataSource New Data access Service
    */
    public CelebDataSource createSource(String user, String password);
    
    /**
     * Set Options, used to define additional options for a Data Source.  This could
     * contain server, port, username for access to more advanced systems which need
     * other names for use.
     * The string passed in could be anything but it is a useful method of 
     * adjusting parameters for other implementations without recompilation.
     */
    public void setOptions(String options);    
}
