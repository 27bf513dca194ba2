package brivevel.ui;

import brivevel.CelebDataSourceFactory;
import brivevel.FactoryLoader;
import brivevel.Version;
import brivevel.data.CelebrityManager;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * <p>
 * Main entry point for launching the set of BriveVel applications.
 * </p>
 * 
 */
public class Launcher implements ActionListener {

    /** Common action identifiers used by the system. */
    public static final String ACCOUNTS = "Accounts", CELEBRITIES = "Celeb",
            LEAGUES = "Leagues", SETTINGS = "Settings", MONITOR = "Monitor",
            SHUTDOWN = "Shutdown";

    /** Relative path for the BriveVel image. */
    private static final String ICON_PATH = "icons/Brivevel.gif";

    /** Singleton instance of the launcher. */
    private static Launcher instance;

    /** BriveVel Launcher logger. */
    private static Logger logger = Logger.getLogger(Launcher.class);

    /** Main BriveVel image. */
    private static Image briveVelImage;

    /**
     * Launch entry point method. Takes command line parameters and instigates
     * the appropriate main application launcher bits.
     * 
     * @param args Any command line parameters to pass to the application.
     */
    public static void main(String[] args) {
        // With no command line argument the factory name defaults to "web"; only the first
        // argument is read and any others are ignored.
        String factoryArgs = FactoryLoader.WEBFACTORY;

        if (args.length > 0) {
            factoryArgs = args[0];
        }

        System.out.println("BriveVel " + Version.getVersion());

        // Launch the necessary factory.
        CelebDataSourceFactory factory = FactoryLoader
                .loadFactory(factoryArgs);

        // Now open up the user interface.
        CelebrityManager loadedManager = CelebrityManager.createManager();

        // A failure to set the look and feel is logged and then ignored, so the application still
        // starts with the default look and feel.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            logger.error("Can not find default system Look & Feel", e);
        }

        // The windows are built before the manager is activated with the factory, so the UI
        // appears first and picks up data once activation runs.
        Launcher main = new Launcher(loadedManager);
        main.showAccounts();

        loadedManager.activate(factory);
    }

    /** The celebrity manager in charge of the whole app. */
    private CelebrityManager manager;

    /** The little dude who lurks in the tray. */
    private TrayIcon trayIcon;

    /** The hideous beast that destroys the entire world. */
    private Thread shutdownThread;

    /** Details window for all of the celebrities. */
    CelebritiesWindow celebWindow;

    /** Accounts window. */
    AccountsWindow accountWindow;

    /**
     * Retrieves the singleton instance of the launcher, if there is one.
     * 
     * @return The launcher instance, or <code>null</code> if there is not one.
     */
    public static Launcher getInstance() {
        return instance;
    }

    /**
     * Default constructor method - establishes the hook and spawns the various
     * UI elements.
     * 
     * @param celeb The celebrity manager under which this launcher will act.
     */
    private Launcher(CelebrityManager celeb) {
        this.manager = celeb;

        // The hook is held in a field so that shutdown can deregister it later; otherwise
        // stopSystem would run twice on an explicit exit.
        shutdownThread = new Thread(new ShutdownHook(this));
        Runtime runtime = Runtime.getRuntime();
        runtime.addShutdownHook(shutdownThread);

        URL imageURL = getClass().getClassLoader().getResource(ICON_PATH);

        // If the icon resource is missing, the image stays null and windows receive null from
        // getMainImage.
        if (imageURL != null) {
            Image rawImage = Toolkit.getDefaultToolkit().getImage(imageURL);
            briveVelImage = new ImageIcon(rawImage).getImage();
        }

        // Tray support depends on native code. If it cannot load, trayIcon stays null and every
        // tray operation is skipped.
        try {
            trayIcon = new TrayIcon(this, celeb);
        } catch (UnsatisfiedLinkError e) {
            // Oooops, no tray icons for us!
            trayIcon = null;
        }

        // The singleton is published only at the end of the constructor, so getInstance returns
        // null until construction finishes.
        instance = this;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();

        // Commands are matched against the ACCOUNTS through SHUTDOWN constants. Unknown commands
        // are ignored, and a null command throws NullPointerException.
        if (command.equals(ACCOUNTS)) {
            showAccounts();
        } else if (command.equals(CELEBRITIES)) {
            showCelebWindow();
        } else if (command.equals(SETTINGS)) {
            // Settings, league and monitor windows get a new instance on every request, unlike the
            // accounts and celebrity windows, which are reused.
            SettingsWindow settings = new SettingsWindow(manager);
            settings.show();
        } else if (command.equals(LEAGUES)) {
            JFrame leagues = new LeagueWindow(manager);
            leagues.show();
        } else if (command.equals(MONITOR)) {
            JFrame monitor = new MonitorWindow(manager.getEngine());
            monitor.show();
        } else if (command.equals(SHUTDOWN)) {
            shutdown();
        }
    }

    /**
     * Displays the given balloon pop-up in the tray.
     * 
     * @param title The title to display at the top of the balloon area.
     * @param message The message to put in the main balloon area.
     * @param type The type of message being displayed. One of the JOptionPane
     *        message type values.
     */
    public void displayBalloon(String title, String message, int type) {
        if (trayIcon != null) {
            trayIcon.showBalloon(title, message, type);
        }
    }

    /**
     * Retrieves the brivevel image to be displayed in the application windows.
     * 
     * @return The brivevel image.
     */
    public static Image getMainImage() {
        return briveVelImage;
    }

    /**
     * Checks to see if this application has got a tray icon running. If it
     * doesn't, then it might be running on a platform where the tray isn't
     * supported. If it does, then that is bonus.
     * 
     * @return <code>true</code> if there is a tray icon running on this VM, or
     *         <code>false</code> if there isn't.
     */
    public boolean hasTrayIcon() {
        return trayIcon != null;
    }

    /** Displays the accounts window, creating it if necessary. */
    private void showAccounts() {
        // The window is created once and reused. The close listener clears the field, so the next
        // request builds a fresh window after a dispose.
        if (accountWindow == null) {
            accountWindow = new AccountsWindow(this, manager);
            accountWindow.addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    accountWindow = null;
                }
            });
        }

        accountWindow.show();
    }

    /** Displays the whole celebrity window, creating it if necessary. */
    private void showCelebWindow() {
        // The same reuse and reset-on-close rule applies here as for the accounts window.
        if (celebWindow == null) {
            celebWindow = new CelebritiesWindow(manager);
            celebWindow.addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    celebWindow = null;
                }
            });
        }
        celebWindow.show();
    }

    /** Shuts down the whole monster */
    public void shutdown() {
        // The hook must be removed before System.exit; otherwise it would call stopSystem a second
        // time while the VM shuts down.
        Runtime.getRuntime().removeShutdownHook(shutdownThread);
        stopSystem();
        System.exit(0);
    }

    /** Shuts down the actual system itself without exiting the VM. */
    private void stopSystem() {
        try {
            // If manager.shutdown throws IOException, the tray icon is not shut down, because both
            // calls share one try block.
            manager.shutdown();

            if (trayIcon != null) {
                trayIcon.shutdown();
            }
        } catch (IOException ioe) {
            System.err
                    .println("Problem saving factory " + ioe);
        }
    }

    /**
     * Wrapper class used to shut the app down gracefully when interrupted.
     */
    private static class ShutdownHook implements Runnable {

        /** The victim of the shutdown, the one that gets saved. */
        private Launcher victim;

        /**
         * Default constructor method.
         * 
         * @param victim The victim to be royally slaughtered when the application
         *        is shutdown.
         */
        ShutdownHook(Launcher victim) {
            this.victim = victim;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        public void run() {
            logger.info("Shutdown hook activated");

            // The victim is cleared after one run, so a second call to run does nothing.
            if (victim != null) {
                victim.stopSystem();
            }
            victim = null;
        }

    }
}
