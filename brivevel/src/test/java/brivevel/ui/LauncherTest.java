/*
 * Drives the started program through its Accounts window as a user would. It adds an account and
 * opens its portfolio, changes that account's password, adds and removes a second account, then
 * shuts down and checks the saved state. The tests share the Accounts window and its table, set
 * once in start. Each test builds on the accounts the one before it left, so the name-ascending
 * method order is needed: the removal expects one existing account, and the shutdown expects
 * exactly one account to be saved.
 */
package brivevel.ui;

import static brivevel.TestSupport.addAccount;
import static brivevel.TestSupport.click;
import static brivevel.TestSupport.field;
import static brivevel.TestSupport.find;
import static brivevel.TestSupport.launch;
import static brivevel.TestSupport.onEdt;
import static brivevel.TestSupport.startSite;
import static brivevel.TestSupport.tray;
import static brivevel.TestSupport.waitFor;
import static brivevel.TestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import brivevel.data.CelebrityManager;
import brivevel.data.Portfolio;

import java.awt.Window;
import java.io.File;
import java.security.Permission;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The program from its start: the Accounts window's jobs, then Shutdown and a new start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {
    /**
     * Shared by every test; set once by start and never replaced.
     */
    private static Window accounts;
    private static JTable table;

    @BeforeClass
    public static void start() throws Exception {
        startSite();
        accounts = launch("web");
        // The first JTable in the Accounts window holds one row per account, and the tests read
        // its column 0 for the account's label.
        table = (JTable) find(accounts, JTable.class, null);
    }


    @Test
    public void test1AddAccountThenOpenIt() throws Exception {
        click(accounts, "Add");
        Window dialog = window("Account details");
        final JTextField name = (JTextField) find(dialog, JTextField.class, null);
        final JPasswordField password = (JPasswordField) find(dialog, JPasswordField.class, null);
        JButton ok = (JButton) find(dialog, JButton.class, "OK");
        onEdt(() -> name.setText("alice"));
        // OK stays disabled while only the name is filled in, and turns on once the password is
        // set too.
        assertFalse(ok.isEnabled());
        onEdt(() -> password.setText("wonder"));
        assertTrue(ok.isEnabled());
        click(dialog, "OK");
        // The row can show before its values do, so the wait also needs column 6 to be filled
        // before the label is checked.
        waitFor("alice's portfolio", () -> table.getRowCount() == 1 && table.getValueAt(0, 6) != null);
        assertEquals("alice - Live", table.getValueAt(0, 0));

        onEdt(() -> table.setRowSelectionInterval(0, 0));
        click(accounts, "Open");
        window("Portfolio - alice - Live");
    }

    @Test
    public void test2NewPasswordKeepsTheUserName() throws Exception {
        onEdt(() -> table.setRowSelectionInterval(0, 0));
        click(accounts, "Password");
        Window dialog = window("Account details");
        final JTextField name = (JTextField) find(dialog, JTextField.class, null);
        final JPasswordField password = (JPasswordField) find(dialog, JPasswordField.class, null);
        assertEquals("alice", name.getText());
        // The dialog reopens with the stored name filled in and locked, so only the password can
        // change.
        assertFalse(name.isEditable());
        onEdt(() -> password.setText("wonder"));
        click(dialog, "OK");
        waitFor("the dialog to close", () -> !dialog.isShowing());
        assertEquals("alice - Live", table.getValueAt(0, 0));
    }

    @Test
    public void test3RemoveAccount() throws Exception {
        addAccount(accounts, "bob", "builder");
        assertEquals(2, table.getRowCount());
        // The tray's private accountsMenu is read reflectively; it must gain and lose items in
        // step with the table.
        final JMenu trayAccounts = (JMenu) field(TrayIcon.class, "accountsMenu", tray());
        assertEquals(2, trayAccounts.getItemCount());
        // The new row may sort before or after the first account, so its index is found from its
        // label.
        int row = table.getValueAt(0, 0).toString().startsWith("bob") ? 0 : 1;
        onEdt(() -> table.setRowSelectionInterval(row, row));
        click(accounts, "Remove");
        click(window("Remove accounts"), "Yes");
        waitFor("bob's row and tray item to go",
                () -> table.getRowCount() == 1 && trayAccounts.getItemCount() == 1);
        assertEquals("alice - Live", table.getValueAt(0, 0));
        assertEquals("alice - Live", trayAccounts.getItem(0).getText());
    }

    @Test
    public void test4ShutdownSavesAndANewStartRestoresTheAccounts() throws Exception {
        // A one-element array lets the anonymous SecurityManager write the status; -1 means no
        // exit has been asked for yet.
        final int[] exit = { -1 };
        // checkPermission allows everything, while checkExit records the status and throws, so
        // Shutdown's exit call fails instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            click(accounts, "Shutdown");
            waitFor("the exit", () -> exit[0] == 0);
        } finally {
            // Removed in finally so that a failed wait does not leave exits blocked for later
            // tests.
            System.setSecurityManager(null);
        }
        assertTrue(new File(System.getProperty("user.home"), "brivevel/default.ser").exists());
        // createManager with no name reads the file saved at shutdown, so it must hold only the
        // one account left after test3.
        CelebrityManager restored = CelebrityManager.createManager();
        assertEquals(1, restored.getPortfolios().size());
        assertEquals("alice", ((Portfolio) restored.getPortfolios().iterator().next()).getUserName());
    }
}
