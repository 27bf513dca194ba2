/*
 * Checks the share-price forecast against the time left to the kneecapping day. It also checks how
 * ChangableValue tracks direction and ages back to no change, and how PropertyEventManager holds
 * and merges events while suspended.
 */
package brivevel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class CelebrityTest {
    private static final long HOUR = 60 * 60 * 1000;

    /** The forecast with the kneecapping day a given time away. */
    private static float forecast(Celebrity celeb, long toKneecap) throws Exception {
        // Sets the manager's private kneecapDay by reflection, then calls setUpdated before the
        // forecast is read so that the new day is used.
        Field kneecap = CelebrityManager.class.getDeclaredField("kneecapDay");
        kneecap.setAccessible(true);
        kneecap.set(celeb.getManager(), new Date(System.currentTimeMillis() + toKneecap));
        celeb.setUpdated();
        return celeb.getPredictedSharePrice().getValue();
    }

    @Test
    public void theForecastAddsTheExpectedGrowthToThePrice() throws Exception {
        Celebrity celeb = CelebrityManager.createManager("forecast" + System.nanoTime()).getCelebrity(1);
        celeb.setListingDate(new Date(0));
        celeb.setSharePrice(100f);
        celeb.setGrowthToday(0.05f);
        float rate = celeb.getGrowthHourly().getValue();

        // The last day: 5 whole hours of growth.
        assertEquals(100f * (1 + rate * 5), forecast(celeb, 5 * HOUR + HOUR / 2), 0.001);
        // Three whole days, compounded daily.
        double daily = 1 + rate * 24;
        // 73.5 hours away is expected to give three daily steps of 1 + 24 × rate, multiplied
        // together.
        assertEquals(100f * daily * daily * daily, forecast(celeb, 73 * HOUR + HOUR / 2), 0.01);
    }

    @Test
    public void aChangableValueTracksItsDirectionUntilItIsOld() throws Exception {
        ChangableValue value = new ChangableValue();
        // The first set reports a change but no direction, because there is no earlier value to
        // compare with.
        assertTrue(value.setValue(5f));
        assertEquals(ChangableValue.NOCHANGE, value.getIncreasing());
        value.setValue(7f);
        assertEquals(ChangableValue.INCREASING, value.getIncreasing());
        value.setValue(6f);
        assertEquals(ChangableValue.DECREASING, value.getIncreasing());
        assertEquals(7.0, value.getOldValue(), 0.001);
        // Setting the same 6 again reports no change.
        assertFalse(value.setValue(6f));

        long maximumAge = ChangableValue.getMaximumAge();
        // The maximum age is static and shared, so it is put back in finally. With the age at 0
        // and a 5 ms sleep, resetValue finds the change old and clears the direction.
        ChangableValue.setMaximumAge(0);
        try {
            Thread.sleep(5);
            value.resetValue();
            assertEquals(ChangableValue.NOCHANGE, value.getIncreasing());
        } finally {
            ChangableValue.setMaximumAge(maximumAge);
        }
    }

    @Test
    public void suspendedEventsAreMergedAndFiredOnResume() {
        final List fired = new ArrayList();
        PropertyEventManager events = new PropertyEventManager(this);
        events.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                fired.add(event.getPropertyName() + ":" + event.getOldValue() + ">" + event.getNewValue());
            }
        });
        events.setSuspended(true);
        events.firePropertyChange("Cash", "1", "2");
        events.firePropertyChange("Worth", "10", "20");
        events.firePropertyChange("Cash", "2", "3");
        assertTrue(fired.isEmpty());
        events.setSuspended(false);
        // The two Cash events merge into one that goes from 1 to 3, and it fires after Worth,
        // where its last change came.
        assertEquals("[Worth:10>20, Cash:1>3]", fired.toString());
        events.firePropertyChange("Cash", "3", "4");
        // Once resumed, each event fires straight away.
        assertEquals(3, fired.size());
    }
}
