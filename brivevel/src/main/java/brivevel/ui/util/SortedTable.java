package brivevel.ui.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;

/**
 * A table over a SortedTableModel: a click on a column header orders the rows
 * by that column, and the header shows the column's description as its tooltip.
 */
public class SortedTable extends JTable {

    /** Whether a row was selected when the selection last changed. */
    private boolean hasSelection = false;

    public SortedTable(SortedTableModel model) {
        this(null, model);
    }

    public SortedTable(String name, final SortedTableModel model) {
        super(model);
        setName(name);

        getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int column = columnAtPoint(e.getPoint());
                if (column >= 0) {
                    // The view index is converted because the user may drag columns into a
                    // different order than the model's.
                    model.sortByColumn(convertColumnIndexToModel(column));
                }
            }
        });

        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                boolean isSelected = getSelectedRowCount() > 0;
                // Fires only when the selection goes from empty to non-empty or back. Moving from
                // row 2 to row 5 does not call rowSelection.
                if (isSelected != hasSelection) {
                    hasSelection = isSelected;
                    rowSelection(isSelected);
                }
            }
        });
    }

    protected JTableHeader createDefaultTableHeader() {
        return new JTableHeader(columnModel) {
            public String getToolTipText(MouseEvent e) {
                int column = columnAtPoint(e.getPoint());
                String tip = null;
                if (column >= 0) {
                    // The cast assumes the table keeps a SortedTableModel. Any other model throws
                    // here when the header is hovered.
                    tip = ((SortedTableModel) getModel()).getColumnDescription(convertColumnIndexToModel(column));
                }
                return tip;
            }
        };
    }

    /**
     * Called whenever the selection turns empty or non-empty.
     *
     * @param isSelected whether any row is now selected.
     */
    public void rowSelection(boolean isSelected) {
    }

    public void setColumnPreferredWidth(int column, int width) {
        // Column is a view index into the column model, not a model index.
        getColumnModel().getColumn(column).setPreferredWidth(width);
    }
}
