package brivevel;

import brivevel.HTMLload.FileFactory;
import brivevel.HTMLload.WebDataSourceFactory;

/**
 *
 * FactoryLoader is a singlton class to perform the loading of a data source factory class for the
 * system.  Several types are provided inline.
 */
public final class FactoryLoader {
    /** */
    private FactoryLoader() {
    }
    
     public static final String FILEFACTORY = "file";
     public static final String WEBFACTORY = "web";
    
   /**
    * Loader a derived class of the brivevel.CelebDataSourceFactory interface.  First parameter
    * is a reserved word.  If followed by a colon, then additional options
    * data is passed to the factory.  Available factories are:
    *  <result>"file"</result> -
    *              Use HTML stored in files to provide data for the system
    *  <result>"web" - 
    *              Use the web pages provide via http to collect the data
    *
    */
    public static CelebDataSourceFactory loadFactory(String property) {
    CelebDataSourceFactory factory = null;
    String factoryType = property;
    String factoryOptions = null;
    
        // Only a colon after the first character splits the string, so "web:opts" gives type "web"
        // with options "opts", while ":opts" is treated as an unknown whole type.
        int idx = property.indexOf(":");
        if (idx > 0) {
            factoryType = property.substring(0, idx);
            factoryOptions = property.substring(idx + 1);
        }
        
        if (factoryType.equals(FILEFACTORY)) {
            factory = new FileFactory();
        }
        else if (factoryType.equals(WEBFACTORY)) {
            factory = new WebDataSourceFactory();
        }
        else {    
            // Type names are matched case-sensitively, so "Web" or "FILE" land here.
            throw new IllegalArgumentException("Factory type is unknown " + factoryType);
        }
        
        // Options are passed only when a colon was present, so "web:" passes an empty string
        // rather than nothing.
        if (factoryOptions != null) {
            factory.setOptions(factoryOptions);
        }
        
        return factory;
    }
}
