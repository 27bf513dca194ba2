package brivevel.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.LinkedList;

/**
 * A class for managing and firing property changed events
 */
public class PropertyEventManager {

    private PropertyChangeSupport support;

    private Object source;

    /** List of pending property events */
    private LinkedList queue;

    /**
     * Construct a new property event manager on the given target object instance
     * 
     * @param source
     *            the source for any events fired by this manager
     */
    public PropertyEventManager(Object source) {
        support = new PropertyChangeSupport(source);
        this.source = source;
    }

    public void addPropertyChangeListener(PropertyChangeListener newListener) {
        support.addPropertyChangeListener(newListener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        support.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Fire a property change event with the given details
     * 
     * @param prop
     *            the name of the property changed
     * @param oldValue
     *            the old value of the property
     * @param newValue
     *            the new value of the property
     */
    public synchronized void firePropertyChange(String prop, Object oldValue, Object newValue) {
        // While suspended, a new event replaces any queued event of the same name but keeps that
        // event's old value, so listeners see one change from the first old value to the last new
        // value.
        if (queue == null) {
            support.firePropertyChange(new PropertyChangeEvent(source, prop, oldValue, newValue));
        } else {
            int existingId = -1;
            for (int idx = 0; idx < queue.size(); idx++) {
                PropertyChangeEvent element = (PropertyChangeEvent) queue.get(idx);
                if (element.getPropertyName().equals(prop)) {
                    existingId = idx;
                }
            }

            if (existingId >= 0) {
                PropertyChangeEvent existingEvent = (PropertyChangeEvent) queue.remove(existingId);
                oldValue = existingEvent.getOldValue();
            }

            queue.addLast(new PropertyChangeEvent(source, prop, oldValue, newValue));
        }
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        support.removePropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener oldListener) {
        support.removePropertyChangeListener(oldListener);
    }

    /**
     * Sets the state of this manager to suspended mode, where property change events are queued
     * 
     * @param suspend
     *            true to queue events, false to fire any queued events and stop queueing
     */
    public synchronized void setSuspended(boolean suspend) {
        // Resuming fires queued events in order and then goes back to firing directly; suspending
        // twice keeps the existing queue.
        if (suspend) {
            if (queue == null) {
                queue = new LinkedList();
            }
        } else {
            if (queue != null) {
                while (!queue.isEmpty()) {
                    PropertyChangeEvent event = (PropertyChangeEvent) queue.removeFirst();
                    support.firePropertyChange(event);
                }
                queue = null;
            }
        }
    }
}
