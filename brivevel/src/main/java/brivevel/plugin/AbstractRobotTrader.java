package brivevel.plugin;

import brivevel.data.Portfolio;
import brivevel.ui.CelebAction;
import brivevel.ui.Launcher;
import brivevel.ui.TrayIcon;
import brivevel.ui.util.StatusbarPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.border.Border;

/**
 * The code used by all robot traders.
 */
public abstract class AbstractRobotTrader implements ActionListener, PortfolioPlugin {
	/** The date format used for messages. */
	private static final DateFormat DATEFORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	/** The robot is in an error status. */
	public static final int ERROR = 5;

	/** The robot is running. */
	public static final int RUNNING = 2;

	/**
	 * Action commands that tell the start and stop buttons apart in actionPerformed.
	 */
	private final static String START = "Start_Robot";

	/** The robot is starting. */
	public static final int STARTING = 1;

	/**
	 * Indexed by the state constants, so IDLE through WAITING must stay 0 to 6 in this order.
	 */
	private static final String[] STATUSMESSAGES = { "Idle", "Starting", "Running", "Stopping", "Stopped", "Error",
			"Waiting" };

	private final static String STOP = "Stop_Robot";

	/** The robot is stopped. */
	public static final int STOPPED = 4;

	/** The robot is stopping. */
	public static final int STOPPING = 3;

	/**
	 * The robot is waiting.
	 */
	public static final int WAITING = 6;

	/**
	 * IDLE is reused as the state after a refused or interrupted start.
	 */
	private static final int IDLE = 0;

	private JPanel contents;

	private JTextArea messages;

	/** The name of the robot trader. */
	private String name;

	private CelebAction startAction;

	private int currentState = IDLE;

	/** The status bar. */
	private StatusbarPanel statusBar;

	private CelebAction stopAction;

	/** Should we prefix lines in the mesage area with time stamp. */
	private boolean timePrefix = false;

	/** The title of the windo. */
	private String title;

	/** The main window for the robot */
	private JFrame window;

	/**
	 * Create a robot implementation. The developer needs to provide the Start /
	 * Stop and name functionality.
	 */
	protected AbstractRobotTrader(String newName) {
		name = newName;

		JPanel topPanel = new JPanel(new BorderLayout());

		JToolBar toolbar = new JToolBar();

		startAction = new CelebAction("Start", "Start the robot processing", START, this);
		startAction.setEnabled(false);
		toolbar.add(startAction);

		stopAction = new CelebAction("Stop", "Stop the robot processing", STOP, this);
		stopAction.setEnabled(false);
		toolbar.add(stopAction);

		topPanel.add(toolbar, BorderLayout.NORTH);

		// Main content.
		Border inner = BorderFactory.createEtchedBorder();

		contents = new JPanel(new BorderLayout());

		messages = new JTextArea();
		messages.setLineWrap(true);
		messages.setWrapStyleWord(true);
		JPanel container = new JPanel(new BorderLayout());
		container.add(new JScrollPane(messages), BorderLayout.CENTER);
		container.setBorder(BorderFactory.createTitledBorder(inner, "Messages"));
		contents.add(container, BorderLayout.CENTER);
		topPanel.add(contents, BorderLayout.CENTER);

		// The status bar.
		statusBar = new StatusbarPanel();

		topPanel.add(statusBar, BorderLayout.SOUTH);

		window = new JFrame();
		window.getContentPane().add(topPanel);
		window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Closing the window disposes it, which stops and shuts the robot down.
		window.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				stop();
				shutdown();
			}
		});
	}

	/**
	 * The start / stop trigger.
	 */
	public void actionPerformed(ActionEvent event) {
		if (START.equals(event.getActionCommand())) {
			setStatus(STARTING, null);

			// start() may set a status itself, and the robot's own thread may already have set
			// one; RUNNING is only set if the state is still STARTING afterwards, and a refused
			// start that set no status falls back to IDLE.
			if (start() && (currentState == STARTING)) {
				// Status has to be set separately as we might have been asked
				// to
				// quit before we got this far.
				setStatus(RUNNING, null);
			} else if (currentState == STARTING) {
				setStatus(IDLE, null);
			}
		} else if (STOP.equals(event.getActionCommand())) {
			setStatus(STOPPING, null);
			stop();
			setStatus(STOPPED, null);
		}
	}

	public final void logMessage(String message) {
		if (timePrefix) {
			// Only the timestamp and a space are appended here; the message follows on the same
			// line.
			messages.append(new StringBuffer().append(DATEFORMAT.format(new Date())).append(" ").toString());
		}
		messages.append(message);
		messages.append("\n");
	}

	public void setContext(Portfolio portfolio) {
		// Start stays disabled until a portfolio is given, because the title and context come from
		// it.
		startAction.setEnabled(true);
		title = new StringBuffer().append("Robot ").append(name).append(" - ").append(portfolio.getUserAlias()).toString();
		window.setTitle(title);
		window.pack();
		window.setSize(300, 400);
		window.show();
	}

	/**
	 * Set the context pane for subclasses. The context pane sits immediately
	 * below the toolbar, allowing subclasses auser interface to set rules and
	 * settings. This has to be called befor the call to setContext().
	 */
	protected final void setContextPane(JPanel contentPane) {
		// contents is set in the constructor, so this check only fails if a superclass constructor
		// calls it early.
		if (contents == null) {
			throw new IllegalStateException(
					"The context pane can not be set until the Robot Trader has been constructed");
		}
		contents.add(contentPane, BorderLayout.NORTH);
		window.pack();
	}

	/** The method to set the status of the robot and log a message. */
	public final void setStatus(int state, String message) {
		// RUNNING and WAITING enable Stop; every other state enables Start.
		boolean running = (state == RUNNING) || (state == WAITING);
		String txt = "Unkwown";
		currentState = state;
		// Out-of-range states keep the "Unkwown" text but are still stored as the current state.
		if (0 <= state && state < STATUSMESSAGES.length) {
			txt = STATUSMESSAGES[state];
		}
		if (message == null) {
			message = "";
		}
		String statusMessage = new StringBuffer().append(txt).append(": ").append(message).toString();
		statusBar.setStatus(statusMessage);

		Launcher.getInstance().displayBalloon(title, statusMessage, (state == ERROR) ? TrayIcon.ERROR : TrayIcon.INFO);
		
		if (state == ERROR) {
			statusBar.setStatusColor(Color.RED);
			// Errors also open a modal dialog, blocking the calling thread until dismissed.
			JOptionPane.showMessageDialog(null, message, new StringBuffer().append(title).append(" - Error").toString(),
					JOptionPane.ERROR_MESSAGE);
		}
		startAction.setEnabled(!running);
		stopAction.setEnabled(running);
	}

	/**
	 * Set the message logger to perfix all lines with the time stamp.
	 */
	protected void setTimePrefix(boolean newPrefix) {
		timePrefix = newPrefix;
	}

	public void shutdown() {
		window.setVisible(false);
	}

	/** The sub-classes start action. */
	public abstract boolean start();

	/** The sub-classes stop action. */
	public abstract void stop();
}
