/*
 * Holds one member's standing in a league: name, user id, current and last position, worth, gain
 * and millions. Members sort by position and are equal when their names match, so
 * MiniLeague.setMembers can find a known member by name and refresh it in place through
 * updateFrom.
 */
package brivevel.data;

import java.io.Serializable;
import java.util.List;

public class LeagueMember implements Comparable, Serializable
{
   static final long serialVersionUID =
      -1396531968048536673L;
   private Float gain;
   private Integer lastPosition;
   private Integer millions;
   private String name;
   private Integer position;
   private int userId;
   private Integer worth;
   
   public LeagueMember(String newName, int id, int posn, int lastPosn, int newWorth, float newGain, int newMills)
   {
      this.name = newName;
      this.userId = id;
      // The numbers are boxed once here, so each getter hands back the same object every time.
      this.position = new Integer(posn);
      this.lastPosition = new Integer(lastPosn);
      this.worth = new Integer(newWorth);
      this.gain = new Float(newGain);
      this.millions = new Integer(newMills);
   }
   public int compareTo(Object other)
   {
      // Ascending by position: a member at 2 sorts before one at 5, since 2 - 5 is negative.
      return position.intValue() - ((LeagueMember) other).position.intValue();
   }
   public boolean equals(Object o)
   {
      if(o instanceof LeagueMember)
      {
         return this.name.equals(((LeagueMember) o).name);
      }
      else
      {
         return false;
      }
   }
   public Float getGain()
   {
      return gain;
   }
   public List getHistory()
   {
      return null;
   }
   public Integer getLastPosition()
   {
      return lastPosition;
   }
   public Integer getMillions()
   {
      return millions;
   }
   public String getName()
   {
      return name;
   }
   public Integer getPosition()
   {
      return position;
   }
   public int getUserId()
   {
      return userId;
   }
   public Integer getWorth()
   {
      return worth;
   }
   /**
    * Copies every field from source, so any list holding this object sees the new figures without
    * replacing it.
    */
   void updateFrom(LeagueMember source)
   {
      this.name = source.name;
      this.userId = source.userId;
      this.worth = source.worth;
      this.position = source.position;
      this.lastPosition = source.lastPosition;
      this.millions = source.millions;
      this.gain = source.gain;
   }
   
}
