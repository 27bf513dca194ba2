/*
 * A system tray icon for the application, built on the native WindowsTrayIcon library. The
 * constructor first makes three 16x16 images: the main image alone, and the main image with a
 * processing or paused overlay. It then builds the tray and its popup menu and registers with the
 * celebrity manager, the celebrity mediator and the command engine. Engine state events swap the
 * image, tooltip and pause label. Manager events keep an Accounts submenu in step with the
 * portfolios and queue balloon notifications. The balloon queue is shared by the synchronized
 * showBalloon, showNextBalloon and balloonChanged. Its head is the balloon on screen, and each
 * balloon event advances it.
 */
package brivevel.ui;

import brivevel.command.CommandEngine;
import brivevel.command.CommandEngineListener;
import brivevel.command.QueueItem;
import brivevel.data.Celebrity;
import brivevel.data.CelebrityManager;
import brivevel.data.MiniLeague;
import brivevel.data.Portfolio;

import com.jeans.trayicon.SwingTrayPopup;
import com.jeans.trayicon.TrayBalloonEvent;
import com.jeans.trayicon.TrayBalloonListener;
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.log4j.Logger;

public class TrayIcon implements ActionListener, TrayBalloonListener, PropertyChangeListener
{
    /**
     * ERROR, INFO and WARNING are passed unchanged as the type of each balloon.
     */
    public static final int ERROR = 3;
    
    private static final int ICON_HEIGHT = 16;

    private static final int ICON_WIDTH = 16;

    public static final int INFO = 1;
    
    /**
     * Preferred width of lines in the engine error dialog; lines break at the first space at or
     * after this many characters.
     */
    private static final int LINE_LENGTH = 40;
    
    private static Logger logger = Logger.getLogger(TrayIcon.class);
    
    private static final String PAUSE_PATH = "icons/Paused.gif";

    /**
     * Action command of the pause menu item, whose visible label switches between Pause and
     * Resume.
     */
    private static final String PAUSED = "Pause Engine";

    private static final String BALLOON_ENABLED = "BalloonEnabled";
    
    private static final String PROCESS_PATH = "icons/Process.gif";

    public static final int WARNING = 2;
    
    private JMenu accountsMenu;
    
    /**
     * The last engine state applied; only a state different from this swaps the icon image and
     * pause label.
     */
    private int currentState = -1;
    private CommandEngineListener engineListener;
    
    private Image idleImage; 
    
    /**
     * A queue of BalloonItem; index 0 is the balloon currently on screen, and the rest wait their
     * turn.
     */
    private List items = new ArrayList();
    
    private Launcher launcher;
    private CelebrityManager manager;
    private Image pausedImage; 
    
    private JMenuItem pauseItem;
    private Image processingImage;
    
    private WindowsTrayIcon trayIcon;
    
    private JCheckBoxMenuItem balloonItem;
    
    /**
     * Throws when no native tray icon was created. build logs its own failures, so the null check
     * after it is what reports them to the caller.
     */
    public TrayIcon(Launcher parent, CelebrityManager celeb) throws UnsatisfiedLinkError
    {
        this.manager = celeb;
        this.launcher = parent;
        idleImage = Launcher.getMainImage();
        processingImage = prepareCombinedImage(idleImage, PROCESS_PATH);
        pausedImage = prepareCombinedImage(idleImage, PAUSE_PATH);
        build();
        // Without the native tray icon there is no tray, as when its library can't be loaded.
        if (trayIcon == null)
            throw new UnsatisfiedLinkError("The tray icon could not be created");
        manager.addPropertyChangeListener(this);
        manager.getCelebMediator().addPropertyChangeListener(Celebrity.POTENTIALDIVIDEND, this);
        engineListener = new CommandEngineListener()
        {
            public void errorOccured(QueueItem item, Exception e)
            {
                engineError(item, e);
            }
            public void itemAdded(QueueItem item, int index)
            {
            }
            public void itemRemoved(QueueItem item, int index)
            {
            }
            public void stateChange(int newState, QueueItem item)
            {
                setEngineChange(newState, item);
            }
        };
        manager.getEngine().addListener(engineListener);
        // Applies the idle image, tooltip and Pause label at start-up.
        setEngineChange( CommandEngineListener.IDLE, null);
    }
    
    public void actionPerformed(ActionEvent event)
    {
        if (PAUSED.equals(event.getActionCommand()))
        {
            CommandEngine engine = manager.getEngine();
            // Only toggles the engine; the menu label changes when the engine reports its new
            // state through setEngineChange.
            engine.setPaused(!engine.isPaused());
        }
        else if (BALLOON_ENABLED.equals(event.getActionCommand()))
        {
            UIPreferences settings = UIPreferences.getPreferences();
            // Stores the checkbox state; showNextBalloon reads it again before each balloon.
            settings.setBalloonsEnabled(balloonItem.isSelected());
        }
        else if (event.getActionCommand() != null)
            launcher.actionPerformed(event);
    }
    
    private void addPortfolioItem(Portfolio element)
    {
        JMenuItem item = new JMenuItem(element.getName());
        item.addActionListener(new PortfolioListener(element));
        accountsMenu.add(item);
        // Also listens for this portfolio's worth changes, which drive the worth balloons in
        // propertyChange.
        element.addPropertyChangeListener(Portfolio.TOTALWORTH, this);
    }
    private void removePortfolioItem(Portfolio element)
    {
        // The reverse of addPortfolioItem: the item that opens this portfolio, and its listener.
        for (int i = accountsMenu.getItemCount() - 1; i >= 0; i--)
        {
            ActionListener[] listeners = accountsMenu.getItem(i).getActionListeners();
            if ((listeners.length > 0) && (((PortfolioListener) listeners[0]).target == element))
                accountsMenu.remove(i);
        }
        element.removePropertyChangeListener(Portfolio.TOTALWORTH, this);
    }
    private JMenuItem addTrayMenuItem(SwingTrayPopup popup, String label, String command)
    {
        JMenuItem item = new JMenuItem(label);
        item.addActionListener(this);
        item.setActionCommand(command);
        popup.add(item);
        return item;
    }
    
    public synchronized void balloonChanged(TrayBalloonEvent evt)
    {
        // The mask bits are tested in this order, so only the first matching branch runs.
        if ( (evt.getMask() & 2) != 0)
            items.clear();
        else if ( (evt.getMask() & 8) != 0)
        {
            if (!items.isEmpty())
                items.remove(0);
            // Drops the finished head, then shows whatever is next.
            showNextBalloon();
        }
        else if ( (evt.getMask() & 4) != 0)
        {
            Object activeObject = null;
            if (!items.isEmpty())
            {
                activeObject = ((BalloonItem) items.get(0)).target;
                items.remove(0);
            }
            // Balloons with no target, such as the league ones, only advance the queue.
            if (activeObject instanceof Portfolio)
            {
                JFrame window = new PortfolioWindow( (Portfolio) activeObject);
                window.show();                    
            }
            else if (activeObject instanceof Celebrity)
                CelebWindow.showCelebrity( (Celebrity) activeObject);
            showNextBalloon();
        }
    }
    
    private void build()
    {
        try
        {
            // Any exception below leaves trayIcon null if it is thrown before the assignment, and
            // the constructor then throws UnsatisfiedLinkError.
            WindowsTrayIcon.initTrayIcon("BriveVel");
            trayIcon = new WindowsTrayIcon(idleImage, ICON_WIDTH, ICON_HEIGHT);
            trayIcon.setVisible(true);
            
            trayIcon.addMouseListener(new MouseAdapter()
            {                
                public void mousePressed(MouseEvent event)
                {
                    // Only a left-button press with a click count of 2 opens the accounts window;
                    // it goes through actionPerformed like the menu item.
                    if ( ((event.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) && (event.getClickCount() == 2))
                    {
                        actionPerformed(new ActionEvent(event.getSource(), event.getID(), Launcher.ACCOUNTS));
                    }
                }
            });
            // The tray's own action events reach actionPerformed, where those without a command
            // are ignored.
            trayIcon.addActionListener(this);
            trayIcon.addBalloonListener(this);
            
            SwingTrayPopup popup = new SwingTrayPopup();
            addTrayMenuItem(popup, "Open Accounts", Launcher.ACCOUNTS);
            addTrayMenuItem(popup, "Open Celebrities", Launcher.CELEBRITIES);
            addTrayMenuItem(popup, "Open Settings", Launcher.SETTINGS);
            addTrayMenuItem(popup, "Open Command Monitor", Launcher.MONITOR);
            popup.addSeparator();
            accountsMenu = new JMenu("Accounts");
            Iterator iter = manager.getPortfolios().iterator();
            while (iter.hasNext())
            {
                Portfolio element = (Portfolio) iter.next();
                addPortfolioItem(element);
            }
            popup.add(accountsMenu);
            popup.addSeparator();
            
            balloonItem = new JCheckBoxMenuItem("Balloons Enabled", UIPreferences.getPreferences().isBalloonsEnabled());
            balloonItem.addActionListener(this);
            balloonItem.setActionCommand(BALLOON_ENABLED);
            popup.add(balloonItem);
            
            addTrayMenuItem(popup, "Shutdown", Launcher.SHUTDOWN);
            // Kept so setEngineChange can relabel it Pause or Resume.
            pauseItem = addTrayMenuItem(popup, "Pause", PAUSED);
            popup.setTrayIcon(trayIcon);
            
            popup.addPopupMenuListener(new PopupMenuListener()
            {
                public void popupMenuCanceled(PopupMenuEvent event)
                {
                }
                public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
                {
                }
                public void popupMenuWillBecomeVisible(PopupMenuEvent event)
                {
                    // Refreshes the checkbox from the stored preference each time the menu opens,
                    // so it matches even if the preference was changed without this menu.
                    balloonItem.setSelected(UIPreferences.getPreferences().isBalloonsEnabled());
                }
            });
        }
        catch (TrayIconException e)
        {
            logger.error("Problem creating tray icon", e);
        }
        catch (InterruptedException e)
        {
            logger.error("Interupted whilst creating tray icon", e);
        }
    }
    
    
    private void engineError(QueueItem item, Exception e)
    {
        StringBuffer message = new StringBuffer();
        String source = null;
        String eClass = e.getClass().getName();
        // Runtime exceptions show the simple class name with the full stack trace; others show the
        // simple class name and the message, which reads "null" when there is none.
        if (e instanceof RuntimeException)
        {
            StringWriter stack = new StringWriter();
            e.printStackTrace(new PrintWriter(stack));
            source = eClass.substring(eClass.lastIndexOf('.') + 1) + ": " + stack.toString();
        }
        else
            source = eClass.substring(eClass.lastIndexOf('.') + 1) + ": " + e.getMessage();
        
        //Turn the message into lines
        while (source.length() > LINE_LENGTH)
        {
            // The break goes at the first newline if it falls within LINE_LENGTH, else at the
            // earlier of that newline and the first space at or after LINE_LENGTH. For example, a
            // 60-character line with no newline and a space at 45 gives 45 characters, a line
            // break, then the 14 characters after the space.
            int idx = source.indexOf('\n');
            int spaceIdx = source.indexOf(' ', LINE_LENGTH);
            if (idx < 0)
                idx = spaceIdx;
            else if (idx > LINE_LENGTH)
                idx = spaceIdx < idx ? spaceIdx : idx;
            
            // With no newline and no later space (idx of -1), or a newline at index 0, the rest is
            // appended whole and the loop ends.
            if (idx > 0)
            {
                message.append(source.substring(0, idx));
                message.append("\n");
                source = source.substring(idx + 1);
            }
            else
            {
                message.append(source);
                source = "";
            }
        }
        message.append(source);
        Object[] options = { "Continue", "Pause" };
        int result = JOptionPane.showOptionDialog(null, message.toString(),
            "Error executing " + item.getDescription(), 
            JOptionPane.YES_NO_OPTION,
            JOptionPane.ERROR_MESSAGE, null, options, options[0]);
        // Index 1 is the Pause option; closing the dialog returns neither 0 nor 1 and so counts as
        // Continue.
        if (result == 1)
            manager.getEngine().setPaused(true);            
    }
    private Image prepareCombinedImage(Image backgroundImage, String iconPath)
    {
        Image result = backgroundImage;
        // Loaded through the system class loader; when the resource is missing, the plain
        // background image is returned and the state shows no overlay.
        URL overlayURL = ClassLoader.getSystemResource(iconPath);
        if (overlayURL != null)
        {
            // Background first, then overlay, both at the origin of a 16x16 image with alpha, so
            // transparent overlay pixels let the background show through.
            BufferedImage combined = new BufferedImage(ICON_WIDTH, ICON_HEIGHT, BufferedImage.TYPE_4BYTE_ABGR);
            result = combined;
            Graphics2D biContext = combined.createGraphics();
            biContext.drawImage(backgroundImage, 0, 0, null);
            Image overlayImage = Toolkit.getDefaultToolkit().getImage(overlayURL);
            //We create an image icon just to get it to load completely
            overlayImage = new ImageIcon(overlayImage).getImage();
            biContext.drawImage(overlayImage,  0, 0, null);
        }
        else
        {
            logger.error("Failed to find image URL " + iconPath);
        }
        return result;
    }
    
    public void propertyChange(PropertyChangeEvent event)
    {
        String propName = event.getPropertyName();
        // Portfolio events only update the Accounts menu. League and celebrity events queue
        // balloons, and only celebrity balloons carry a target that a click opens.
        if (CelebrityManager.NEWPORTFOLIO.equals(propName))
        {
            addPortfolioItem((Portfolio) event.getNewValue());
        }
        else if (CelebrityManager.OLDPORTFOLIO.equals(propName))
        {
            removePortfolioItem((Portfolio) event.getNewValue());
        }
        else if (CelebrityManager.NEWLEAGUE.equals(propName))
        {
            MiniLeague league = (MiniLeague) event.getNewValue();
            StringBuffer message = new StringBuffer();
            message.append("Mini league ");
            message.append(league.getName());
            message.append(" has been added");
            showBalloon("New Mini League", message.toString(), TrayIcon.INFO, null);
        }
        else if (CelebrityManager.OLDLEAGUE.equals(propName))
        {
            MiniLeague league = (MiniLeague) event.getNewValue();
            StringBuffer message = new StringBuffer();
            message.append("Mini league ");
            message.append(league.getName());
            message.append(" has been removed");
            showBalloon("Removed Mini League", message.toString(), TrayIcon.INFO, null);
        }
        else if (CelebrityManager.CELEB_LISTED.equals(propName))
        {
            Celebrity celeb = (Celebrity) event.getNewValue();
            StringBuffer message = new StringBuffer();
            message.append(celeb.getName());
            message.append(" has been added at price ");
            message.append(celeb.getSharePrice());
            message.append(". Click here to view.");
            showBalloon("New Listed Celebrity", message.toString(), TrayIcon.INFO, celeb);
        }
        else if (CelebrityManager.CELEB_DELISTED.equals(propName))
        {
            Celebrity celeb = (Celebrity) event.getNewValue();
            StringBuffer message = new StringBuffer();
            message.append(celeb.getName());
            message.append(" has been de-listed");
            showBalloon("Delisted Celebrity", message.toString(), TrayIcon.INFO, celeb);            
        }
        else if (Celebrity.POTENTIALDIVIDEND.equals(propName))
        {
            // Dividend and worth balloons each have their own preference, checked here before a
            // balloon is queued; the general balloon switch is checked later in showNextBalloon.
            if (UIPreferences.getPreferences().isDivBalloonsEnabled())
            {
                Celebrity celeb = (Celebrity) event.getSource();
                double oldDiv = 0;
                // A missing old value counts as 0; the values arrive as Float.
                if (event.getOldValue() != null)
                    oldDiv = ((Float)event.getOldValue()).floatValue();
                double newDiv = ((Float)event.getNewValue()).floatValue();
                // A new dividend of zero raises no balloon.
                if (newDiv != 0)
                {
                    StringBuffer message = new StringBuffer();
                    message.append(celeb.getName());
                    if ((oldDiv == 0) || (oldDiv > newDiv)) 
                        message.append(" dividend started at ");
                    else
                    {
                        message.append(" dividend increased by ");
                        message.append(UIHelper.CURRENCY.format(newDiv - oldDiv));
                        message.append(" to ");
                    }
                    message.append(UIHelper.CURRENCY.format(newDiv));
                    showBalloon("Dividend on Celebrity", message.toString(), TrayIcon.INFO, celeb);
                }
            }
        }
        else if (Portfolio.TOTALWORTH.equals(propName))
        {
            if (UIPreferences.getPreferences().isWorthBallonsEnabled())
            {
                // A rise is INFO; a fall or an unchanged worth is WARNING. For example, 100 to 90
                // reads "decreased by" 10 "to" 90.
                int type = INFO;
                Portfolio source = (Portfolio) event.getSource();
                double oldWorth = 0;
                if (event.getOldValue() != null)
                    oldWorth = ((Float)event.getOldValue()).floatValue();
                double newWorth = ((Float)event.getNewValue()).floatValue();
                StringBuffer message = new StringBuffer();
                message.append("Portfolio has ");
                if (newWorth > oldWorth)
                {
                    message.append("increased by ");
                    message.append(UIHelper.CURRENCY.format(newWorth - oldWorth));
                }
                else
                {
                    message.append("decreased by ");
                    message.append(UIHelper.CURRENCY.format(oldWorth - newWorth));
                    type = WARNING;
                }
                message.append(" to ");
                message.append(UIHelper.CURRENCY.format(newWorth));
                message.append(". Click here to see Portfolio.");
                showBalloon("Portfolio: " + source.getName() + " price change", message.toString(), type, source);
            }
        }
    }
    
    private void setEngineChange(int newState, QueueItem newItem)
    {
        try
        {
            String tooltip = "";
            if (newState != currentState)
            {
                Image newImage = null;
                // A recognised state sets its image and tooltip; any other state still resets the
                // label to Pause.
                String command = "Pause";
                // Any other state keeps the image but is recorded.
                if (newState == CommandEngineListener.IDLE)
                {
                    tooltip = "Idle";
                    newImage = idleImage;
                }
                else if (newState == CommandEngineListener.PROCESSING)
                {
                    newImage = processingImage;
                    // Needs a non-null item whenever the state is PROCESSING.
                    tooltip = "Processing - " + newItem.getDescription();
                }
                else if (newState == CommandEngineListener.PAUSED)
                {
                    newImage = pausedImage;
                    tooltip = "Paused";
                    command = "Resume";
                }
                if (newImage != null)
                {
                    trayIcon.setImage(newImage, ICON_WIDTH, ICON_HEIGHT);
                }
                pauseItem.setText(command);
                currentState = newState;
            }
            else if (newState == CommandEngineListener.PROCESSING)
            {
                // Staying in PROCESSING with a new item updates only the tooltip with that item's
                // description.
                tooltip = "Processing - " + newItem.getDescription();
            }
            if (tooltip != null)
                trayIcon.setToolTipText("BriveVel - "+ tooltip);
        }
        catch (InterruptedException e)
        {
            logger.error("Problem setting icon", e);
        }
        catch (TrayIconException e)
        {
            logger.error("Problem setting icon", e);
        }
    }
    /**
     * Queues a balloon with no target, so clicking it only advances the queue.
     */
    public void showBalloon(String title, String message, int type)
    {
        showBalloon(title, message, type, null);
    }
    private synchronized void showBalloon(String title, String message, int type, Object target)
    {
        items.add(new BalloonItem(type, target, message, title));
        // Shown at once only when the queue was empty; otherwise it waits until balloonChanged
        // removes the ones ahead of it.
        if (items.size() == 1)
        {
            showNextBalloon();
        }
    }
    
    private synchronized void showNextBalloon()
    {
        if (!items.isEmpty())
        {
            if (!UIPreferences.getPreferences().isBalloonsEnabled())
                items.clear();
            else
            {
                BalloonItem next = (BalloonItem) items.get(0);
                try
                {
                    String title = next.title;
                    // The count is of the balloons after the one shown, so two queued items read
                    // "(1 more)".
                    if (items.size() > 1)
                        title += " (" + (items.size() - 1) + " more)";
                    trayIcon.showBalloon(next.message, title, 150, next.type);
                }
                catch (TrayIconException e)
                {
                    logger.error("Problem displaying ballon", e);
                }
            }
        }        
    }
        
    public void shutdown()
    {
        if (trayIcon != null)
        {
            trayIcon.setVisible(false);
            manager.removePropertyChangeListener(this);
            manager.getEngine().removeListener(engineListener);
        }
    }
    
    /**
     * One queued notification; target is the portfolio or celebrity opened when the balloon is
     * clicked, or null.
     */
    private static class BalloonItem
    {
        String message;
        Object target;
        String title;
        int type;
        
        public BalloonItem(int type, Object target, String message, String title)
        {
            super();
            this.type = type;
            this.target = target;
            this.message = message;
            this.title = title;
        }
    }
    /**
     * Listens for clicks on individual portfolios
     *
     */
    private static class PortfolioListener implements ActionListener
    {
        private Portfolio target;
        PortfolioListener(Portfolio display)
        {
            this.target = display;
        }
        public void actionPerformed(ActionEvent event)
        {
            // Opens a new window on each click.
            JFrame window = new PortfolioWindow(target);
            window.show();
        }
    }

}
