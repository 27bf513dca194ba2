/*
 * Holds one league, identified by its id, with its current, last and best positions, weekly gain,
 * members and change listeners. setMembers merges a fresh member list into the one already held,
 * and only setName and setMembers notify listeners; the position and gain setters do not.
 */
package brivevel.data;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MiniLeague implements Monitorable, Serializable
{
   public final static String NAME = "name";
   public final static String MEMBERS = "members";
   private final static long serialVersionUID =
      -4863693668660342966L;
   private int bestPosition;
   private int lastPosition;
   private Integer leagueId;
   /**
    * Transient and created on first registration, so a deserialised league has no listeners and
    * fires nothing until one is added again.
    */
   private transient PropertyChangeSupport listeners;
   private List members;
   private String name;
   private int position;
   private float weeklyGain;
   MiniLeague(Integer id)
   {
      this.leagueId = id;
      // The name starts as "# " followed by the id, for example "# 42", until setName replaces it.
      this.name = "# " + id;
      this.members = new ArrayList();
   }
   /**
    * Leagues are matched by league id, so two leagues made for one id are the same league.
    */
   public boolean equals(Object o)
   {
      return (o instanceof MiniLeague) && this.leagueId.equals(((MiniLeague) o).leagueId);
   }
   public int hashCode()
   {
      return this.leagueId.hashCode();
   }
   public void addPropertyChangeListener(PropertyChangeListener listener)
   {
      if (this.listeners == null)
      {
         this.listeners = new PropertyChangeSupport(this);
      }
      this.listeners.addPropertyChangeListener(listener);
   }
   public int getBestPosition()
   {
      return this.bestPosition;
   }
   public int getLastPosition()
   {
      return this.lastPosition;
   }
   public Integer getLeagueId()
   {
      return this.leagueId;
   }
   public List getMembers()
   {
      return this.members;
   }
   public String getName()
   {
      return this.name;
   }
   public int getPosition()
   {
      return this.position;
   }
   public float getWeeklyGain()
   {
      return this.weeklyGain;
   }
   /**
    * True as soon as any member's user id appears in accounts; an empty array or an empty member
    * list gives false.
    */
   public boolean hasMembers(int[] accounts)
   {
      Iterator iter = this.members.iterator();
      while (iter.hasNext())
      {
         LeagueMember element = (LeagueMember) iter.next();
         for (int i = 0; i < accounts.length; i++)
         {
            if (element.getUserId() == accounts[i])
            {
               return true;
            }
         }
      }

      return false;
   }
   public void removePropertyChangeListener(PropertyChangeListener listener)
   {
      if (this.listeners != null)
      {
         this.listeners.removePropertyChangeListener(listener);
      }
   }
   public void setBestPosition(int bestPosition)
   {
      this.bestPosition = bestPosition;
   }
   public void setLastPosition(int lastPosition)
   {
      this.lastPosition = lastPosition;
   }
   public void setMembers(final List list)
   {
      if (this.members == null)
      {
         this.members = new ArrayList();
      }

      Iterator iter = list.iterator();
      while (iter.hasNext())
      {
         final LeagueMember element = (LeagueMember) iter.next();
         // indexOf matches by name, so a known member keeps its object and takes the new figures,
         // and only unknown names are appended.
         final int existing = this.members.indexOf(element);
         if (existing >= 0)
         {
            ((LeagueMember) this.members.get(existing)).updateFrom(element);
         }
         else
         {
            this.members.add(element);
         }
      }

      // Drop members that are no longer in the supplied list
      if (this.members.size() != list.size())
      {
         // Reached only when the sizes differ; stale members are gathered first and removed
         // afterwards, since removing during the iteration would break the iterator.
         final List oldMembers = new ArrayList();

         iter = this.members.iterator();
         while (iter.hasNext())
         {
            LeagueMember element = (LeagueMember) iter.next();
            if (!list.contains(element))
            {
               oldMembers.add(element);
            }
         }
         this.members.removeAll(oldMembers);
      }

      // Sorted by position after each merge, so the member at position 1 comes first.
      Collections.sort(this.members);

      if (this.listeners != null)
      {
         // With null as the old value the event is sent on every call, even when nothing changed.
         this.listeners.firePropertyChange(MiniLeague.MEMBERS, null, this.members);
      }
   }
   public void setName(final String newName)
   {
      final String oldName = this.name;
      this.name = newName;
      if (this.listeners != null)
      {
         // PropertyChangeSupport skips the event when the old and new names are equal.
         this.listeners.firePropertyChange(MiniLeague.NAME, oldName, newName);
      }
   }
   public void setPosition(int position)
   {
      this.position = position;
   }
   public void setWeeklyGain(float weeklyGain)
   {
      this.weeklyGain = weeklyGain;
   }
}
