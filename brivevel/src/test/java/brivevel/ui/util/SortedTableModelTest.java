/*
 * Checks how CelebrityTableModel keeps its rows sorted. It covers sorting by name in both
 * directions, empty cells coming first, sorting by price as prices change, and rows being added
 * and removed. It also checks the positions that row ids and removals report.
 */
package brivevel.ui.util;

import static org.junit.Assert.assertEquals;

import brivevel.data.Celebrity;
import brivevel.data.CelebrityManager;
import brivevel.ui.CelebrityTableModel;

import java.util.Arrays;

import org.junit.Test;

public class SortedTableModelTest {

    /**
     * Joins each row's NAME column, in row order, with single spaces.
     */
    private static String names(SortedTableModel model) {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < model.getRowCount(); i++) {
            names.append(model.getValueAt(i, CelebrityTableModel.NAME)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void rowsKeepTheOrderOfTheChosenColumnAndTheirIds() {
        CelebrityManager manager = CelebrityManager.createManager("sort" + System.nanoTime());
        Celebrity[] celebs = new Celebrity[3];
        String[] names = { "Cara", "Ada", "Ben" };
        for (int i = 0; i < celebs.length; i++) {
            celebs[i] = manager.getCelebrity(i + 1);
            celebs[i].setName(names[i]);
            // Prices of 3, 2 and 1, so price order is the reverse of creation order.
            celebs[i].setSharePrice(3 - i);
        }
        // Only the third celebrity has a growth value; the other two cells stay empty.
        celebs[2].setGrowthToday(0.01f);
        CelebrityTableModel model = new CelebrityTableModel(Arrays.asList(celebs));
        assertEquals("Cara Ada Ben", names(model));

        model.sortByColumn(CelebrityTableModel.NAME);
        assertEquals("Ada Ben Cara", names(model));
        // After the name sort, the first-created celebrity sits at row 2.
        assertEquals(2, model.getRowId(celebs[0]));
        // Sorting the same column again reverses the order.
        model.sortByColumn(CelebrityTableModel.NAME);
        assertEquals("Cara Ben Ada", names(model));

        // Cells with no value come first.
        model.sortByColumn(CelebrityTableModel.GROWTHTODAY);
        assertEquals("Ben", names(model).substring(names(model).lastIndexOf(' ') + 1));

        // A change in the sort column puts the row back in order, and added rows take their place.
        model.sortByColumn(CelebrityTableModel.SHAREPRICE);
        assertEquals("Ben Ada Cara", names(model));
        // Raising the third's price from 1 to 5 moves it from first to last with no new sort call:
        // Ada 2, Cara 3, Ben 5.
        celebs[2].setSharePrice(5f);
        assertEquals("Ada Cara Ben", names(model));
        Celebrity dev = manager.getCelebrity(4);
        dev.setName("Dev");
        dev.setSharePrice(2.5f);
        // 2.5 falls between 2 and 3, so the new row goes in at row 1.
        assertEquals(1, model.addObject(dev));
        assertEquals("Ada Dev Cara Ben", names(model));

        assertEquals(1, model.removeObject(dev));
        // A second removal and a lookup of a removed row both give -1.
        assertEquals(-1, model.removeObject(dev));
        assertEquals(-1, model.getRowId(dev));
        model.release();
        assertEquals(0, model.getRowCount());
    }
}
