package brivevel.ui;

import brivevel.data.Celebrity;
import brivevel.data.ChangableMinMaxValue;
import brivevel.data.ChangableValue;
import brivevel.data.PercentChangableValue;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * <p>
 * The table model used to display the details of all of the celebrities.
 * </p>
 * 
 */
public class CelebrityTableModel extends MonitorableTableModel {

    /** Position of the name attribute in the set of columns. */
    public static final int NAME = 0;

    /** Position of the share price attribute in the set of columns. */
    public static final int SHAREPRICE = 1;

    /** Position of the dividend attribute in the set of columns. */
    public static final int DIVIDEND = 2;

    /** Position of the yield attribute in the set of columns. */
    public static final int YIELD = 3;

    /** Position of the hourly growth attribute in the set of columns. */
    public static final int GROWTHHOUR = 4;

    /** Position of the growth today attribute in the set of columns. */
    public static final int GROWTHTODAY = 5;

    /** Index of the column to display the growth yesterday value in. */
    public static final int GROWTHYESTERDAY = 6;

    /** Position of the last update attribute in the set of columns. */
    public static final int UPDATED = 7;

    /** The columns to display in this table. */
    private static ColumnSpec[] columns = new ColumnSpec[8];

    static {
        // Array slots are filled by the column constants rather than in order, so the display
        // order follows NAME through UPDATED (0 to 7) no matter how these assignments are
        // arranged. Every index from 0 to 7 must be assigned, or the superclass receives a null
        // column spec.
        columns[NAME] = new ColumnSpec("Name", String.class, "Celebrity Name",
                Celebrity.NAME);
        columns[SHAREPRICE] = new ColumnSpec("Share Price",
                ChangableMinMaxValue.class, "Current share price",
                Celebrity.SHAREPRICE);
        columns[DIVIDEND] = new ColumnSpec("Dividend", ChangableValue.class,
                "Current potential dividend", Celebrity.POTENTIALDIVIDEND);
        columns[UPDATED] = new ColumnSpec("Last Updated", Date.class,
                "Date of last update", Celebrity.UPDATED);
        columns[GROWTHHOUR] = new ColumnSpec("Hourly Growth",
                PercentChangableValue.class, "Hourly growth today",
                Celebrity.GROWTHHOURLY);
        columns[GROWTHTODAY] = new ColumnSpec("Growth Today",
                PercentChangableValue.class,
                "Current percentage growth for today", Celebrity.GROWTHTODAY);
        columns[YIELD] = new ColumnSpec("Yield", PercentChangableValue.class,
                "Yield based on current price and current dividends", Celebrity.YIELD);
        // The fourth argument here differs from the column's title, and it is kept exactly as
        // written.
        columns[GROWTHYESTERDAY] = new ColumnSpec("Growth yesterdat",
                PercentChangableValue.class,
                "Percentage growth in share price yesterday",
                Celebrity.PREDICTEDPRICE);
    }

    /**
     * Default constructor method.
     * 
     * @param celebs The collection of celebrities to display in this table.
     */
    public CelebrityTableModel(Collection celebs) {
        // The column specs go to the superclass before any rows are added, so it knows the column
        // layout when addObject runs.
        super(columns);
        Iterator iter = celebs.iterator();
        while (iter.hasNext()) {
            // Every element must be a Celebrity; any other type throws ClassCastException here. A
            // null collection fails on the iterator call.
            Celebrity element = (Celebrity) iter.next();
            addObject(element);
        }
    }

    /**
     * @see brivevel.ui.MonitorableTableModel#getCellValue(java.lang.Object,
     *      int)
     */
    protected Object getCellValue(Object row, int column) {
        Celebrity item = (Celebrity) row;
        Object value = null;

        // Cases are keyed by the column constants, not by their numeric order. A column index
        // outside 0 to 7 leaves the value null.
        switch (column) {
            case NAME:
                value = item.getName();
                break;
            case SHAREPRICE:
                value = item.getSharePrice();
                break;
            case DIVIDEND:
                value = item.getPotentialDividend();
                break;
            case YIELD:
                value = item.getYield();
                break;
            case GROWTHHOUR:
                value = item.getGrowthHourly();
                break;
            case GROWTHTODAY:
                value = item.getGrowthToday();
                break;
            case GROWTHYESTERDAY:
                // Index 0 of the daily changes is shown in the "growth yesterday" column. When no
                // change is recorded the cell stays null instead of wrapping a null Float.
                Float change = item.getDailyChange(0);
                if (change != null) {
                    value = new PercentChangableValue(change);
                }
                break;
            case UPDATED:
                value = item.getLastUpdate();
                break;
            default:
                break;
        }
        return value;

    }

}
