/*
 * Lets listeners register for and unregister from property changes of an object.
 */
package brivevel.data;

import java.beans.PropertyChangeListener;

public interface Monitorable
{
   public void addPropertyChangeListener(PropertyChangeListener listener);
   public void removePropertyChangeListener(PropertyChangeListener listener);
}
