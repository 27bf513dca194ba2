package brivevel.ui.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * A table model holding one object per row, kept in the order of a chosen
 * column. Rows are in the order they were added until a column is chosen;
 * choosing the same column again reverses the order.
 */
public abstract class SortedTableModel extends AbstractTableModel {

    /** The row objects, in display order. */
    private List rows = new ArrayList();

    /** The column the rows are ordered by, -1 for the order of adding. */
    private int sortColumn = -1;

    /** Whether the order is ascending. */
    private boolean ascending = true;

    /** Orders two rows by the cell values of the sort column, nulls first. */
    private Comparator rowOrder = new Comparator() {
        public int compare(Object first, Object second) {
            // Sort-column values must be Comparable with each other, or sorting throws
            // ClassCastException.
            Comparable firstValue = (Comparable) getCellValue(first, sortColumn);
            Object secondValue = getCellValue(second, sortColumn);
            int result;
            if (firstValue == null) {
                result = (secondValue == null) ? 0 : -1;
            } else if (secondValue == null) {
                result = 1;
            } else {
                result = firstValue.compareTo(secondValue);
            }
            // Negating the result for descending order also moves nulls from first to last.
            return ascending ? result : -result;
        }
    };

    /**
     * Add a row object in its place in the order.
     *
     * @param row the row object.
     * @return the row index it was added at.
     */
    public synchronized int addObject(Object row) {
        // This is a linear scan from the end. With no sort column the row is simply appended.
        int idx = rows.size();
        if (sortColumn >= 0) {
            // After any rows that compare equal, so equal rows keep the order of adding.
            while (idx > 0 && rowOrder.compare(rows.get(idx - 1), row) > 0) {
                idx--;
            }
        }
        rows.add(idx, row);
        fireTableRowsInserted(idx, idx);
        return idx;
    }

    /**
     * Tell the table a cell changed; a change in the sort column puts the rows
     * back in order.
     */
    public synchronized void cellUpdated(int row, int column) {
        if (column == sortColumn) {
            // Any row may move, so the whole table is refreshed rather than one cell.
            Collections.sort(rows, rowOrder);
            fireTableDataChanged();
        } else {
            fireTableCellUpdated(row, column);
        }
    }

    /** @return the value to show in the cell of a row object. */
    protected abstract Object getCellValue(Object row, int column);

    /** @return the long description of a column. */
    public abstract String getColumnDescription(int column);

    public Object getRow(int row) {
        return rows.get(row);
    }

    public int getRowCount() {
        return rows.size();
    }

    /** @return the index of the row object, or -1 if it is not held. */
    public int getRowId(Object row) {
        // Matching uses equals, so an equal but distinct object is found too.
        return rows.indexOf(row);
    }

    public Object getValueAt(int row, int column) {
        return getCellValue(rows.get(row), column);
    }

    /** Drops all the rows. */
    public synchronized void release() {
        rows.clear();
        fireTableDataChanged();
    }

    /**
     * Remove a row object.
     *
     * @return the row index it had, or -1 if it was not held.
     */
    public synchronized int removeObject(Object row) {
        // Only the first equal row is removed.
        int idx = rows.indexOf(row);
        if (idx >= 0) {
            rows.remove(idx);
            fireTableRowsDeleted(idx, idx);
        }
        return idx;
    }

    /** Order the rows by a column, or reverse the order if it is already the sort column. */
    public synchronized void sortByColumn(int column) {
        // A first click on column 2 sorts ascending, a second click on 2 sorts descending, and a
        // click on column 3 sorts ascending again.
        ascending = (column != sortColumn) || !ascending;
        sortColumn = column;
        // The sort is stable, so rows with equal values keep their previous relative order.
        Collections.sort(rows, rowOrder);
        fireTableDataChanged();
    }
}
