package brivevel.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Date;

/**
 * Encapsulate a block of shares held by a celebrity investor.
 */
public class ShareBlock implements Monitorable, PropertyChangeListener, Serializable {
	/** PropertyChangeEvent for when the name of the celebrity changed. */
	public static final String CELEBRITY = "Celebrity Name";

	/**
	 * 604,800,000 milliseconds, which still fits in an int.
	 */
	private static final int MILLISECS_WEEK = 60 * 60 * 24 * 1000 * 7;

	/** PropertyChange event for when the share block quantity changes. */
	public static final String NUMBEROFSHARES = "Number";

	/** 
	 * PropertyChangeEvent for when the predicted dividend value changes.
	 */
	public static final String PREDICTEDDIV = "SharePredDiv";

	/** PropertyChangeEvent when the predicted value changes. */
	public static final String PREDICTEDVALUE = "SharePredValue";

	/** PropertyChangeEvent for when the purchase date of the block changes. */
	public static final String PURCHASED = "Purchased";

	/**
	 * Generated SVUID.
	 */
	private static final long serialVersionUID = 1584948818135591323L;

	private Celebrity celebrity;

	private transient PropertyChangeSupport listeners;

	private int numberOfShares;

	private ShareOwner owner;

	private Float predictedDividend;

	private Float predictedValue;

	private Date purchased;

	/** Construct the block. */
	protected ShareBlock(ShareOwner parent, Celebrity celeb) {
		owner = parent;
		celebrity = celeb;
		purchased = new Date();

		predictedDividend = new Float(0);
		predictedValue = new Float(0);
	}

	/**
	 * Adds an PropertyChangeListener.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	protected void calculatePredictedDividend() {
		ChangableValue totalDiv = celebrity.getPotentialDividend();
		Float newValue = null;

		Date endOfDivWeek = owner.getManager().getDividendDay();

		// The base value is one week.
		long millisToDividend = MILLISECS_WEEK;
		if (purchased != null) {
			// From purchase to the dividend day, capped at one week. A block bought 3.5 days
			// before gets half the weekly dividend; a purchase after the dividend day gives a
			// negative value.
			millisToDividend = (endOfDivWeek.getTime() - purchased.getTime());
			if (millisToDividend > MILLISECS_WEEK) {
				millisToDividend = MILLISECS_WEEK;
			}
		}
		if (totalDiv != null) {
			// Example: dividend 2.0 per share, 10 shares, half a week held gives 2.0 * 10 * 0.5 =
			// 10.0. With no potential dividend the prediction becomes null.
			newValue = new Float((totalDiv.getValue() * numberOfShares * millisToDividend) / (MILLISECS_WEEK * 1.0f));
		}
		// Fires when the value changes, including to null; two nulls in a row fire again because
		// the null check comes first.
		if ((predictedDividend == null) || !predictedDividend.equals(newValue)) {
			Float oldValue = predictedDividend;
			predictedDividend = newValue;
			firePropertyChange(PREDICTEDDIV, oldValue, newValue);
		}
	}

	protected void calculatePredictedValue() {
		ChangableValue newPrice = celebrity.getPredictedSharePrice();
		// A missing predicted price leaves the previous value in place instead of clearing it.
		if (newPrice != null) {
			Float newValue = new Float(newPrice.getValue() * numberOfShares);
			if ((predictedValue == null) || !predictedValue.equals(newValue)) {
				Float oldValue = predictedValue;
				predictedValue = newValue;
				firePropertyChange(PREDICTEDVALUE, oldValue, newValue);
			}
		}
	}

	public Celebrity getCelebrity() {
		return celebrity;
	}

	public int getNumberOfShares() {
		return numberOfShares;
	}

	public ShareOwner getOwner() {
		return owner;
	}

	public Float getPredictedDividend() {
		return predictedDividend;
	}

	public Float getPredictedValue() {
		return predictedValue;
	}

	public Date getPurchased() {
		return purchased;
	}

	/** Initialisation of the block when it comes out of storage. */
	public void init() {
		// Listeners are transient, so a deserialised block has none until init runs; the fire
		// methods skip notification while it is null.
		if (listeners == null) {
			listeners = new PropertyChangeSupport(this);
		}

		// init registers with the celebrity again each time it runs; release must be called to
		// undo it.
		celebrity.addPropertyChangeListener(this);

		// Calculate latest values.
		calculatePredictedDividend();
		calculatePredictedValue();
	}

	public void propertyChange(PropertyChangeEvent event) {
		String propName = event.getPropertyName();
		if (propName.equals(Celebrity.POTENTIALDIVIDEND)) {
			calculatePredictedDividend();
		} else if (propName.equals(Celebrity.PREDICTEDPRICE)) {
			calculatePredictedValue();
		} else if (propName.equals(Celebrity.NAME)) {
			firePropertyChange(CELEBRITY, event.getOldValue(), event.getNewValue());
		}
	}

	/**
	 * Stop listening to the celebrity so that we'll be garbage collected.
	 */
	public void release() {
		celebrity.removePropertyChangeListener(this);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (listeners != null) {
			listeners.removePropertyChangeListener(listener);
		}
	}

	protected void setNumberOfShares(int number) {
		if (numberOfShares != number) {
			int oldValue = numberOfShares;
			numberOfShares = number;
			if (listeners != null) {
				listeners.firePropertyChange(NUMBEROFSHARES, oldValue, number);
			}
			// Both predictions scale with the share count, so they are recomputed after every
			// change.
			calculatePredictedDividend();
			calculatePredictedValue();
		}
	}

	public void setPurchased(Date date) {
		Date endOfDivWeek = owner.getManager().getDividendDay();
		// Throws on a date after the dividend day; a null date throws from the call itself.
		if (date.after(endOfDivWeek)) {
			throw new IllegalArgumentException("Purchased date can not be after dividend week");
		}
		// Assumes purchased is not null, which the constructor ensures.
		if (!purchased.equals(date)) {
			Date oldValue = purchased;
			purchased = date;
			firePropertyChange(PURCHASED, oldValue, date);
			calculatePredictedDividend();
		}
	}

	public String toString() {
		return new StringBuffer().append(celebrity).append(" #").append(numberOfShares).toString();
	}

	protected void firePropertyChange(String property, Object oldValue, Object newValue) {
		if (listeners != null) {
			listeners.firePropertyChange(property, oldValue, newValue);
		}
	}
}
