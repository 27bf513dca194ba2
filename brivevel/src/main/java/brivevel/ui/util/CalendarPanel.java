/*
 * Swing panel that shows one month as a grid of clickable day numbers, with buttons that step a
 * month back or forward and a label showing the long form of the selected date. A single
 * GregorianCalendar holds the selected date: month buttons and day clicks change it, and
 * addMonthInfo rebuilds the six week rows from it whenever the month changes. Day labels share the
 * enclosing panel's mySourceLabel, which turns a press and release on the same label into a
 * selection, and each selection walks the month grid to clear the previous one. Weeks in the grid
 * run Monday to Sunday.
 */
package brivevel.ui.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

/**
 *         A calendar panel for choosing a date
 */
public class CalendarPanel extends JPanel
    implements ActionListener
{
    /**
     * Label for a single day of the month
     */
    static class DayLabel extends JLabel
    {
        /**
         * Panel whose mySourceLabel and month grid this label reads and writes.
         */
        final CalendarPanel calendar;
        /**
         * Non-null exactly while this label is the selected day; isSelected relies on this.
         */
        Border mySelectionBorder;

        /**
         * Constructor
         */
        public DayLabel(final CalendarPanel calendar, int dayDate)
        {
            // The day is shown as its decimal text, which mouseReleased parses back into the day
            // number.
            this(calendar, new Integer(dayDate).toString());
        }

        /**
         * Constructor
         */
        public DayLabel(final CalendarPanel calendar, String dayDate)
        {
            super(dayDate, SwingConstants.CENTER);
            this.calendar = calendar;
            mySelectionBorder = null;

            addMouseListener(
                new MouseAdapter()
                {
                    public void mouseEntered(MouseEvent e)
                    {
                        setBorder();
                    }

                    public void mouseExited(MouseEvent e)
                    {
                        unsetBorder();
                        // Leaving the label clears the pending press, so dragging off before
                        // releasing selects nothing.
                        calendar.mySourceLabel = null;
                    }

                    public void mousePressed(MouseEvent event)
                    {
                        calendar.mySourceLabel = DayLabel.this;
                    }

                    // A non-null source means no exit has happened since the press; the calendar
                    // date is set before select, so the date label and the highlight agree.
                    public void mouseReleased(MouseEvent event)
                    {
                        if (calendar.mySourceLabel != null) {
                            calendar.mySourceLabel = null;
                            calendar.daySelected(new Integer(getText()).intValue());
                            select();
                        }
                    }
                }
            );
        }

        /*
         * Sets the border for select
         */
        final void setBorder()
        {
            // Hover outline: a plain black line, or a black line wrapped round the blue selection
            // border so the selection stays visible.
            if (!isSelected()) {
                setBorder(new LineBorder(Color.black));
            } else {
                setBorder(
                    new CompoundBorder(
                        new LineBorder(Color.black), mySelectionBorder
                    )
                );
            }
        }

        /*
         * Unsets the border
         */
        final void unsetBorder()
        {
            if (isSelected()) {
                setBorder(mySelectionBorder);
            } else {
                setBorder(null);
            }
        }

        /**
         * Select this day and deselect the rest
         */
        public void select()
        {
            // The previous selection is cleared first, so the blue border marks only one day.
            deselectAll(calendar.myMonthPanel);
            mySelectionBorder =
                BorderFactory.createEtchedBorder(Color.blue, Color.blue);
            setBorder(mySelectionBorder);
        }

        /**
         * Recurses into nested containers because day labels sit inside per-week panels, not
         * directly in the month panel.
         */
        private void deselectAll(Component comp)
        {
            Component[] compElems = ((Container) comp).getComponents();
            for (int i = 0; i < compElems.length; i++) {
                if (compElems[i] instanceof DayLabel) {
                    if (((DayLabel) compElems[i]).isSelected()) {
                        ((DayLabel) compElems[i]).deselect();
                    }
                } else if (compElems[i] instanceof Container) {
                    deselectAll(compElems[i]);
                }
            }
        }

        /**
         * Returns if currently selected or not
         * @return
         */
        public boolean isSelected()
        {
            return mySelectionBorder != null;
        }

        private void deselect()
        {
            mySelectionBorder = null;
            setBorder(null);
        }
    }

    /**
     * Set on press and cleared on exit or release; shared by all day labels of this panel.
     */
    DayLabel mySourceLabel = null; // label the mouse was pressed on

    /**
     * Holds the six week-row panels, which are replaced on each month change.
     */
    private JPanel myMonthPanel;

    // constants
    private final static String[] WEEK_DAY_LABELS =
        new String[] {
            "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"
        };

    /**
     * Selected date: its day of month decides which label is selected, and its month and year
     * decide which month the grid shows.
     */
    private GregorianCalendar myCalendar;

    /**
     * Date display label.
     */
    private JLabel myDate;

    /**
     * Next month icon.
     */
    private static Icon stepForwardIcon;

    /**
     * Previous month icon.
     */
    private static Icon stepBackwardIcon;

    // action command names
    private final static String NEXTMONTH = "NextMonth";
    private final static String PREVMONTH = "PrevMonth";

    /**
     * Constructor that takes the initial date
     * @param targetTime
     */
    public CalendarPanel(Date targetTime)
    {
        super();

        // The icons are static and shared by all panels, loaded by the first construction that
        // finds the back icon null; a missing resource leaves the icon null, and its button then
        // shows no image.
        if (stepBackwardIcon == null) {
            URL iconURL = getClass().getClassLoader().getResource("icons/Back.gif");
            if (iconURL != null) {
                stepBackwardIcon = new ImageIcon(iconURL);
            }
            iconURL = getClass().getClassLoader().getResource("icons/Forward.gif");
            if (iconURL != null) {
                stepForwardIcon = new ImageIcon(iconURL);
            }
        }

        myCalendar = new GregorianCalendar();
        myCalendar.setTime(targetTime);

        build();
        myCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
    }

    private void build()
    {
        setLayout(new BorderLayout(2, 5));

        // use this to manage the edges of the border
        Border outside = BorderFactory.createBevelBorder(BevelBorder.RAISED);
        Border inside = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
        setBorder(new CompoundBorder(outside, inside));

        JPanel topPanel = new JPanel(new BorderLayout());
        JButton button = new JButton(stepBackwardIcon);
        button.setToolTipText("Previous Month");
        button.setActionCommand(PREVMONTH);
        button.addActionListener(this);
        topPanel.add(button, BorderLayout.WEST);

        myDate = new JLabel("", SwingConstants.CENTER);
        topPanel.add(myDate, BorderLayout.CENTER);

        button = new JButton(stepForwardIcon);
        button.setActionCommand(NEXTMONTH);
        button.addActionListener(this);
        button.setToolTipText("Next Month");
        topPanel.add(button, BorderLayout.EAST);

        add(topPanel, BorderLayout.NORTH);
        topPanel.add(new JSeparator(), BorderLayout.SOUTH);

        JPanel mainGripPanel = new JPanel(new BorderLayout());

        JPanel weekDaysPanel = new JPanel(new GridLayout(1, 7));
        mainGripPanel.add(weekDaysPanel, BorderLayout.NORTH);

        // Six rows are enough for any month when weeks start on Monday: the worst case, a 31-day
        // month starting on a Sunday, needs 6 leading blanks plus 31 days, which is 37 cells.
        myMonthPanel = new JPanel(new GridLayout(6, 1));
        myMonthPanel.setBackground(Color.white);

        mainGripPanel.add(myMonthPanel, BorderLayout.CENTER);

        add(mainGripPanel, BorderLayout.CENTER);

        for (int i = 0; i < WEEK_DAY_LABELS.length; i++) {

            // add week days to top panel
            weekDaysPanel.add(new JLabel(WEEK_DAY_LABELS[i], SwingConstants.CENTER));
        }

        // set weekends to red
        weekDaysPanel.getComponent(WEEK_DAY_LABELS.length - 2).setForeground(Color.red);
        weekDaysPanel.getComponent(WEEK_DAY_LABELS.length - 1).setForeground(Color.red);

        myCalendar.setFirstDayOfWeek(Calendar.SUNDAY);

        addMonthInfo();
    }

    /**
     * Gets the current date from the picker
     * @return
     */
    public Calendar getDate()
    {
        // Returns the panel's own calendar field, so later clicks or month steps change what the
        // caller holds.
        return myCalendar;
    }

    /**
     * Handle the "Next" or "Back" button click
     */
    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();

        if (NEXTMONTH.equals(command)) {
            // Calendar.add keeps the day of month where it exists and otherwise clamps it to the
            // new month's last day, so day 31 becomes 30 when stepping into a 30-day month; the
            // rebuilt grid then selects that day.
            myCalendar.add(Calendar.MONTH, 1);
            addMonthInfo();
        } else if (PREVMONTH.equals(command)) {
            myCalendar.add(Calendar.MONTH, -1);
            addMonthInfo();
        }
    }

    private void addMonthInfo()
    {
        myMonthPanel.removeAll();

        for (int i = 0; i < 6; i++) {
            JPanel oneWeek = new JPanel(new GridLayout(1, 7));
            myMonthPanel.add(oneWeek);
            oneWeek.setBackground(Color.white);
        }

        Component[] weekPanels = myMonthPanel.getComponents();

        // Only the first row gets leading blanks; addWeek then fills from the first free cell.
        fillWeekGap((Container) weekPanels[0], false);

        // add first week to the UI
        int lastDayInRow = addWeek((Container) weekPanels[0], 1);

        // Each row continues from the day after the previous row's last. Example: a 30-day month
        // starting on a Wednesday gets 2 leading blanks, row one holds days 1 to 5 and returns 6,
        // the next rows hold 6 to 12, 13 to 19 and 20 to 26, and then 27 to 30 returns 31, a step
        // of 4, so 3 trailing blanks are added; the sixth row adds no days and gets 7 blanks.
        for (int i = 1; i < weekPanels.length; i++) {
            int oldDay = lastDayInRow;
            lastDayInRow = addWeek((Container) weekPanels[i], lastDayInRow);

            if ((lastDayInRow - oldDay) < 7) {
                fillWeekGap((Container) weekPanels[i], true);
            }
        }

        updateDateInfo();

        // layout all month days
        revalidate();
    }

    /**
     * With append set, fills the rest of a partly used row up to seven cells; otherwise adds the
     * blanks that come before day 1.
     */
    private void fillWeekGap(Container destination, boolean append)
    {
        int numGaps = 7;

        if (append) {
            numGaps -= destination.getComponents().length;
        } else {
            // leading blanks before the 1st, with weeks starting on Monday
            int setDay = myCalendar.get(Calendar.DATE);
            // The day of month is moved to 1 only to read the weekday of the first, then restored,
            // because it carries the selection.
            myCalendar.set(Calendar.DATE, 1);
            // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so subtracting 2 gives the
            // Monday-based offset: Wednesday (4) gives 2 blanks, Monday (2) gives none, and Sunday
            // (1) gives -1, which wraps to 6.
            numGaps = myCalendar.get(Calendar.DAY_OF_WEEK) - 2;

            if (numGaps < 0) {
                numGaps = 7 + numGaps;
            }

            myCalendar.set(Calendar.DATE, setDay);
        }

        for (int i = 0; i < numGaps; i++) {
            destination.add(new JPanel());
        }
    }

    /**
     * Adds day labels from fromValue into the row's free cells until the row holds seven or the
     * month ends, and returns the next day number not yet placed, which is daysInMonth + 1 once
     * the month is done.
     */
    private int addWeek(Container weekPanel, int fromValue)
    {
        int numComps = weekPanel.getComponents().length;
        int daysInMonth = myCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int today = myCalendar.get(Calendar.DAY_OF_MONTH);

        for (int i = numComps; (i < 7) && (fromValue <= daysInMonth); i++, fromValue++) {
            DayLabel aDay = new DayLabel(this, fromValue);
            weekPanel.add(aDay);

            // The label matching the calendar's current day is selected as it is created, so a
            // rebuilt month shows the selection again.
            if (fromValue == today) {
                aDay.select();
            }
        }

        return fromValue;
    }

    /**
     * Update the date field that displays the currently selected date
     * on the panel
     */
    private void updateDateInfo()
    {
        Date date = myCalendar.getTime();
        String text =
            DateFormat.getDateInstance(DateFormat.LONG).format(date);
        myDate.setText(text);
    }

    final void daySelected(int day)
    {
        // Only the day changes; month and year stay as the grid shows them, so the calendar and
        // the grid stay in step.
        myCalendar.set(Calendar.DATE, day);
        updateDateInfo();
    }
}
