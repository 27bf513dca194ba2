/*
 * Holds one status label filling a lowered-bevel panel, and the two setters change its text and
 * colour.
 */
package brivevel.ui.util;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A status bar showing one line of status text.
 */
public class StatusbarPanel extends JPanel {

    private JLabel status;

    public StatusbarPanel() {
        super(new BorderLayout());
        setBorder(BorderFactory.createLoweredBevelBorder());
        // The text is a single space rather than empty, so the label keeps one line's height
        // before any status is set.
        status = new JLabel(" ");
        add(status, BorderLayout.CENTER);
    }

    public void setStatus(String text) {
        status.setText(text);
    }

    public void setStatusColor(Color color) {
        status.setForeground(color);
    }
}
