/*
 * Holds the latest market figures for one celebrity issue and fires a PropertyChangeEvent each
 * time a figure actually changes. Setting the share price or potential dividend recomputes the
 * yield. Setting today's growth derives an hourly rate. setUpdated stamps the time, tells the
 * manager on the first update only, and projects a predicted price from that hourly rate up to the
 * manager's kneecapping day. Refreshes go through the manager's command queue, and
 * getRefreshPeriod chooses the interval between them.
 */
package brivevel.data;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * value object that represents an instant value of a celebrity
 *
 */
public class Celebrity implements Comparable, Serializable, Monitorable
{
   /**
    * Property names used both as event names and as the keys listeners register for.
    */
   public static final String GROWTHHOURLY = "Growth Hour";
   public static final String GROWTHTODAY = "Growth Today";
   public static final String HIGHESTDIVIDEND = "Highest Dividend";
   public static final String HISTORICALGROWTH = "Current Growth";
   public static final String LASTDIVIDEND = "Last Dividend";
   private static final Logger LOGGER = Logger.getLogger(Celebrity.class);
   public static final int MAXDAYS = 5;
   private static final long MILLI_HOUR = 60 * 60 * 1000;
   private static final long MILLI_PER_DAY = MILLI_HOUR * 24;
   public static final String NAME = "Name";

   public static final String POTENTIALDIVIDEND = "Potential Dividend";
   public static final String PREDICTEDPRICE = "Predicted Price";
   private static final long serialVersionUID = 7717548870346719826L;
   public static final String SHAREPRICE = "Share Price";
   /**
    * Whole hours the UK zone differs from UTC, read once at class load, so it keeps the offset in
    * force at that moment.
    */
   private static int timeZoneOffset = 0;
   public static final String UPDATED = "Updated";
   public static final String YIELD = "Yield";
   static
   {
      TimeZone ukZone = TimeZone.getTimeZone("Europe/London");
      timeZoneOffset = (int) (ukZone.getOffset(
            System.currentTimeMillis()) / MILLI_HOUR);
      LOGGER.debug(new StringBuffer().append("Offset in UK time =  ").append(
            timeZoneOffset).toString());
   }
   /**
    * One slot per day; a day outside 0 to 4 throws ArrayIndexOutOfBoundsException.
    */
   private Float[] dailyChange = new Float[MAXDAYS];
   /**
    * Stays null until setGrowthToday first fires, so the prediction uses a rate of zero until
    * then.
    */
   private PercentChangableValue growthHourly;
   private PercentChangableValue growthToday;
   private String symbol;
   private int issue;
   private Float lastDividend;
   private Date lastUpdate;

   private Date listingDate;
   /**
    * Transient and created lazily, so it is null after construction or deserialisation until a
    * listener is added; firing with no listeners does nothing.
    */
   private transient PropertyChangeSupport listners;
   private CelebrityManager manager;
   private String name;
   private ChangableMinMaxValue potentialDividend;
   private ChangableValue predictedSharePrice;
   private ChangableMinMaxValue sharePrice;

   private PercentChangableValue yield;

   /**
    * The name starts as "Issue #" plus the number until setName replaces it, and the potential
    * dividend's minimum starts at -1.
    */
   Celebrity(CelebrityManager owner, int issueNumber)
   {
      issue = issueNumber;
      manager = owner;
      name = new StringBuffer().append("Issue #").append(issueNumber).toString();
      sharePrice = new ChangableMinMaxValue();
      potentialDividend = new ChangableMinMaxValue();

      potentialDividend.setMinValue(-1);
   }

   public synchronized void addPropertyChangeListener(
         PropertyChangeListener listener)
   {
      if (listners == null)
      {
         listners = new PropertyChangeSupport(this);
      }

      listners.addPropertyChangeListener(listener);
   }

   public synchronized void addPropertyChangeListener(String propName,
                                                      PropertyChangeListener listener)
   {
      if (listners == null)
      {
         listners = new PropertyChangeSupport(this);
      }

      listners.addPropertyChangeListener(propName, listener);
   }

   private void calculatePredictedSharePrice()
   {
      // Integer division truncates, so 47 hours left gives one day to trade and the leftover hours
      // are not projected.
      int hoursUntilTradingEnds = (int) ((manager.getKneecappingDay().getTime() -
                                          System.currentTimeMillis()) / MILLI_HOUR);
      int daysToTrade = hoursUntilTradingEnds / 24;
      float rate = 0;

      if (growthHourly != null)
      {
         rate = growthHourly.getValue();
      }

      float newValue = sharePrice.getValue();

      // With under 24 hours left the result is the price plus the expected gain over the hours.
      // Example: rate 0.01, price 100, 5 hours gives 105.
      if (daysToTrade == 0)
      {
         if (rate != 0)
         {
            LOGGER.debug(new StringBuffer().append(getName()).append(
                  " predict hourly growth = ").append(rate).append(" over hours=").append(
                  hoursUntilTradingEnds).toString());
         }

         newValue = sharePrice.getValue() * (1 + rate * hoursUntilTradingEnds);
      }

      else
      {
         // The hourly rate is scaled to a day and compounded once per whole day; rate 0.001 gives
         // 0.024 a day, so price 100 over two days becomes 100 × 1.024 × 1.024, about 104.86.
         float predictedDailyGrowth = rate * 24;

         if (rate != 0)
         {
            LOGGER.debug(new StringBuffer().append(getName()).append(
                  " predict daily growth = ").append(predictedDailyGrowth).append(
                  " over ").append(daysToTrade).append(" days").toString());
         }

         // compound the predicted daily growth over the remaining days
         float[] dailyGrowth = predictBasedOnCurrentGrowth(daysToTrade,
               predictedDailyGrowth);

         for (int i = 0; i < daysToTrade; i++)
         {
            newValue = newValue * (dailyGrowth[i] + 1);
         }
      }

      boolean fire = false;

      // The first prediction always fires; after that an event fires only when setValue reports a
      // change.
      if (predictedSharePrice != null)
      {
         fire = predictedSharePrice.setValue(newValue);
      }
      else
      {
         predictedSharePrice = new ChangableValue(newValue);
         fire = true;
      }

      if (fire)
      {
         firePropertyChange(PREDICTEDPRICE, predictedSharePrice);
      }

   }

   private void calculateYield()
   {
      // The ratio of potential dividend to share price, for example dividend 5 over price 100
      // gives a yield of 0.05.
      float newYield = potentialDividend.getValue() / sharePrice.getValue();

      boolean fire = false;

      if (yield != null)
      {
         fire = yield.setValue(newYield);
      }
      else
      {
         yield = new PercentChangableValue(newYield);
         fire = true;
      }

      if (fire)
      {
         firePropertyChange(YIELD, yield);
      }
   }

   /**
    * Orders by name while equals uses the issue number, so two issues with the same name compare
    * as 0 without being equal.
    */
   public int compareTo(Object other)
   {
      return name.compareTo(((Celebrity) other).getName());
   }

   public boolean equals(Object other)
   {
      if (other instanceof Celebrity)
      {
         return issue == ((Celebrity) other).issue;
      }
      else
      {
         return false;
      }
   }

   private void firePropertyChange(String propName, ChangableValue value)
   {
      // Old and new values are boxed as Float; PropertyChangeSupport sends nothing when they are
      // equal and non-null.
      firePropertyChange(propName, new Float(value.getOldValue()),
            new Float(value.getValue()));
   }

   private void firePropertyChange(String prop, Object oldValue, Object newValue)
   {
      if (listners != null)
      {
         listners.firePropertyChange(prop, oldValue, newValue);
      }
   }

   public Float getDailyChange(int day)
   {
      return dailyChange[day];
   }

   public PercentChangableValue getGrowthHourly()
   {
      return growthHourly;
   }

   public PercentChangableValue getGrowthToday()
   {
      return growthToday;
   }

   public String getSymbol()
   {
      return symbol;
   }

   public int getIssue()
   {
      return issue;
   }

   public Float getLastDividend()
   {
      return lastDividend;
   }

   public Date getLastUpdate()
   {
      return lastUpdate;
   }

   public Date getListingDate()
   {
      return listingDate;
   }

   public CelebrityManager getManager()
   {
      return manager;
   }

   public String getName()
   {
      return name;
   }

   public ChangableMinMaxValue getPotentialDividend()
   {
      return potentialDividend;
   }

   public ChangableValue getPredictedSharePrice()
   {
      return predictedSharePrice;
   }

   /**
    * Get the refresh period in seconds
    */
   int getRefreshPeriod()
   {
      // The manager's intervals are in minutes and are turned into seconds here, so 10 gives 600.
      int refreshPeriod = manager.getCelebrityRefresh() * 60;

      // Any non-zero growth today switches to the active interval; no growth or zero growth keeps
      // the normal one.
      if (growthToday != null)
      {
         if (growthToday.getValue() != 0)
         {
            refreshPeriod = manager.getActiveCelebrityRefresh() * 60;
         }
      }

      return refreshPeriod;
   }

   public ChangableMinMaxValue getSharePrice()
   {
      return sharePrice;
   }

   public PercentChangableValue getYield()
   {
      return yield;
   }

   public int hashCode()
   {
      // Equal issue numbers give equal hashes, which keeps this consistent with equals.
      return issue % 8;
   }

   private float[] predictBasedOnCurrentGrowth(int daysLeft,
                                               float predictGrowth)
   {
      // Fills one slot per remaining day with the same rate, so every projected day grows equally.
      float[] newValue = new float[daysLeft];

      for (int j = 0; j < daysLeft; j++)
      {
         newValue[j] = predictGrowth;
      }

      return newValue;
   }

   /**
    * Queue an immediate refresh request
    */
   public void refresh()
   {
      // Zero delay asks the queue to run it right away; the parameter passed is Boolean.FALSE.
      manager.queueCommand(new CelebrityRefreshCommand(this), Boolean.FALSE, 0);
   }

   public synchronized void removePropertyChangeListener(
         PropertyChangeListener listener)
   {
      if (listners != null)
      {
         listners.removePropertyChangeListener(listener);
      }
   }

   public synchronized void removePropertyChangeListener(String propName,
         PropertyChangeListener listener)
   {
      if (listners != null)
      {
         listners.removePropertyChangeListener(propName, listener);
      }
   }

   public void setDailyChange(int day, double value)
   {
      // The value is compared as the float that is stored, so a repeated value is no change.
      if ((dailyChange[day] == null) || (dailyChange[day].floatValue() != (float) value))
      {
         dailyChange[day] = new Float(value);
         
         // Only day 0 fires an event, as the current growth; other days are stored without notice.
         if (day == 0)
         {
            firePropertyChange(HISTORICALGROWTH, null, dailyChange[day]);
         }
      }
   }

   public void setGrowthToday(float growth)
   {
      boolean fire = false;

      if (growthToday != null)
      {
         fire = growthToday.setValue(growth);
      }
      else
      {
         growthToday = new PercentChangableValue(growth);
         fire = true;
      }

      if (fire)
      {
         firePropertyChange(GROWTHTODAY, growthToday);

         /**
          * since we assume this cuctuates linear every hour then current
          * growth/current away from start of the day
          *
          */
         int elapsedHours = (int) ((System.currentTimeMillis() % MILLI_PER_DAY) / MILLI_HOUR) +
                            timeZoneOffset;
         // In the first hour of the day the growth so far counts as one hour's.
         float rate = growthToday.getValue() / Math.max(elapsedHours, 1);

         if (growthHourly == null)
         {
            growthHourly = new PercentChangableValue(rate);
         }
         else
         {
            // Whether the hourly value changed is ignored, because the hourly event fires whenever
            // today's growth changed.
            growthHourly.setValue(rate);
         }

         firePropertyChange(GROWTHHOURLY, growthHourly);
      }
   }

   public void setHighestDividend(Float dividend)
   {
      // Fires only when setMaxValue reports that the stored maximum changed.
      if (potentialDividend.setMaxValue(dividend))
      {
         firePropertyChange(HIGHESTDIVIDEND, null, dividend);
      }
   }

   /**
    * Sets the price maximum and the minimum below without firing any event.
    */
   public void setHighestPrice(float price)
   {
      sharePrice.setMaxValue(price);
   }

   public void setSymbol(String symbol)
   {
      this.symbol = symbol;
   }

   public void setLastDividend(Float dividend)
   {
      // A null argument after a non-null dividend counts as a change and fires with null as the
      // new value.
      if ((lastDividend == null) || (!lastDividend.equals(dividend)))
      {
         Float oldValue = lastDividend;

         lastDividend = dividend;

         firePropertyChange(LASTDIVIDEND, oldValue, dividend);
      }
   }

   public void setListingDate(Date date)
   {
      listingDate = date;
   }

   public void setLowestPrice(float price)
   {
      sharePrice.setMinValue(price);
   }

   public void setName(String name)
   {
      // The name must not be null, since equals is called on it.
      if (!name.equals(this.name))
      {
         String oldName = this.name;

         this.name = name;

         firePropertyChange(NAME, oldName, this.name);
      }
   }

   public void setPotentialDividend(float dividend)
   {
      // The yield is recomputed only when the dividend really changed.
      boolean fire = potentialDividend.setValue(dividend);

      if (fire)
      {
         firePropertyChange(POTENTIALDIVIDEND, potentialDividend);

         calculateYield();
      }
   }

   public void setSharePrice(float price)
   {
      boolean fire = sharePrice.setValue(price);

      if (fire)
      {
         // The price event is fired before the yield is recomputed, so listeners see the new price
         // before they see the new yield.
         firePropertyChange(SHAREPRICE, sharePrice);

         calculateYield();
      }
   }

   public void setUpdated()
   {
      Date oldDate = lastUpdate;

      lastUpdate = new Date();

      // Fires on every call, since the new Date is a new value each time.
      firePropertyChange(UPDATED, oldDate, lastUpdate);

      // A null previous time marks the first update, which the manager is told about once.
      if (oldDate == null)
      {
         manager.newCelebrityLoaded(this);
      }

      // The prediction is recomputed on every update because time to the kneecapping day keeps
      // shrinking even if the figures stay the same.
      calculatePredictedSharePrice();
   }

   public String toString()
   {
      return name;
   }
}
