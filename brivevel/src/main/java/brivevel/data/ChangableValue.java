package brivevel.data;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

// A numeric value that remembers its previous value, the direction of its
// last change and when that change happened, so that displays can show both
// the new value and the fact that it has changed.

public class ChangableValue implements Comparable, Serializable
{
   public final static short DECREASING = -1;
   public final static short NOCHANGE = 0;
   public final static short INCREASING = 1;

   /**
    * Marks a value that has never been set, so its first change records no direction.
    */
   private static final int BLANK_TIME =
      -1;
   private static final long MILLIS_MINUTE =
      60 * 1000;
   private static final long serialVersionUID =
      -3051184835690605814L;

   /**
    * Return the time (number of minutes) that a value can last unchanged
    * before it reverts to being marked as unchanged (in a change-highlighting
    * GUI of some kind).
    */
   public static long getMaximumAge()
   {
      // Stored in milliseconds but reported in minutes; the 5400000 default gives 90.
      return maximumAge / MILLIS_MINUTE;
   }
   public static void setFormat(final NumberFormat displayFormat)
   {
      ChangableValue.FORMAT = displayFormat;
   }
   public static void setMaximumAge(final long ageInMinutes)
   {
      // Takes minutes and stores milliseconds, the unit setValue compares against.
      ChangableValue.maximumAge = ageInMinutes * MILLIS_MINUTE;
   }
   private static DateFormat DATEFORMAT =
      DateFormat.getTimeInstance(DateFormat.DEFAULT);
   private static NumberFormat FORMAT = NumberFormat.getNumberInstance();
   private static long maximumAge = 5400000; // 90 minutes in millis

   static
   {
      // Every plain value shows exactly two decimals, so 3 formats as "3.00".
      ChangableValue.FORMAT.setMinimumFractionDigits(2);
      ChangableValue.FORMAT.setMaximumFractionDigits(2);
   }

   // The value that's displayed
   private float currentValue;
   // Used to show when it last changed
   private long changedOn;
   // Whether its increasing, decreasing or unchanged
   private short increasing;
   // The previous value (before the last change)
   private float oldValue;

   public ChangableValue()
   {
      super();
      this.currentValue = 0f;
      // A blank time makes the first setValue leave the direction at NOCHANGE even when the value
      // moves.
      this.changedOn = ChangableValue.BLANK_TIME;
   }

   public ChangableValue(final float initalValue)
   {
      super();
      this.currentValue = initalValue;
      // Starting with a real time means the next change is shown as rising or falling.
      this.changedOn = System.currentTimeMillis();
   }

   public int compareTo(final Object other)
   {
      int result = 0;
      // The difference is taken as a float and widened, so values closer than float precision
      // compare as equal.
      final double delta = this.currentValue - ((ChangableValue) other).currentValue;

      if (delta < 0)
      {
         result = -1;
      }
      else if (delta > 0)
      {
         result = 1;
      }
      return result;
   }

   public boolean equals(Object other)
   {
      boolean result = false;
      if (other instanceof ChangableValue)
      {
         // Equality, ordering and hashing use only the current value, never the old value or
         // direction.
         result = this.currentValue == ((ChangableValue) other).currentValue;
      }

      return result;
   }

   public long getChangedOn()
   {
      return changedOn;
   }

   public NumberFormat getDefaultFormat()
   {
      return ChangableValue.FORMAT;
   }

   public int getIncreasing()
   {
      return increasing;
   }

   public double getOldValue()
   {
      return oldValue;
   }

   public float getValue()
   {
      return currentValue;
   }

   public int hashCode()
   {
      // Only the current value goes in, so equal values get equal hashes; every value of the same
      // whole number remainder below 8 shares a bucket.
      final float distributed = this.currentValue % 8f;
      return (int) distributed;
   }

   public void resetValue()
   {
      // Resubmitting the same value only counts as a change once maximumAge has passed, which
      // clears the direction.
      this.setValue(this.currentValue);
   }

   /**
    * Returns true when the value moved or an unchanged value grew older than maximumAge; in both
    * cases the old value and timestamp are replaced.
    */
   public boolean setValue(final float newValue)
   {
      boolean changed = true;
      final long now = System.currentTimeMillis();
      // Only update if there's a change, or if it hasn't been changed for a
      // long time (the update/reset is just to clear any pretty colours)
      if (newValue > this.currentValue)
      {
         this.increasing = this.changedOn != ChangableValue.BLANK_TIME ? INCREASING : NOCHANGE;
      }
      else if (newValue < this.currentValue)
      {
         this.increasing = this.changedOn != ChangableValue.BLANK_TIME ? DECREASING : NOCHANGE;
      }
      else if (now - this.changedOn > ChangableValue.maximumAge)
      {
         this.increasing = NOCHANGE;
      }
      else
      {
         changed = false;
      }
      if (changed)
      {
         this.oldValue = this.currentValue;
         this.currentValue = newValue;
         this.changedOn = now;
      }
      return changed;
   }

   public String toString()
   {
      NumberFormat format = this.getDefaultFormat();
      String result;

      // A value with a direction shows "old -> new changed time"; otherwise only the current
      // value.
      if (this.increasing != NOCHANGE)
      {
         StringBuffer buffer = new StringBuffer();
         buffer.append(format.format(this.oldValue));
         buffer.append(" -> ");
         buffer.append(format.format(this.currentValue));
         buffer.append(" changed ");
         buffer.append(ChangableValue.DATEFORMAT.format(new Date(this.changedOn)));
         result = buffer.toString();
      }
      else
      {
         result = format.format(this.currentValue);
      }

      return result;
   }
}
