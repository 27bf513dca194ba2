/*
 * Records a league position together with the moment it was held; the one-argument constructor
 * stamps it with the current time.
 */
package brivevel.data;

import java.io.Serializable;
import java.util.Date;

class LeaguePosition implements Serializable
{
   static final long serialVersionUID =
      -1396531968048536673L;
   private int position;
   private Date when;

   LeaguePosition(final int newPosition)
   {
      this(newPosition, new Date());
   }

   LeaguePosition(final int newPosition, final Date date)
   {
      this.position = newPosition;
      this.when = date;
   }

   public int getPosition()
   {
      return this.position;
   }

   public Date getWhen()
   {
      return this.when;
   }
}
