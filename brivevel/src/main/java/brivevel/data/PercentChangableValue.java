/*
 * A ChangableValue shown as a percentage with two decimals: toString uses the overriding
 * getDefaultFormat, so 0.1234 prints as 12.34% in an English locale.
 */
package brivevel.data;

import java.text.NumberFormat;

public class PercentChangableValue extends ChangableValue
{
   private static NumberFormat FORMAT;
   private static final long serialVersionUID =
      -8524082069786549419L;

   static
   {
      FORMAT = NumberFormat.getPercentInstance();
      FORMAT.setMinimumFractionDigits(2);
      FORMAT.setMaximumFractionDigits(2);
   }

   public PercentChangableValue(final float initalValue)
   {
      super(initalValue);
   }

   public NumberFormat getDefaultFormat()
   {
      return PercentChangableValue.FORMAT;
   }
}
