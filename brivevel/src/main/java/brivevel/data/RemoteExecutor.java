package brivevel.data;

import brivevel.CelebDataSource;

import java.io.IOException;
import java.io.Serializable;

/**
 * The executor that gets it's data from the web.
 */
class RemoteExecutor extends PortfolioCommandExecutor implements Serializable {
	/**
	 * Generated serial number.
	 */
	private static final long serialVersionUID = 479815611710666200L;
	
	/**
	 * Transient, so it is null after deserialisation until setDataSource is called again; every
	 * method except invokeRefresh dereferences it without a check.
	 */
	private transient CelebDataSource dataSource;

	/** Create a new executor for the portfolio. */
	RemoteExecutor(Portfolio target) {
		super(target, true);
	}

	public CelebDataSource getDataSource() {
		return dataSource;
	}

	@Override
	protected String invokeBuy(Celebrity celeb, int number) throws IOException {
		return dataSource.buyShares(celeb, number);
	}

	@Override
	protected int invokeRefresh(boolean repeat) throws IOException {
		// Refresh tolerates a missing data source and still reports the repeat delay.
		if (dataSource != null) {
			dataSource.updatePortfolio(getPortfolio());
		}
		int duration = 0;
		if (repeat) {
			// The manager's refresh setting is multiplied by 60, so a setting of 5 gives 300; zero
			// means no repeat.
			duration = 60 * getManager().getPortfolioRefresh();
		}
		return duration;
	}

	@Override
	protected String invokeSell(Celebrity celeb, int number) throws IOException {
		return dataSource.sellShares(celeb, number);
	}

	@Override
	public boolean isReadOnly() {
		// A source that is not live makes the portfolio read-only.
		return !dataSource.isLive();
	}

	/**
	 * Set the data source for this portfolio. This has to be called by the
	 * creator immediately after creating the object. Do *not* subclass this
	 * method to perform additional tasks.
	 */
	public void setDataSource(CelebDataSource source) {
		dataSource = source;
	}

	public String toString() {
		return new StringBuffer().append("Remote Executor ").append(getPortfolio().getUserName()).toString();
	}
}
