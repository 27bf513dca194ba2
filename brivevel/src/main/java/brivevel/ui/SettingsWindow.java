/*
 * Edits the manager's three refresh intervals, in minutes, and the three balloon preferences,
 * reading their current values once when the window is built. Nothing is written until OK, which
 * pushes the spinner values to the manager and the checkbox states to UIPreferences; Cancel or
 * closing the frame disposes the window and leaves everything unchanged.
 */
package brivevel.ui;

import brivevel.data.CelebrityManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/**
 * Window for the refresh intervals of the manager and the balloon choices.
 * The manager ignores intervals under its minimums.
 */
public class SettingsWindow extends JFrame implements ActionListener {
    private static final String OK = "OK";
    private static final String CANCEL = "Cancel";

    private CelebrityManager manager;

    /**
     * Models built by addInterval and read back in actionPerformed when OK is pressed.
     */
    private SpinnerNumberModel celebrityRefresh;
    private SpinnerNumberModel activeRefresh;
    private SpinnerNumberModel portfolioRefresh;

    /**
     * Start from the stored preferences; their states are written back only on OK.
     */
    private JCheckBox balloons;
    private JCheckBox divBalloons;
    private JCheckBox worthBalloons;

    public SettingsWindow(final CelebrityManager source) {
        setTitle("Settings");
        setIconImage(Launcher.getMainImage());
        manager = source;
        UIPreferences preferences = UIPreferences.getPreferences();
        Border inner = BorderFactory.createEtchedBorder();

        JPanel intervals = new JPanel(new GridLayout(0, 2));
        intervals.setBorder(BorderFactory.createTitledBorder(inner, "Refresh (minutes)"));
        // Each manager value must lie within 1 to 1440, or the SpinnerNumberModel constructor
        // throws IllegalArgumentException and the window is not built.
        celebrityRefresh = addInterval(intervals, "Celebrities:", manager.getCelebrityRefresh());
        activeRefresh = addInterval(intervals, "Active celebrities:", manager.getActiveCelebrityRefresh());
        portfolioRefresh = addInterval(intervals, "Portfolios:", manager.getPortfolioRefresh());

        JPanel choices = new JPanel(new GridLayout(0, 1));
        choices.setBorder(BorderFactory.createTitledBorder(inner, "Balloons"));
        balloons = new JCheckBox("Balloons enabled", preferences.isBalloonsEnabled());
        choices.add(balloons);
        divBalloons = new JCheckBox("Dividend balloons", preferences.isDivBalloonsEnabled());
        choices.add(divBalloons);
        worthBalloons = new JCheckBox("Worth balloons", preferences.isWorthBallonsEnabled());
        choices.add(worthBalloons);

        JPanel buttons = new JPanel();
        JButton button = new JButton("OK");
        button.setActionCommand(OK);
        button.addActionListener(this);
        buttons.add(button);
        button = new JButton("Cancel");
        button.setActionCommand(CANCEL);
        button.addActionListener(this);
        buttons.add(button);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(intervals, BorderLayout.NORTH);
        panel.add(choices, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(panel);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pack();
    }

    private SpinnerNumberModel addInterval(final JPanel panel, final String label, final int value) {
        // Limits the spinner to 1 to 24 * 60 = 1440 minutes, one day, in steps of one minute.
        SpinnerNumberModel model = new SpinnerNumberModel(value, 1, 24 * 60, 1);
        panel.add(new JLabel(label));
        panel.add(new JSpinner(model));
        return model;
    }

    public void actionPerformed(final ActionEvent event) {
        if (OK.equals(event.getActionCommand())) {
            // intValue loses nothing here, since each model holds whole numbers from 1 to 1440.
            manager.setCelebrityRefresh(celebrityRefresh.getNumber().intValue());
            manager.setActiveCelebrityRefresh(activeRefresh.getNumber().intValue());
            manager.setPortfolioRefresh(portfolioRefresh.getNumber().intValue());
            UIPreferences preferences = UIPreferences.getPreferences();
            preferences.setBalloonsEnabled(balloons.isSelected());
            preferences.setDivBalloonsEnabled(divBalloons.isSelected());
            preferences.setWorthBallonsEnabled(worthBalloons.isSelected());
        }
        // Reached for both OK and Cancel, so either button closes the window.
        dispose();
    }
}
