package brivevel.ui;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 *      This class is responsible for storing  prefernces saved by the 
 * user between sessions
 *
 */
public class UIPreferences {
    
 
    /* BALLOONS: Are promo balloons enabled */
    private static final String BALLOONS = "BALLOONS";
    private static final String DIVBALLONS = "DIVBALLONS";
    private static Logger logger = Logger.getLogger(UIPreferences.class);

    private static UIPreferences ourInstance;

    /**
     * Returns the singleton.
     * @return
     */
    public static UIPreferences getPreferences() {
        // Lazy creation without synchronization, so first access is expected from a single thread
        // such as the event thread.
        if (ourInstance == null) {
            ourInstance = new UIPreferences();
        }
        return ourInstance;
    }

    private Preferences topNode;
    private boolean balloonsEnabled;
    private boolean divBalloonsEnabled;
    private static final String WORTHBALLONS = "WORTHBALLONS";
    private boolean worthBallonsEnabled;

    /**
     * Private constructor
     */
    private UIPreferences() {
        // Stored per user under a node derived from this package, so every class in the package
        // shares these keys.
        topNode = Preferences.userNodeForPackage(getClass());
        // retrieve values
        balloonsEnabled = topNode.getBoolean(BALLOONS, true);
        divBalloonsEnabled = topNode.getBoolean(DIVBALLONS, true);
        worthBallonsEnabled = topNode.getBoolean(WORTHBALLONS, true);
    }
    
    /**
     * Gets a specific preference. 
     * @param name The preference key name
     * @return The value. May be null if not found.
     */
    public String getPreference(String name) {
        return topNode.get(name, null);        
    }

    /**
     * Returns if promo balloons are enabled
     * @return
     */
    public boolean isBalloonsEnabled() {
        return balloonsEnabled;
    }
    
    /**
     * Returns if div pay out balloons are enabled
     * @return
     */
    public boolean isDivBalloonsEnabled() {
        return divBalloonsEnabled;
    }

    /**
     * Returns if worth balloons are enabled
     * @return
     */
    public boolean isWorthBallonsEnabled() {
        return worthBallonsEnabled;
    }
    
    /**
     * Sets promo balloons enabled
     * @param enabled
     */
    public void setBalloonsEnabled(final boolean enabled) {
        balloonsEnabled = enabled;
        // The cached field is updated before the write, so a failed flush keeps the new value for
        // this session but it may be lost on the next start.
        topNode.putBoolean(BALLOONS, enabled);
        try {
            topNode.flush();
        } catch (BackingStoreException e) {
            logger.error("Saving preferences ", e);
        }
    }

    /**
     * Sets div pay out balloons enabled
     * @param enabled
     */
    public void setDivBalloonsEnabled(final boolean enabled) {
        divBalloonsEnabled = enabled;
        topNode.putBoolean(DIVBALLONS, enabled);
        try {
            topNode.flush();
        } catch (BackingStoreException e) {
            logger.error("Saving preferences ", e);
        }
    }
    
    /**
     * Set specific preferences
     * @param name
     * @param value The new value
     */
    public void setPreference(String name, String value) {
        // The generic keys share the node with the balloon keys, so passing one of their names
        // here overwrites that flag on disk without updating the cached field.
        topNode.put(name, value);
        try {
            topNode.flush();
        } catch (BackingStoreException e) {
            logger.error("Saving preferences ", e);
        }        
    }

    /**
     * Sets worth balloons enabled or not
     * @param enabled
     */
    public void setWorthBallonsEnabled(final boolean enabled) {
        worthBallonsEnabled = enabled;
        topNode.putBoolean(WORTHBALLONS, enabled);
        try {
            topNode.flush();
        } catch (BackingStoreException e) {
            logger.error("Saving preferences ", e);
        }
    }
    
}
