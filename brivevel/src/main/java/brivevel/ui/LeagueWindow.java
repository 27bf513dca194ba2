package brivevel.ui;

import brivevel.CelebDataSourceFactory;
import brivevel.FactoryLoader;
import brivevel.data.CelebrityManager;
import brivevel.data.LeagueMember;
import brivevel.data.MiniLeague;
import brivevel.ui.util.SortedTable;
import brivevel.ui.util.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.Border;

/**
 * <p>
 * Window used to display all of the details for the mini leagues.
 * </p>
 * 
 */
public class LeagueWindow extends JFrame {

    /**
     * Table model used to display the details of a league.
     * 
     */
    private static class LeagueMemberModel extends SortedTableModel {

        /** Position of the position column in the table model. */
        private static final int POSN = 0;

        /** Position of the last position column in the table model. */
        private static final int LASTPOSN = 1;

        /** Position of the name column in the table model. */
        private static final int NAME = 2;

        /** Position of the worth column in the table model. */
        private static final int WORTH = 3;

        /** Position of the gain column in the table model. */
        private static final int GAIN = 4;

        /** Position of the mils column in the table model. */
        private static final int MILS = 5;

        /** Number of columns in the table model. */
        private static final int COUNT = 6;

        /**
         * @see brivevel.ui.util.SortedTableModel#getCellValue(java.lang.Object,
         *      int)
         */
        protected Object getCellValue(Object item, int column) {
            Object value = null;

            LeagueMember member = (LeagueMember) item;

            switch (column) {
                case POSN:
                    value = member.getPosition();
                    break;
                case LASTPOSN:
                    value = member.getLastPosition();
                    break;
                case NAME:
                    value = member.getName();
                    break;
                case WORTH:
                    value = member.getWorth();
                    break;
                case GAIN:
                    // The gain is stored as a fraction and shown as a percentage: 0.05 displays as
                    // 5.0. A null gain throws NullPointerException here.
                    value = new Float(member.getGain().floatValue() * 100);
                    break;
                case MILS:
                    value = member.getMillions();
                    break;
                default:
                    value = null;
            }
            return value;
        }

        /**
         * @see brivevel.ui.util.SortedTableModel#getColumnCount()
         */
        public int getColumnCount() {
            // COUNT must stay equal to the number of column constants (0 to 5); columns beyond it
            // are never requested.
            return COUNT;
        }

        /**
         * @see brivevel.ui.util.SortedTableModel#getColumnDescription(int)
         */
        public String getColumnDescription(int column) {
            return null;
        }

        /**
         * @see brivevel.ui.util.SortedTableModel#getColumnName(int)
         */
        public String getColumnName(int column) {
            String value = "Unknown";
            switch (column) {
                case POSN:
                    value = "Position";
                    break;
                case LASTPOSN:
                    value = "Last Position";
                    break;
                case NAME:
                    value = "Name";
                    break;
                case WORTH:
                    value = "Worth";
                    break;
                case MILS:
                    value = "Millions";
                    break;
                case GAIN:
                    value = "% Gain";
                    break;
                default:
                    value = "Unknown";
            }

            return value;
        }

    }

    /**
     * The panel used to display the details of a single league.
     * 
     */
    static class LeaguePanel extends JPanel implements PropertyChangeListener {

        /** League being displayed. */
        private MiniLeague target;

        /** Table model used to drive the display of members. */
        private LeagueMemberModel model;

        /**
         * The container holding the table (so that it can be shown or hidden).
         */
        private JScrollPane tableContainer;

        /**
         * Default constructor method.
         * 
         * @param league The league to display.
         */
        public LeaguePanel(MiniLeague league) {
            super(new BorderLayout());

            target = league;

            JPanel mainPanel = new JPanel(new BorderLayout());

            Border inner = BorderFactory.createEtchedBorder();

            // Zero rows with four columns lets the grid add rows as needed, so the four details
            // items fill a single row.
            JPanel details = new JPanel(new GridLayout(0, 4));
            details.setBorder(BorderFactory.createTitledBorder(inner, "Details"));

            JLabel position = addItem(details, "Position:");
            position.setText(Integer.toString(league.getPosition()));
            JLabel lastPosn = addItem(details, "Last Posn.:");
            lastPosn.setText(Integer.toString(league.getLastPosition()));
            JLabel bestPosn = addItem(details, "Best Posn.:");
            bestPosn.setText(Integer.toString(league.getBestPosition()));
            JLabel gain = addItem(details, "Weekly Gain:");
            // The weekly gain goes through the shared percentage formatter, while member gains in
            // the table are scaled to a percentage by hand.
            gain.setText(UIHelper.PERCENTAGE.format(league.getWeeklyGain()));

            mainPanel.add(details, BorderLayout.NORTH);
            model = new LeagueMemberModel();
            JTable table = new SortedTable(model);
            tableContainer = new JScrollPane(table);
            mainPanel.add(tableContainer, BorderLayout.CENTER);

            add(mainPanel, BorderLayout.CENTER);

            // The panel's name becomes the tab title when it is added to the JTabbedPane.
            setName(target.getName());

            // Members are loaded before the listener is registered, so the initial fill never
            // competes with a change event.
            loadMembers(target.getMembers());
            target.addPropertyChangeListener(this);
        }

        /**
         * Adds a single item to the details area.
         * 
         * @param details Details area.
         * @param label Label to display.
         * @return Label to be filled.
         */
        private JLabel addItem(JPanel details, String label) {
            JPanel container = new JPanel(new GridBagLayout());
            details.add(container);

            return UIHelper.addGridLabel(container, label);
        }

        /**
         * Loads the members up into the table model.
         * 
         * @param members The new members to load into the table.
         */
        private void loadMembers(List members) {
            // Rows are removed from last to first, so removing a row never shifts the index of
            // rows that are still to be removed.
            for (int i = model.getRowCount() - 1; i >= 0; i--) {
                model.removeObject(model.getRow(i));
            }
            Iterator iter = members.iterator();
            while (iter.hasNext()) {
                // Every member must be a LeagueMember, or a ClassCastException is thrown while the
                // table is half filled.
                LeagueMember element = (LeagueMember) iter.next();
                model.addObject(element);
            }
        }

        /**
         * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        public void propertyChange(PropertyChangeEvent event) {
            // Only "members" changes reload the table. The position and gain labels in the details
            // area are never refreshed after construction.
            if (event.getPropertyName().equals(MiniLeague.MEMBERS)) {
                loadMembers((List) event.getNewValue());
            }
        }

        /** Releases the table model and stops listening to the league. */
        public void release() {
            // After release the model is null, so a later members event or loadMembers call would
            // throw NullPointerException.
            model.release();
            model = null;

            // Deregistering from the league lets a closed panel stop receiving league updates and
            // lets it be collected.
            target.removePropertyChangeListener(this);
        }

        /**
         * @param displayTable Whether the members table should be visible.
         */
        public void setDisplayTable(boolean displayTable) {
            tableContainer.setVisible(displayTable);
        }

    }

    /**
     * Test entry point for my testing wannabies out there.
     * 
     * @param args Command line arguments as follows:
     *        <ol>
     *        <li>Data source factory name.</li>
     *        <li>User name.</li>
     *        <li>Password.</li>
     *        </ol>
     */
    public static void main(String[] args) {
        // Exactly three arguments are expected: the factory name, the user name and the password.
        // Fewer arguments throw ArrayIndexOutOfBoundsException.
        CelebDataSourceFactory factory = FactoryLoader.loadFactory(args[0]);

        final CelebrityManager newManager = CelebrityManager.createManager();
        // Unlike Launcher, this test entry point activates the manager before setting the default
        // user and building the window.
        newManager.activate(factory);
        newManager.setDefaultUser(args[1], args[2]);

        JFrame frame = new LeagueWindow(newManager);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                try {
                    newManager.shutdown();
                } catch (IOException ioe) {
                    System.err.println("Problem saving factory "
                            + ioe);
                }
                System.exit(0);
            }
        });
        frame.show();
    }

    /** List of the panels within this window. */
    List leagues;

    /** The tabs of leagues in this window. */
    private JTabbedPane tabs;

    /**
     * Default constructor method.
     * 
     * @param source The source of league details.
     */
    public LeagueWindow(CelebrityManager source) {

        setTitle("Member Mini-Leagues");
        setIconImage(Launcher.getMainImage());

        JPanel panel = new JPanel(new BorderLayout());

        tabs = new JTabbedPane();
        leagues = new ArrayList();
        Iterator known = source.getLeagues().iterator();

        while (known.hasNext()) {
            MiniLeague element = (MiniLeague) known.next();

            LeaguePanel newPanel = new LeaguePanel(element);
            leagues.add(newPanel);
            tabs.add(newPanel);
        }

        panel.add(tabs, BorderLayout.CENTER);

        getContentPane().add(panel);

        pack();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            // Panels are released on windowClosing, before the DISPOSE_ON_CLOSE disposal, so every
            // league listener is removed whenever the user closes the window.
            public void windowClosing(WindowEvent e) {
                Iterator iter = leagues.iterator();
                while (iter.hasNext()) {
                    LeaguePanel element = (LeaguePanel) iter.next();
                    element.release();
                }
            }
        });

        // The fixed size set after pack overrides the packed size.
        setSize(450, 300);

    }

}
