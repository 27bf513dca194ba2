package brivevel.ui;

import brivevel.data.Monitorable;
import brivevel.ui.util.SortedTableModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A SortedTableModel which is able to monitor Monitorable implementations.
 * @see Monitorable
 */
public abstract class MonitorableTableModel extends SortedTableModel
implements PropertyChangeListener {
  /**Used to initialize the table model
   *
   */
  public static class ColumnSpec {
    private String name;
    private String description;
    private String propertyName;
    private Class type;
    /**create a ColumnSpec
     * @param newName the column name.
     * @param newType the column type.
     * @param longName the column long description.
     * @param newPropName the corresponding property name (used to listen for changes).
     */
    public ColumnSpec(String newName, Class newType, String longName,
        String newPropName) {
      name = newName;
      type = newType;
      description = longName;
      propertyName = newPropName;
    }
  }

  private ColumnSpec[] columns;

  /**Create a new MonitorableTableModel
   * @param specs the Columns specification.
   */
  public MonitorableTableModel(ColumnSpec[] specs) {
    columns = specs;
  }

  /* (non-Javadoc)
   * @see brivevel.ui.util.SortedTableModel#addObject
   */
  public int addObject(Monitorable newObject) {
    // Listener is attached before insertion so no change is missed once the row exists.
    newObject.addPropertyChangeListener(this);
    return super.addObject(newObject);
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnClass(int)
   */
  public Class getColumnClass(int column) {
    // Column index must be within the specs array; otherwise an ArrayIndexOutOfBoundsException is
    // thrown.
    return columns[column].type;
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  public int getColumnCount() {
    return columns.length;
  }

  /**Returns the long description of a column
   * @param column the column index.
   * @return the column description.
   */
  public String getColumnDescription(int column) {
    return columns[column].description;
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnName(int)
   */
  public String getColumnName(int column) {
    return columns[column].name;
  }

  /* (non-Javadoc)
   * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
   */
  public void propertyChange(PropertyChangeEvent event) {
    // Events from objects no longer in the model give a negative id and are ignored.
    int idx = getRowId(event.getSource());
    if (idx >= 0) {
      String propName = event.getPropertyName();
      int col;
      for (col = 0; col < columns.length; col++) {
        // The first column whose property name matches wins; an unmatched property leaves col
        // equal to the length and no cell is updated. A null property name throws here.
        if (propName.equals(columns[col].propertyName)) {
          break;
        }
      }
      if (col < columns.length) {
        cellUpdated(idx, col);
      }
    }
  }

  /* (non-Javadoc)
   * @see brivevel.ui.util.SortedTableModel#release()
   */
  public void release() {
    // Listeners are removed before the superclass release, while the rows are still reachable
    // through getRow.
    for (int i = 0; i < getRowCount(); i++) {
      Monitorable element = (Monitorable) getRow(i);
      element.removePropertyChangeListener(this);
    }
    super.release();
  }

  /* (non-Javadoc)
   * @see brivevel.ui.util.SortedTableModel#removeObject
   */
  public int removeObject(Monitorable object) {
    int idx = super.removeObject(object);
    // Only objects actually held by the model are unregistered, so a negative index leaves
    // listeners untouched.
    if (idx >= 0) {
      object.removePropertyChangeListener(this);
    }
    return idx;
  }
}
