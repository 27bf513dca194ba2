package brivevel.data;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.util.Date;

public class PurchasedShares extends ShareBlock implements Serializable {
    private static final long serialVersionUID = 1584948818135591321L;

    public static final String COST = "Cost";

    public static final String WORTH = "Worth";

    public static final String PROFIT = "Profit";

    private Float cost;

    private Float profit;

    private Float worth;

    /**
     * Constructs a new purchase of shares for the specified number of the given celebrity for a given price.
     * 
     * @param parent
     *            the portfolio that owns the shares
     * @param celeb
     *            the celebrity whose shares have been bought
     * @param number
     *            the number of shares purchased
     * @param origPrice
     *            the cost of the share block
     */
    public PurchasedShares(Portfolio parent, Celebrity celeb, int number, Float origPrice) {
        super(parent, celeb);
        setNumberOfShares(number, origPrice);
    }

    /**
     * Copy constructor, to make a new instance from an existing one with the same state and purchase time. Note that the new shares will take the owner of the source instance.
     * 
     * @param element
     *            the share block to copy
     */
    protected PurchasedShares(PurchasedShares element) {
        // Copies the cost and purchase time; the purchase Date is copied so the two blocks do not
        // share it.
        this((Portfolio) element.getOwner(), element.getCelebrity(), element.getNumberOfShares(), element.cost);
        setPurchased(new Date(element.getPurchased().getTime()));
    }

    /**
     * Helper method for calculating the values for the worth and profit of this instance
     */
    protected void calculateWorthProfit() {
        // With no share price both worth and profit become null; profit is also null when the cost
        // is unknown.
        ChangableValue share = getCelebrity().getSharePrice();
        Float newValue = null;
        Float newProfit = null;
        if (share != null) {
            double totalValue = share.getValue() * getNumberOfShares();
            if (cost != null) {
                newProfit = new Float(totalValue - cost.floatValue());
            }
            newValue = new Float(totalValue);
        }

        // A null worth fires on every recalculation, even when it stays null.
        if (worth == null || !worth.equals(newValue)) {
            Float oldValue = worth;
            worth = newValue;
            firePropertyChange(WORTH, oldValue, newValue);
        }

        if (profit == null || !profit.equals(newProfit)) {
            Float oldProfit = profit;
            profit = newProfit;
            firePropertyChange(PROFIT, oldProfit, newProfit);
        }

    }

    public Float getCost() {
        return cost;
    }

    public Float getProfit() {
        return profit;
    }

    public Float getWorth() {
        return worth;
    }

    public void init() {
        super.init();

        calculateWorthProfit();
    }

    public void propertyChange(PropertyChangeEvent event) {
        String propName = event.getPropertyName();
        if (propName.equals(Celebrity.SHAREPRICE)) {
            calculateWorthProfit();
        } else {
            super.propertyChange(event);
        }
    }

    /**
     * Setting the count and cost fires Cost and then recomputes worth and profit from the new
     * values.
     */
    void setNumberOfShares(int number, Float newCost) {
        setNumberOfShares(number);

        Float oldCost = cost;
        cost = newCost;
        firePropertyChange(COST, oldCost, newCost);
        calculateWorthProfit();
    }

}
