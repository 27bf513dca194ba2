/*
 * Shows the manager's celebrities in a sortable table, with a toolbar whose three actions all
 * route back through actionPerformed by command string. Selecting rows enables Refresh and
 * Details, and double-clicking or Details opens one CelebWindow per selected row. The window
 * listens to the manager for added and delisted celebrities to keep the table model and the status
 * count current, and on closing it releases the model and unregisters. main builds a manager from
 * command-line arguments and shuts it down before exiting.
 */
package brivevel.ui;

import brivevel.CelebDataSourceFactory;
import brivevel.FactoryLoader;
import brivevel.data.ChangableValue;
import brivevel.data.Celebrity;
import brivevel.data.CelebrityManager;
import brivevel.data.PercentChangableValue;
import brivevel.ui.util.SortedTable;
import brivevel.ui.util.StatusbarPanel;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Display Celebrities for manager
 */
public class CelebritiesWindow extends JFrame implements ActionListener, PropertyChangeListener {
	/**
	 * Money columns 1, 2 and 6 get this preferred width; percentage columns 3, 4 and 5 get
	 * PERC_COLUMN_WIDTH.
	 */
	private static final int 		MONEY_COLUMN_WIDTH = 40;
	private static final int		PERC_COLUMN_WIDTH = 50;

	/**
	 * These command strings are given to each CelebAction and matched in actionPerformed,
	 * separately from the button labels.
	 */
	private static final String REFRESH = "Refresh";
	private static final String DETAILS = "Details";
	private static final String LISTED  = "ListedCelebrities";
	
	private static Logger logger = Logger.getLogger(CelebritiesWindow.class);
	
	CelebrityTableModel celebs;
	private CelebrityManager manager;

	SortedTable table;
	private JScrollPane tableContainer;

	CelebAction    refresh;
	CelebAction	details;

	private StatusbarPanel statusBar;

	public static void main(final String[] args) {
		// main needs at least three arguments: args[0] goes to FactoryLoader and the next two to
		// setDefaultUser; with fewer, ArrayIndexOutOfBoundsException is thrown.
		CelebDataSourceFactory factory = FactoryLoader.loadFactory(args[0]);

		CelebrityManager newManager = CelebrityManager.createManager();
		newManager.activate(factory);
		newManager.setDefaultUser(args[1], args[2]);
		JFrame frame = new CelebritiesWindow(newManager);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent e) {
				// shutdown runs before exit; an IOException is only printed, and the process exits
				// either way. This hook runs alongside the constructor's own closing hook.
				try {
					newManager.shutdown();
				} catch (IOException ioe) {
					System.err.println("Problem saving factory " + ioe);
				}
				System.exit(0);
			}
		});
		frame.show();

	}

	public CelebritiesWindow(final CelebrityManager source) {
		setTitle("Listed Celebrities");
		setIconImage(Launcher.getMainImage());
		manager = source;
		celebs = new CelebrityTableModel(manager.getCelebrities());
		JPanel panel = new JPanel(new BorderLayout());
		JToolBar toolbar = new JToolBar();
		// The action stays disabled until rowSelection reports a selection.
		refresh = new CelebAction("Refresh", "Refresh selected rows", REFRESH, this);
		refresh.setEnabled(false);
		toolbar.add(refresh);
		details =  new CelebAction("Details", "Show Celebrity details", DETAILS, this);
		details.setEnabled(false);
		toolbar.add(details);
		toolbar.add(new CelebAction("Listed", "Display listed/de-listed Celebrities", LISTED, this));
		panel.add(toolbar, BorderLayout.NORTH);

		// The override enables Refresh and Details exactly when rowSelection is passed true.
		table = new SortedTable("Celebrities", celebs) {
			public void rowSelection(final boolean isSelected) {
				refresh.setEnabled(isSelected);
				details.setEnabled(isSelected);
			}
		};
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				// A count of 2 or more opens a detail window for every selected row, not only the
				// clicked one.
				if (e.getClickCount() >= 2) {
					int[] rows = table.getSelectedRows();
					for (int i = 0; i < rows.length; i++) {
						CelebWindow.showCelebrity((Celebrity)celebs.getRow(rows[i]));
					}
				}
			}
		});
		table.setColumnPreferredWidth(0, 120);
		table.setColumnPreferredWidth(1, MONEY_COLUMN_WIDTH);
		table.setColumnPreferredWidth(2, MONEY_COLUMN_WIDTH);
		table.setColumnPreferredWidth(6, MONEY_COLUMN_WIDTH);
		table.setColumnPreferredWidth(3, PERC_COLUMN_WIDTH);
		table.setColumnPreferredWidth(4, PERC_COLUMN_WIDTH);
		table.setColumnPreferredWidth(5, PERC_COLUMN_WIDTH);

		// ChangableValue cells use the renderer's default format, and PercentChangableValue cells
		// use the percentage format.
		table.setDefaultRenderer(ChangableValue.class,
		                          new ChangableValueRenderer());
		table.setDefaultRenderer(PercentChangableValue.class,
		                          new ChangableValueRenderer(UIHelper.PERCENTAGE));

		tableContainer = new JScrollPane(table);
		panel.add(tableContainer, BorderLayout.CENTER);
		statusBar = new StatusbarPanel();
		panel.add(statusBar, BorderLayout.SOUTH);
		getContentPane().add(panel);

		pack();
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent e) {
				CelebritiesWindow.this.windowClosing(e);
			}
		});
		// Registered only after the table model and status bar exist, since propertyChange writes
		// to both.
		manager.addPropertyChangeListener(this);
		statusBar.setStatus("Celebrities " + manager.getCelebrities().size());
		// This explicit size replaces the size chosen by pack.
		setSize(750, 300);
	}

	/**
	 * Afterwards celebs is null, so no handler may touch the model once the window has closed.
	 */
	final void windowClosing(final WindowEvent e) {
		celebs.release();
		celebs = null;
		manager.removePropertyChangeListener(this);
	}

	public void actionPerformed(final ActionEvent event) {
		String actionCommand = event.getActionCommand();
		if (REFRESH.equals(actionCommand)) {
			int[] rows = table.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				Celebrity row = (Celebrity) celebs.getRow(rows[i]);
				row.refresh();
			}
		} else if (DETAILS.equals(actionCommand)) {
			int[] rows = table.getSelectedRows();
			for (int i = 0; i < rows.length; i++) {
				Celebrity row = (Celebrity) celebs.getRow(rows[i]);
				CelebWindow.showCelebrity(row);
			}
		} else if (LISTED.equals(actionCommand)) {
			// A new ListingWindow is created on each click.
			JFrame win = new ListingWindow(manager);
			win.show();
		} else {
			logger.warn("Unknown action " + actionCommand);
		}
	}

	public void propertyChange(final PropertyChangeEvent event) {
		// The event's new value is the added or delisted celebrity, and the count shown is re-read
		// from the manager, not from the table.
		if (CelebrityManager.NEWCELEB.equals(event.getPropertyName())) {
			celebs.addObject((Celebrity) event.getNewValue());
			statusBar.setStatus("Celebrities " + manager.getCelebrities().size());
		} else if (CelebrityManager.CELEB_DELISTED.equals(event.getPropertyName())) {
			celebs.removeObject((Celebrity) event.getNewValue());
			statusBar.setStatus("Celebrities " + manager.getCelebrities().size());
		}
	}

	/**
	 * A negative row id means the celebrity is not in the table, so nothing changes. Otherwise
	 * only that row is selected, and the view scrolls so the row's top-left corner sits at the
	 * viewport origin.
	 */
	public void showCelebrity(final Celebrity celeb) {
		int rowId = celebs.getRowId(celeb);
		if (rowId >= 0) {
			table.setRowSelectionInterval(rowId, rowId);
			Rectangle rowRect = table.getCellRect(rowId, 0, true);
			tableContainer.getViewport().setViewPosition(rowRect.getLocation());
		}
	}
}
