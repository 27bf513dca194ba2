package brivevel.command;

import java.util.Date;

/**
 * Value object based item for a queue item.
 *
 *
 */
public class QueueItem implements Comparable
{
   private Object param;
   private Command target;
   private Date updateTime;

   QueueItem(Command item, Object commandParam, Date when)
   {
      target = item;
      param = commandParam;
      updateTime = when;
   }

   /**
    * Compare two items based on the execute time.
    *
    * @param other Second item
    * @return 0 if last execution same, 1 if update after, -1 if update before the other item
    */
   public int compareTo(Object other)
   {
      // Throws NullPointerException for items built without a time, such as the probe used to
      // remove items.
      return updateTime.compareTo(((QueueItem) other).updateTime);
   }

   /**
    * Check if two items are equal, true if the target and param is the same.
    *
    * @param other Otehr instance to be compared with.
    * @return True if the items match false otherwise
    */
   public boolean equals(Object other)
   {
      // Any object that is not a QueueItem causes a ClassCastException instead of returning false.
      QueueItem otherItem = (QueueItem) other;
      boolean result = target.equals(otherItem.target);

      if (result)
      {
         // Two null params count as equal.
         result = ((param != null) && param.equals(otherItem.param)) ||
               ((param == null) && (otherItem.param == null));
      }

      return result;
   }

   /**
    * Get the description of this item.
    */
   public String getDescription()
   {
      return target.getDescription(param);
   }

   /**
    * Get the param, could be a string, could be an object.
    *
    * @return Parameter passed into the task
    */
   public Object getParam()
   {
      return param;
   }

   /**
    * Get the command to be executed.
    */
   public Command getTarget()
   {
      return target;
   }

   /**
    * Get the time this item is due to be executed
    */
   public Date getExecutionTime()
   {
      return updateTime;
   }

   /**
    * The hashcode is the same as the target's hashcode
    *
    * @return has code
    */
   public int hashCode()
   {
      // Built only from the target, so it agrees with equals, which always requires equal targets.
      return target.hashCode();
   }

   /**
    * Get the target, parameter and execution time as text.
    */
   public String toString()
   {
      return new StringBuffer().append(target).append(" (").append(param).
            append(") @ ").append(updateTime).
            toString();
   }
}
