package brivevel.ui;

import brivevel.data.ChangableMinMaxValue;
import brivevel.data.ChangableValue;

import java.awt.GridBagConstraints;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * UI class with helper functions for various UI creation tasks
 *
 */
public final class UIHelper {

    /**
     * Formatting constants
     */
    public static final NumberFormat CURRENCY = NumberFormat.getCurrencyInstance(Locale.UK);

    /**
     * Uses the default locale and short styles, so date order and 12- or 24-hour time follow the
     * user's settings. Shared by every caller, so changing its pattern changes all date labels.
     */
    public static final DateFormat DATETIME =
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Each icon is null when its gif is missing from the classpath; labels then show text only.
     */
    public static final Icon DOWN_ICON = getIcon("Down");

    public static final Icon HIGHEST_ICON = getIcon("Highest");

    public static final Icon HIGHEST_UP_ICON = getIcon("Highest-Up");

    public static final Icon LOWEST_DOWN_ICON = getIcon("Lowest-Down");

    public static final Icon LOWEST_ICON = getIcon("Lowest");

    /**
     * Configured in the static block below to always show exactly two decimals, for example 3
     * becomes "3.00".
     */
    public static final NumberFormat NUMBER = NumberFormat.getNumberInstance();

    /**
     * Also fixed to two decimals, so 0.12345 formats as "12.35%" instead of the default
     * whole-percent "12%".
     */
    public static final NumberFormat PERCENTAGE = NumberFormat.getPercentInstance();

    public static final Icon UP_ICON = getIcon("Up");

    static {
        NUMBER.setMaximumFractionDigits(2);
        NUMBER.setMinimumFractionDigits(2);

        PERCENTAGE.setMaximumFractionDigits(2);
        PERCENTAGE.setMinimumFractionDigits(2);
    }

    /**
     * Adds a label to a specified grid position in the panel
     *
     * @param panel
     * @param column
     * @param label
     * @return
     */
    public static JLabel addGridLabel(final JPanel panel, final int column, final String label) {
        // Each logical column takes two grid cells, the caption in cell column*2 and the value in
        // column*2+1, so column 1 uses cells 2 and 3.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.EAST;
        c.gridx = column * 2;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.ipadx = 3;
        c.ipady = 3;

        JLabel tag = new JLabel(label);
        tag.setHorizontalAlignment(SwingConstants.LEFT);
        panel.add(tag, c);

        JLabel text = new JLabel();
        text.setHorizontalAlignment(SwingConstants.LEFT);

        c.gridx = column * 2 + 1;
        // REMAINDER ends the row after the value, so every call starts a new row; placing two
        // columns side by side would need another layout.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.ipady = 3;

        panel.add(text, c);
        return text;
    }

    /**
     * Add a label to a panel using gridbag layout
     * @param panel
     * @param label
     * @return
     */
    public static JLabel addGridLabel(final JPanel panel, final String label) {
        return addGridLabel(panel, 0, label);
    }

    /**
     * Gets a value increase-decrease icon  
     * @param change
     * @return
     */
    public static Icon getChangableValueIcon(final ChangableValue change) {
        // Bounds are negative at the minimum, positive at the maximum and zero in between; a plain
        // ChangableValue is always treated as zero.
        int bounds = 0;
        Icon icon = null;
        
        if (change instanceof ChangableMinMaxValue) {
            ChangableMinMaxValue minMaxChange = (ChangableMinMaxValue) change;
            bounds = minMaxChange.isAtBounds();
        }

        // The result is null when the value is unchanged and not at a bound, which clears the
        // label's icon.
        if (change.getIncreasing() == ChangableValue.INCREASING) {
            // increasing
            icon = bounds <= 0 ? UP_ICON : HIGHEST_UP_ICON;
        } else if (change.getIncreasing() == ChangableValue.DECREASING) {
            // decreasing
            icon = bounds >= 0 ? DOWN_ICON : LOWEST_DOWN_ICON;
        } else if (bounds < 0) {
            // at minimum bound
            icon = LOWEST_ICON;
        } else if (bounds > 0) {
            // at maximum bound
            icon = HIGHEST_ICON;
        }

        return icon;
    }

    /**
     * Gets an icon image attempting to load from a file within icons folder
     * @param name Icon name without extension
     * @return The icon image
     */
    public static Icon getIcon(final String name) {
        Icon result = null; 
        // Looked up on the system class loader, so icons must be visible on the application
        // classpath as icons/<name>.gif.
        URL iconURL = ClassLoader.getSystemClassLoader().getResource("icons/" + name +".gif");
        if (iconURL != null) {
            result = new ImageIcon(iconURL);
        }
        return result;
    }
    
    /**
     * Sets a label to a specified value and appropriate increase icon
     * @param label
     * @param value
     */
    public static void setChangeLabel(final JLabel label, final ChangableValue value) {
        NumberFormat format = null;
        if (value != null) {
            format = value.getDefaultFormat();
        }
        // A null value leaves the format null, which is fine because the three-argument method
        // only formats non-null values.
        setChangeLabel(label, format, value);
    }

    /**
     * Sets a label to a specified value, format and appropriate increase icon
     * @param label
     * @param format
     * @param value
     */
    public static void setChangeLabel(final JLabel label,
            final NumberFormat format, final ChangableValue value) {
        String text = "";
        String tooltip = "";
        Icon icon = null;
        if (value != null) {
            // Format must be non-null whenever value is non-null, or this throws.
            text = format.format(value.getValue());
            icon = getChangableValueIcon(value);
            // The tooltip is shown only for a value that has moved; an unchanged value gets an
            // empty tooltip.
            if (value.getIncreasing() != ChangableValue.NOCHANGE) {
                tooltip = value.toString();
            }
        }
        // Text goes to the left of the icon so the arrow sits after the number.
        label.setHorizontalTextPosition(SwingConstants.LEFT);
        label.setText(text);
        label.setIcon(icon);
        label.setToolTipText(tooltip);
    }
    
    /**
     * Sets a label to a formatted date and time
     * @param label
     * @param time
     */
    public static void setDateLabel(final JLabel label,
            final Date time) {
        String text = "";
        if (time != null) {
            text = DATETIME.format(time);
        }
        label.setText(text);
    }

    /**
     * Sets a label to a currency value
     * @param label
     * @param cashValue
     */
    public static void setMoneyLabel(final JLabel label, final float cashValue) {
        // Always UK pounds regardless of the user's locale.
        String text = CURRENCY.format(cashValue);
        label.setText(text);
    }

    /**
     * Sets a label to a currency value
     * @param label
     * @param cashValue
     */
    public static void setMoneyLabel(final JLabel label, final Float cashValue) {
        String text = "";
        if (cashValue != null) {
            text = CURRENCY.format(cashValue);
        }
        label.setText(text);
    }
    
    /**
     * Sets a label to a percentage value
     * @param label
     * @param perc
     */
    public static void setPercentageLabel(final JLabel label,
            final Float perc) {
        String text = "";
        if (perc != null) {
            text = PERCENTAGE.format(perc);
        }
        label.setText(text);
    }

    /**
     * Constructor
     */
    private UIHelper() {
    }

}
