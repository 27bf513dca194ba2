/*
 * Modal dialog that pairs a CalendarPanel for the day with a text field for the time of day, and
 * combines the two into one Date on request. OK hides the dialog and marks it accepted, while
 * Cancel only hides it. getDate returns null unless OK was pressed and the time text parses.
 */
package brivevel.ui.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *         A modal dialog for choosing a date and time.
 */
public class DateTimeDialog extends JDialog implements ActionListener {
    // action mneumonics
    private final static String OK = "OK";

    private final static String CANCEL = "Cancel";

    // model
    private boolean state = false;

    /**
     * Its calendar is read directly in getDate, so the day picked in the panel is the day the
     * result uses.
     */
    private CalendarPanel calendarValue;

    /**
     * Field for the time value.
     */
    private JTextField timeField;

    /**
     * Constructor takes the initial date to display.
     * @param targetTime
     */
    public DateTimeDialog(Date targetTime) {
        super();
        setTitle("Purchase Date");
        build(targetTime);
        setModal(true);
        // Runs after build has called pack, so the final size is 250 by 250 rather than the packed
        // size.
        setSize(new Dimension(250, 250));
    }

    private void build(Date targetTime) {
        JPanel topLevel = new JPanel(new BorderLayout(2, 5));
        getContentPane().add(topLevel, BorderLayout.CENTER);
        calendarValue = new CalendarPanel(targetTime);
        topLevel.add(calendarValue, BorderLayout.CENTER);
        // Prefilled using the default locale's default time format, the same format getDate
        // parses, so the initial text can be parsed back.
        timeField =
            new JTextField(DateFormat.getTimeInstance().format(targetTime));

        JPanel baseActionsPanel = new JPanel(new GridLayout(2, 1));
        baseActionsPanel.add(timeField);

        JPanel dialogActionsPanel = new JPanel(new GridLayout(1, 2));
        // buttons to allow users to choose action
        JButton button = new JButton("Ok");
        button.setActionCommand(OK);
        button.addActionListener(this);
        dialogActionsPanel.add(button);

        button = new JButton("Cancel");
        button.setActionCommand(CANCEL);
        button.addActionListener(this);
        dialogActionsPanel.add(button);

        baseActionsPanel.add(dialogActionsPanel);
        topLevel.add(baseActionsPanel, BorderLayout.SOUTH);
        validate();
        pack();
    }

    /**
     * Returns the chosen date value
     * @return
     */
    public Date getDate() {
        Date result = null;
        if (state) {
            String timeTxt = timeField.getText();
            try {
                Date timeOfDay =
                    DateFormat.getTimeInstance().parse(timeTxt);
                // The parsed value carries no chosen date, so day, month and year are taken from
                // the panel's calendar; typing 14:30 with day 15 picked, for example, gives 14:30
                // on day 15 of the shown month and year.
                Calendar cal = Calendar.getInstance();
                cal.setTime(timeOfDay);
                Calendar date = calendarValue.getDate();
                cal.set(Calendar.DATE, date.get(Calendar.DATE));
                cal.set(Calendar.MONTH, date.get(Calendar.MONTH));
                cal.set(Calendar.YEAR, date.get(Calendar.YEAR));
                result = cal.getTime();
            } catch (ParseException e) {
                // A time that does not parse is reported, and getDate returns null, the same as
                // cancelling.
                JOptionPane.showMessageDialog(this, "Time format is wrong", getTitle(), JOptionPane.ERROR_MESSAGE);
            }
        }
        return result;
    }

    /**
     * Gets called when someone presses OK or Cancel
     * @param event
     */
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        // Only OK sets state, so closing the dialog with Cancel or the window frame leaves getDate
        // returning null.
        if (OK.equals(command)) {
            setVisible(false);
            state = true;
        } else if (CANCEL.equals(command)) {
            setVisible(false);
        }
    }
}
