/*
 * Modal dialog that asks for a username and password and records whether it was closed with OK.
 * The OK button starts disabled, and a caret listener on both fields enables it only while both
 * hold text. OK sets the state to YES before hiding, while Cancel only hides, so a caller shows
 * the dialog and then checks isComplete before reading getUsername and getPassword.
 */
package brivevel.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 *         User details requester dialog.
 *
 */
public class UserDialog extends JDialog
    implements ActionListener, CaretListener
{
    /**
     * Return value if "OK" is chosen.
     */
    private final static int YES = 1;

    /**
     * Starts disabled, and caretUpdate is the only place that enables it.
     */
    private JButton ok;

    /**
     * Password entry field.
     */
    private JPasswordField password;

    /**
     * Return status of the dialog - either 0 (cancelled), or YES.
     */
    private int state = 0;

    /**
     * Username entry field.
     */
    private JTextField username;

    /**
     * Creates new form UserDialog.
     */
    public UserDialog(String message, String defaultUser)
    {
        super();
        setTitle("Account details");
        setModal(true);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel(message), BorderLayout.NORTH);

        // Create the form
        JPanel fields = new JPanel(new GridLayout(2, 2));
        fields.add(new JLabel("Username"));
        username = new JTextField();

        // A supplied user name is shown read-only, so only the password can be typed; OK stays
        // disabled until a caret event arrives in a field while both have text.
        if (defaultUser != null) {
            username.setText(defaultUser);
            username.setEditable(false);
        }

        fields.add(username);
        fields.add(new JLabel("Password"));
        password = new JPasswordField();
        fields.add(password);
        panel.add(fields, BorderLayout.CENTER);

        // Add a caret listener
        username.addCaretListener(this);
        password.addCaretListener(this);

        // Add the buttons
        JPanel buttons = new JPanel();
        ok = new JButton("OK");
        ok.addActionListener(this);
        ok.setEnabled(false);
        buttons.add(ok);

        JButton cancel = new JButton("Cancel");
        // Cancel hides the dialog without touching state, so isComplete stays false.
        cancel.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    setVisible(false);
                }
            }
        );
        buttons.add(cancel);
        panel.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(panel);
        pack();
    }

    public void actionPerformed(ActionEvent event)
    {
        // The dialog is only registered as a listener on the OK button; the source check still
        // limits completion to that button.
        if (event.getSource() == ok) {
            state = YES;
            setVisible(false);
        }
    }

    /**
     * Runs on every caret move in either field, so the enabled state follows typing and deletion;
     * clearing the password, for example, disables OK again.
     */
    public void caretUpdate(CaretEvent event)
    {
        boolean hasUser = false;

        if (username.getText() != null) {
            hasUser = username.getText().length() != 0;
        }

        boolean hasPassword = false;
        char[] passwordValue = password.getPassword();

        if (passwordValue != null) {
            hasPassword = passwordValue.length != 0;
        }

        ok.setEnabled((hasUser && hasPassword));
    }

    public String getPassword()
    {
        // Builds a new String from the field's char array on each call.
        return new String(password.getPassword());
    }

    public String getUsername()
    {
        return username.getText();
    }

    public boolean isComplete()
    {
        return state == YES;
    }
}
