package brivevel.ui.util;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

/**
 *       Renderer for dates.  If the date is within the last 24 hours, then
 * it will be displayed only as a time.  Otherwise, it is displayed as a
 * date/time combo.
 *
 */
public class DateRenderer
    extends DefaultTableCellRenderer
{
    /**
     * Int arithmetic is enough: 86,400,000 fits in an int before widening to long.
     */
    private static final long MILLS_DAY = 1000 * 60 * 60 * 24;

    private DateFormat dateFormat;

    private DateFormat timeFormat;

    /**
     * Default constructor with SHORT date/time format.
     */
    public DateRenderer()
    {
        this(DateFormat.SHORT, DateFormat.SHORT);
    }

    /**
     * Constructor with the date and time formats.
     *
     * @param dateStyle the date style (SHORT, MEDIUM, LONG or FULL)
     * @param timeStyle the time style (SHORT, MEDIUM, LONG or FULL)
     */
    public DateRenderer(int dateStyle, int timeStyle)
    {
        dateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle);
        timeFormat = DateFormat.getTimeInstance(timeStyle);
    }

    /**
     * Sets the value to the label - either a formatted time only or a
     * date/time combo.
     * @param value A date value
     */
    public void setValue(Object value)
    {
        String text = "";
        DateFormat formatter = dateFormat;

        if (value != null) {
            Date dateValue = (Date) value;
            // Future dates give a negative elapsed time, so its size is what is compared.
            long elapsed = System.currentTimeMillis() - dateValue.getTime();

            // This is a rolling 24 hours either side, not a calendar day, so 23:00 yesterday still
            // shows only a time at 09:00 today.
            if (Math.abs(elapsed) < MILLS_DAY) {
                formatter = timeFormat;
            }
            // A non-Date value throws ClassCastException at the cast above.
            text = formatter.format(dateValue);
        }
        setText(text);
    }
}
