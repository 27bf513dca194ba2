/*
 * Wraps a toolbar action so that, when triggered, it re-sends the event to one shared listener
 * with its own fixed command string, letting one listener tell several actions apart.
 */
package brivevel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action that passes certain things off to listener
 * Knows about Celeb GUI stuff
 */
public  class CelebAction extends AbstractAction {
	private ActionListener parent;
	private String actionCommand;
	public CelebAction(final String name, final String tooltip,
					   final String command, final ActionListener listener) {
		super(name);
		putValue(SHORT_DESCRIPTION, tooltip);
		actionCommand = command;
		Icon icon = UIHelper.getIcon(name);
		if (icon != null) {
			putValue(SMALL_ICON, icon);
		}
		parent = listener;
	}

	public void actionPerformed(final ActionEvent event) {
		// The new event has this action as its source and the stored command in place of the
		// button's, while keeping the ID and modifiers.
		parent.actionPerformed(new ActionEvent(this, event.getID(),
											  actionCommand, event.getModifiers()));
	}
}
