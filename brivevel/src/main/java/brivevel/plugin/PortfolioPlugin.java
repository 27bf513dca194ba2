package brivevel.plugin;

import brivevel.data.Portfolio;

/**
 * The interface for a plugin that can be invoked from a Portfolio
 */
public interface PortfolioPlugin {
	/**
	 * The portfolio the automated trader is associated with.
	 */
	public void setContext(Portfolio portfolio);

	/**
	 * A request to shutdown the trader.
	 */
	public void shutdown();
}
