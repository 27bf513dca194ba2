package brivevel.ui;

import brivevel.data.ChangableValue;

import java.text.NumberFormat;

import javax.swing.Icon;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * <p>
 * The table cell renderer responsible for displaying the contents of a given
 * changable value.
 * </p>
 * 
 */
public class ChangableValueRenderer extends DefaultTableCellRenderer {

    /** The formatter to use to print the value out. */
    private NumberFormat formatter;

    /**
     * Default constructor. Will use the default number format for generating the
     * string value.
     */
    public ChangableValueRenderer() {
        formatter = UIHelper.NUMBER;
        setHorizontalTextPosition(LEFT);
    }

    /**
     * Constructor method for the renderer.
     * 
     * @param format The format to users when generating the string value.
     */
    public ChangableValueRenderer(NumberFormat format) {
        formatter = format;
        setHorizontalTextPosition(LEFT);
    }

    /**
     * @see javax.swing.table.DefaultTableCellRenderer#setValue(java.lang.Object)
     */
    public void setValue(Object value) {
        // A null value clears both the text and the icon, so a reused renderer never shows stale
        // content from the previous cell.
        String text = "";
        Icon icon = null;
        if (value != null) {
            // Only ChangableValue instances, or subclasses such as the min-max and percent
            // variants, may reach this renderer; anything else throws ClassCastException.
            ChangableValue change = (ChangableValue) value;
            text = formatter.format(change.getValue());
            icon = UIHelper.getChangableValueIcon(change);
        }

        setText(text);
        setIcon(icon);
    }

}
