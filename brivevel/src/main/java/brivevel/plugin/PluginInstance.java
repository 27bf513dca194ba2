package brivevel.plugin;

import javax.swing.Icon;

/**
 * The definition of a robot, speically where we can use it's name.
 */
class PluginInstance {
	/** The module's icon. */
	private Icon traderIcon;

	/** The short name of a robot trader. */
	private String traderName;

	/** The robots long name. */
	private String traderLongName;

	/** The class of the trader. */
	private Class robotClass;

	public PluginInstance(String name, String description, Icon icon, Class mainClass) {
		traderName = name;

		// Ensure we have a long name.
		if (description != null) {
			traderLongName = description;
		}
		else {
			traderLongName = name;
		}
		traderIcon = icon;
		robotClass = mainClass;
	}

	/**
	 * Create an instance of the robot trader.
	 */
	public PortfolioPlugin createInstance() throws InstantiationException, IllegalAccessException {
		// Needs a public no-argument constructor; a class that does not implement PortfolioPlugin
		// fails here with ClassCastException.
		return (PortfolioPlugin) robotClass.newInstance();
	}

	/**
	 * The long name of the robot.
	 */
	public String getDescription() {
		return traderLongName;
	}

	public Icon getIcon() {
		return traderIcon;
	}

	/**
	 * The short name of the robot.
	 */
	public String getName() {
		return traderName;
	}
}
