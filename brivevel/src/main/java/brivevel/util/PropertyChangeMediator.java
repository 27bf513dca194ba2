/*
 * Relays property change events: registered as a listener elsewhere, it passes each event it
 * receives on to its own listeners, either all of them or those filtered by property name.
 */
package brivevel.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class PropertyChangeMediator implements PropertyChangeListener {

	private PropertyChangeSupport listeners = new PropertyChangeSupport(this);

	public PropertyChangeMediator() {
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		this.listeners.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		this.listeners.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * The event is forwarded unchanged, so listeners see its original source, and
	 * PropertyChangeSupport drops it when the old and new values are equal and non-null.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		this.listeners.firePropertyChange(event);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		this.listeners.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		this.listeners.removePropertyChangeListener(propertyName, listener);
	}
}
