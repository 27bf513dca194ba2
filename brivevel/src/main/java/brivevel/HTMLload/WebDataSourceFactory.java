/*
 * Supplies WebDataSource instances that share one cache setting. setOptions recognises only the
 * exact value "cache", which selects FileFactory.DEFAULTCACHE and creates that directory if
 * absent; any other value leaves the cache unset.
 */
package brivevel.HTMLload;

import brivevel.CelebDataSource;
import brivevel.CelebDataSourceFactory;

import java.io.File;

import org.apache.log4j.Logger;

/** Implements the CelebDataSourceFactory for supplying the
 *  TAP HTML loading data sources
 */
public class WebDataSourceFactory implements CelebDataSourceFactory {

  private static Logger logger = Logger.getLogger( WebDataSourceFactory.class);
  /**
   * Null until setOptions selects it; createSource passes the current value, so only sources
   * created afterwards copy pages to files.
   */
  private String cache;

  public CelebDataSource createSource(String username, String password) {
    return new WebDataSource( username, password, cache);
  }

  public void setOptions(String factoryOptions) {
    // A null options string throws NullPointerException here.
    if (factoryOptions.equals( "cache")) {
      cache = FileFactory.DEFAULTCACHE;
      logger.info( "Using cache directory '" + cache + "'");
      File dir = new File( cache);
      if ( !dir.exists()) {
        logger.info( "Creating cache " + cache);
        // mkdir creates only the last path element.
        dir.mkdir();
      }
    }
  }
}
