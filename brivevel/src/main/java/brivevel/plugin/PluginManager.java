package brivevel.plugin;

import brivevel.data.Portfolio;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manage the portfolio robot traders in the system.
 * <p>
 * Each robot has the following attributes.
 * <dl>
 * <dt>Short Description
 * <dd>The shortname of the robot. IE, the "I represent" name.
 * <dt>Long Description
 * <dd>The long name of the robot. IE, the "title for the application".
 * <dt>Icon
 * <dd>The name of the resource containing the icon that represents the robot.
 * <dt>Main
 * <dd>The name of the main class of the robot. (this *must* implement
 * PortfolioPlugin). The object must have a standard constructor that does
 * nothing.
 * </dl>
 * <P>
 * The attributes of a robot are used to construct an action item in a popup
 * menu of Portfolios.
 */
public final class PluginManager {
	/**
	 * Menu action that creates a fresh plugin instance from the definition each time it is
	 * triggered.
	 */
	private static class PortfolioAction extends AbstractAction {
		private PluginInstance controller;

		private Portfolio portfolio;

		PortfolioAction(PluginInstance robot, Portfolio target) {
			// Uses the short name and icon as the menu label; the long name becomes the tooltip.
			super(robot.getName(), robot.getIcon());

			putValue(Action.SHORT_DESCRIPTION, robot.getDescription());

			portfolio = target;
			controller = robot;
		}

		public void actionPerformed(ActionEvent event) {
			try {
				PortfolioPlugin trader = controller.createInstance();

				trader.setContext(portfolio);
			} catch (InstantiationException e) {
				LOGGER.error(new StringBuffer().append("Problem creating robot ").append(controller.getName())
						.toString(), e);
			} catch (IllegalAccessException e) {
				LOGGER.error(new StringBuffer().append("Problem creating robot ").append(controller.getName())
						.toString(), e);
			}
		}
	}

	private static final String CLASSPATH = "classpath";

	/** The name of the robot trader configuration file. */
	public static final String CONFIG_FILE = "plugin.xml";

	private static final String DESCRIPTION = "description";

	private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

	private static final String ICON = "icon";

	private static final Logger LOGGER = Logger.getLogger(PluginManager.class);

	private static final String MAIN = "traderclass";

	/**
	 * The singleton instance of the manager.
	 */
	private static PluginManager manager;

	private static final String NAME = "name";

	/**
	 * The directory holding the plug-ins. Each sub-directory contains the
	 * plugin.xml for an individual trader.
	 */
	public static final String PLUGIN_DIR = "plugins";

	private static final String VALUE_ATTR = "value";

	/**
	 * The collection of robot definitions.
	 */
	private Collection robots = new ArrayList();

	/**
	 * Get the singleton instance of the PluginManager.
	 */
	public static PluginManager getInstance() {
		// Lazy creation without synchronisation, so concurrent first calls may build two managers.
		if (manager == null) {
			manager = new PluginManager();
		}
		return manager;
	}

	/**
	 * Create the plug-in manager.
	 */
	private PluginManager() {
		// Process the plug-ins.
		File robotDir = new File(PLUGIN_DIR);
		// A missing plugin directory only logs an error, leaving an empty plugin list.
		if (!robotDir.exists()) {
			LOGGER.error("The directory " + PLUGIN_DIR + " does not exist");
		} else {
			// Each subdirectory is one plugin; plain files in the plugin directory are ignored.
			File[] contents = robotDir.listFiles();
			for (int i = 0; i < contents.length; i++) {
				if (contents[i].isDirectory()) {
					PluginInstance newPlugin = createPlugin(contents[i]);
					// Plugins that fail to load are logged in createPlugin and skipped here.
					if (newPlugin != null) {
						LOGGER.info(new StringBuffer().append("New plugin ").append(newPlugin.getName()).toString());
						robots.add(newPlugin);
					}
				}
			}
		}
	}

	/**
	 * Get the collection of Actions to add to a Portfolio.
	 */
	public Collection getActions(Portfolio portfolio) {
		Collection actions = new ArrayList();

		Iterator iter = robots.iterator();
		while (iter.hasNext()) {
			PluginInstance element = (PluginInstance) iter.next();
			PortfolioAction newAction = new PortfolioAction(element, portfolio);

			actions.add(newAction);
		}
		return actions;
	}

	/**
	 * Create a plugin from parsing the configuration file.
	 */
	private PluginInstance createPlugin(File directory) {
		PluginInstance newPlugin = null;

		try {
			// Do not resolve external entities in the configuration file.
			FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
			FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			FACTORY.setExpandEntityReferences(false);
			DocumentBuilder builder = FACTORY.newDocumentBuilder();
			File configFile = new File(directory, CONFIG_FILE);
			Document config = builder.parse(configFile);

			String name = null;
			String description = null;
			String iconName = null;
			String className = null;

			List urls = new ArrayList();

			// There has to be a top level node.
			NodeList values = config.getDocumentElement().getChildNodes();
			for (int i = 0; i < values.getLength(); i++) {
				Node node = values.item(i);

				if (node instanceof Element) {
					Element element = (Element) node;
					String nodeName = element.getNodeName();

					// Each element carries its data in the value attribute; a later duplicate
					// overrides an earlier one.
					if (NAME.equals(nodeName)) {
						name = element.getAttribute(VALUE_ATTR);
					} else if (ICON.equals(nodeName)) {
						iconName = element.getAttribute(VALUE_ATTR);
					} else if (DESCRIPTION.equals(nodeName)) {
						description = element.getAttribute(VALUE_ATTR);
					} else if (MAIN.equals(nodeName)) {
						className = element.getAttribute(VALUE_ATTR);
					} else if (CLASSPATH.equals(nodeName)) {
						// Only the last classpath element is kept if there are several.
						urls = loadClassPath(directory, element);
					} else {
						// The warning logs the name read so far, not the unknown node, and may
						// print null.
						LOGGER.warn(new StringBuffer().append("Unknown node in plugin config ").append(name).toString());
					}
				}
			}

			ClassLoader loader = getClass().getClassLoader();

			// If there are extra files to load, create a new ClassLoader.
			if (!urls.isEmpty()) {
				URL[] entries = new URL[urls.size()];
				urls.toArray(entries);

				// Each plugin with extra entries gets its own class loader, parented to the system
				// class loader rather than this class's loader.
				loader = new URLClassLoader(entries);

				LOGGER.debug(new StringBuffer().append("Create class loader ").append(loader).toString());
			}
			Icon icon = null;
			if (iconName != null) {
				// Icon names are looked up as class loader resources, so they are relative to the
				// classpath roots, not the plugin directory.
				URL iconURL = loader.getResource(iconName);
				if (iconURL == null) {
					LOGGER.warn(new StringBuffer().append("Plugin ").append(name).append(" can not find icon ").append(iconName).toString());
				}
				else {
					icon = new ImageIcon(iconURL);
				}
			}
			// A missing traderclass element makes loadClass fail; the catch below logs it and the
			// plugin is skipped.
			newPlugin = new PluginInstance(name, description, icon, loader.loadClass(className));

			// Free some memory for GC.
			config = null;
			builder = null;
		} catch (Exception e) {
			LOGGER.error("Problem loading plugin", e);
		}
		return newPlugin;
	}

	private List loadClassPath(File directory, Element element) throws MalformedURLException {
		List urls = new ArrayList();
		// For each of the children.
		NodeList paths = element.getChildNodes();
		for (int j = 0; j < paths.getLength(); j++) {
			if (paths.item(j) instanceof Element) {
				String urlPath = null;
				Element next = (Element) paths.item(j);
				if (next.getNodeName().equals("dir")) {
					urlPath = next.getAttribute(VALUE_ATTR);
					// URLClassLoader treats a URL ending in "/" as a directory and anything else
					// as a jar, so directories get a trailing slash.
					if (!urlPath.endsWith("/")) {
						urlPath = new StringBuffer().append(urlPath).append("/").toString();
					}
				} else if (next.getNodeName().equals("jar")) {
					urlPath = next.getAttribute(VALUE_ATTR);
				}

				if (urlPath != null) {
					File newPath = new File(urlPath);
					// Relative paths resolve against the plugin's own directory, not the working
					// directory.
					if (!newPath.isAbsolute()) {
						newPath = new File(directory, urlPath);
					}
					URL newURL = newPath.toURL();

					LOGGER.debug(new StringBuffer().append("Got classpath node ").append(newURL).toString());
					urls.add(newURL);
				}
			}
		}
		return urls;
	}
}
