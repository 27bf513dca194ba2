package brivevel.data;

public class ChangableMinMaxValue extends ChangableValue {
    private static final long serialVersionUID = -3051184835690605814L;

    /** The maximum value. */
    private float maxValue = 999999;

    /** The minimum value. */
    private float minValue = 0;

    /** Create a new value with no initial value. */
    public ChangableMinMaxValue() {
        super();
    }

    public ChangableMinMaxValue(float initalValue) {
        super(initalValue);
    }

    /** Getter for property maxValue.
     * @return Value of property maxValue.
     */
    public float getMaxValue() {
        return maxValue;
    }

    /** Getter for property minValue.
     * @return Value of property minValue.
     */
    public float getMinValue() {
        return minValue;
    }

    /**
     * Report with 0 is a normal value, -1 is at the min bound, +1 is at max bound.
     * @return -1, 0 or +1 depending on the bound reached.
     */
    public int isAtBounds() {
        // Is this at a bound.
        float value = getValue();
        int result = 0;

        // The maximum is checked first, so when both bounds equal the value the result is +1.
        if (value >= maxValue) {
            result = 1;
        } else if (value <= minValue) {
            result = -1;
        }

        return result;
    }

    /** Setter for property maxValue.
     * @param maxValue New value of property maxValue.
     * @return true if the value changed.
     */
    boolean setMaxValue(float maxValue) {
        // Returns true only when the stored maximum actually changes.
        boolean updated = false;

        if (this.maxValue != maxValue) {
            this.maxValue = maxValue;
            updated = true;
        }

        return updated;
    }

    /** Setter for property minValue.
     * @param minValue New value of property minValue.
     */
    void setMinValue(float minValue) {
        if (this.minValue != minValue) {
            this.minValue = minValue;
        }
    }
}
