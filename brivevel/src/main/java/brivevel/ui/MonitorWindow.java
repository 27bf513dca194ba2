/*
 * Shows a command engine's state (idle, paused, or processing with the current command and its
 * start time) above a table of the engine's pending commands. QueueItemModel reads its rows from
 * the list the engine returns as its queue. The window, registered as an engine listener, fires
 * row insert and delete notifications at the indices the engine reports so that the table re-reads
 * that list. The constructor registers first and then fills the status labels from the engine's
 * active item, and closing the window unregisters it.
 */
package brivevel.ui;

import brivevel.command.CommandEngine;
import brivevel.command.CommandEngineListener;
import brivevel.command.QueueItem;
import brivevel.ui.util.DateRenderer;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Display a Monitoring Window it displays the Engine current running task
 * as well as a list of pending tasks.
 * @pattern Observer (CommandEngineListener)
 */
public class MonitorWindow extends JFrame implements CommandEngineListener {
  /**
   * These three labels are written only by stateChange.
   */
  private JLabel currentCommand;
  private JLabel currentStarted;
  private JLabel status;
  private CommandEngine engine;
  private QueueItemModel model;

  /**The QueueItemModel provides a TableModel interface to the command pending queue.
   */
  private static class QueueItemModel extends AbstractTableModel {
    /**
     * TIME is column 0 and COMMAND column 1; any other index yields null for the class, the name
     * and the value.
     */
    private static final int COMMAND = 1;
    private static final int TIME = 0;

    /**
     * Row count and cell values are read from this list on every call and never cached.
     */
    private List queue;
    private final MonitorWindow window;

    /**Create a QueueItemModel.
     * @param window the outer Monitor Window.
     * @param parent the command engine.
     */
    QueueItemModel(MonitorWindow window, CommandEngine parent) {
      this.window = window;
      queue = parent.getQueue();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    public Class getColumnClass(int column) {
      Class result = null;
      if (column == TIME) {
        result = Date.class;
      } else if (column == COMMAND) {
        result = String.class;
      }
      return result;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
      return 2;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int column) {
      String result = null;
      if (column == TIME) {
        result = "Execution Time";
      } else if (column == COMMAND) {
        result = "Command";
      }
      return result;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
      return queue.size();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int column) {
      Object result = null;
      // The row must be below queue.size(), or get throws IndexOutOfBoundsException.
      QueueItem item = (QueueItem) queue.get(row);
      if (column == TIME) {
        result = item.getExecutionTime();
      } else if (column == COMMAND) {
        result = item.getDescription();
      }
      return result;
    }

  }

  /**Creates a new Monitor Window
   * @param target the Engine to monitor.
   */
  public MonitorWindow(CommandEngine target) {
    setTitle("Engine Monitor");
    setIconImage(Launcher.getMainImage());
    engine = target;

    Border inner = BorderFactory.createEtchedBorder();

    JPanel toppanel = new JPanel(new BorderLayout());

    JPanel properties = new JPanel(new GridBagLayout());
    properties.setBorder(
        BorderFactory.createTitledBorder(inner, "Engine Status"));
    // Each call adds a caption and a value label to the grid and returns the value label for
    // stateChange to fill.
    status = UIHelper.addGridLabel(properties, "State:");
    currentCommand = UIHelper.addGridLabel(properties, "Command:");
    currentStarted = UIHelper.addGridLabel(properties, "Started:");
    toppanel.add(properties, BorderLayout.NORTH);

    model = new QueueItemModel(this, engine);
    JTable table = new JTable(model);
    // Applies to the time column because getColumnClass reports Date for it, giving a medium date
    // and time.
    table.setDefaultRenderer(Date.class, new DateRenderer(DateFormat.MEDIUM, DateFormat.MEDIUM));
    TableColumn timeColumn = table.getColumnModel().getColumn(QueueItemModel.TIME);
    // A small preferred width keeps the time column narrow relative to the command column when the
    // table shares out its width.
    timeColumn.setPreferredWidth(20);

    JPanel tableContainer = new JPanel(new BorderLayout());
    tableContainer.setBorder(
        BorderFactory.createTitledBorder(inner, "Queued Commands"));
    tableContainer.add(new JScrollPane(table), BorderLayout.CENTER);

    toppanel.add(tableContainer, BorderLayout.CENTER);

    getContentPane().add(toppanel);
    pack();

    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        close();
      }
    });
    // Replaces the size chosen by pack with a fixed 300 by 300.
    setSize(300, 300);

    // The listener is added before the active item is read, so a state change between the two
    // calls still reaches the window.
    engine.addListener(this);
    QueueItem current = engine.getActiveItem();
    // A null active item shows Idle and any other shows Processing, with that item's description
    // and the current time.
    stateChange((current == null ? IDLE : PROCESSING), current);
  }

  /**Closes the window, unregistering listeners*/
  final void close() {
    // Only detaches from the engine; the frame itself is disposed by DISPOSE_ON_CLOSE.
    engine.removeListener(this);
  }

  /* (non-Javadoc)
   * @see brivevel.command.CommandEngineListener#itemAdded(brivevel.command.QueueItem, int)
   */
  public void itemAdded(QueueItem item, int idx) {
    // The table re-reads size and rows from the queue list, so that list must already contain the
    // item at idx when this fires.
    model.fireTableRowsInserted(idx, idx);
  }

  /* (non-Javadoc)
   * @see brivevel.command.CommandEngineListener#itemRemoved(brivevel.command.QueueItem, int)
   */
  public void itemRemoved(QueueItem item, int idx) {
    // As with insertion, the item must already be gone from the queue list when the deletion
    // fires.
    model.fireTableRowsDeleted(idx, idx);
  }

  /* (non-Javadoc)
   * @see brivevel.command.CommandEngineListener#stateChange(int, brivevel.command.QueueItem)
   */
  public void stateChange(int newState, QueueItem item) {
    // Any state but idle or paused is processing, in which case item must be non-null.
    if (newState == IDLE) {
      // A single space rather than an empty string keeps the label from collapsing to zero height.
      currentCommand.setText(" ");
      currentStarted.setText(" ");
      status.setText("Idle");
    } else if (newState == PAUSED) {
      currentCommand.setText(" ");
      currentStarted.setText(" ");
      status.setText("Paused");
    } else {
      currentCommand.setText(item.getDescription());
      // The start time is when this notification is handled, in the default time style, not a time
      // taken from the item.
      currentStarted.setText(
          DateFormat.getTimeInstance().format(new Date()));
      status.setText("Processing");
    }
  }

  /* (non-Javadoc)
   * @see brivevel.command.CommandEngineListener#errorOccured(brivevel.command.QueueItem, java.lang.Exception)
   */
  public void errorOccured(QueueItem item, Exception e) {
    // No implementation
  }
}
