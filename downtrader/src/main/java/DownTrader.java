import brivevel.data.Celebrity;
import brivevel.data.CelebrityManager;
import brivevel.data.ChangableValue;
import brivevel.data.Portfolio;
import brivevel.data.PurchasedShares;
import brivevel.plugin.AbstractRobotTrader;

import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;

/**
 * This robot trader is an example of an individual trader algorithm.
 * A user specifies a lower worth and a range in which the robot is activated.
 * 
 * The robot then sells the most recently bought shares and buys shares in
 * another celebrity until the lower target has been reached. At that point the robot goes
 * into sleep mode until the portfolios state has been changed. When this occurs
 * the robot wakes up again and re-evaluates the situation. If trading is necessary
 * the robot re-trades, if not, it goes back to sleep. 
 * 
 */
public class DownTrader extends AbstractRobotTrader implements PropertyChangeListener, Runnable {
	private Portfolio portfolio;
	private SpinnerNumberModel lowerThreshold;
	private SpinnerNumberModel upperThreshold;
	private SpinnerDateModel startDate;
	private JSlider capitalPercentage;
	private JCheckBox randomCelebs;
	private JPanel context;
	private Thread worker;
	private boolean isActive;
	private Random generator;
	private int upperValue;
	private int lowerValue;

	/**
	 * Constructor for the DownTrader.
	 * Merely initialises the descriptive text and time prefix.
	 */
	public DownTrader() {
		super("Down Trader");
		setTimePrefix(true);
		
	}

	/**
	 * This method is responsible for the purchase of shares
	 * by the robot. The shares of a celebrity are bought.
	 * This shall be the preferredCeleb if it's not null.
	 *
	 * @param	manager	the celebrity manager used to find available shares
	 * @param	preferredCeleb the preferred celebrity to trade shares with
	 */
	private void buyShares(CelebrityManager manager,Celebrity preferredCeleb) {
		// Buy shares in the preferred celeb, or a random one if there is none
		// If no shares can be bought then loop again
		Celebrity targetCeleb = null;
		int numberOfShares=-1;

		// There is no point in continuing if the size of the 
		// buy = 0;
		List celebs = new ArrayList(manager.getCelebrities());
		// Loops until a positive share count is found. After the first pass preferredCeleb is
		// cleared, so a preferred celebrity that can't be bought gives way to a random one. Each
		// random one is tried once: when none is left, the cash buys no share and the robot stops.
		while(numberOfShares <= 0 && isActive) {
			targetCeleb = preferredCeleb;
			if (targetCeleb == null) {
				if (celebs.isEmpty()) {
					setStatus(ERROR, "Not enough cash to buy shares");
					logMessage("Not enough cash to buy shares");
					isActive = false;
					return;
				}
				int id = generator.nextInt(celebs.size());
				targetCeleb=(Celebrity) celebs.remove(id);
			}
			ChangableValue currentPrice = targetCeleb.getSharePrice();
			if (currentPrice != null) {
				// buy 90 % of the current cash available with this purchase
				numberOfShares = (int) (portfolio.getCashAvailable().getValue() * 0.9 / currentPrice.getValue());
			}
			preferredCeleb=null;
		}
		logMessage(new StringBuffer().append("Buying ").append(numberOfShares).append(" of ").append(targetCeleb.getName()).toString());
		String errMsg = portfolio.buyShares(targetCeleb, numberOfShares, null);
		if (errMsg!= null) {
			setStatus(ERROR, errMsg);
			logMessage(errMsg);
			isActive =false;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public synchronized void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals(Portfolio.TOTALWORTH)) {
			if (requiresTrading(((Float) evt.getNewValue()).floatValue())) {
				// There has been a price change so wake up the polling thread.
				logMessage("Price has changed into target zone");
				// Must run while holding this object's monitor, which the synchronized modifier
				// provides; otherwise notify() would throw IllegalMonitorStateException.
				notify();
			}
		}
	}
	
	/**
	 * Determines if a given worth is suitable for the robot to begin trading. The
	 * worth is suitable, and trading required if it is within the active range.
	 *
	 * @param	value	the worth of the portfolio for comparison
	 * @return	true	if trading is required
	 */
	private boolean requiresTrading(double value) {
		// Both bounds are exclusive: a worth exactly equal to lowerValue or upperValue does not
		// trigger trading.
		if(lowerValue < value && value < upperValue) {
			return true;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Grey out the parameters pane.
		context.setEnabled(false);
		waitForStart();
		
		// The values for the active range are set by the user in their parameters.
		upperValue = upperThreshold.getNumber().intValue();
		lowerValue = lowerThreshold.getNumber().intValue();
		
		while (isActive) {
			if (!requiresTrading(portfolio.getTotalWorth().getValue())) {
				// The portfolio is not in the active range, so wait for action.
				logMessage(new StringBuffer("Current worth requires \u00a3").append(portfolio.getTotalWorth().getValue()).append(" no action").toString());
				waitForChangeInWorth();
			} else {
				// The portfolio is now in the active range so commence trading.
				// Obtain a random number generator for use buying random shares
				generator = new Random();
				// Get a hold of the celebrity manager
				CelebrityManager celebMgr = portfolio.getManager();
				// Set the status to downtrading
				setStatus(RUNNING, "Downtrading");
				logMessage(new StringBuffer("Start down trading to reach \u00a3").append(lowerValue).toString());
				// Sells then buys repeatedly until the worth is at or below lowerValue, or until a
				// failed sale or purchase clears isActive.
				while (isActive && portfolio.getTotalWorth().getValue() > lowerValue) {
					logMessage(new StringBuffer("Current worth \u00a3").append(portfolio.getTotalWorth().getValue()).toString());
					// May return null when nothing is held; in that case buyShares picks a random
					// celebrity.
					Celebrity celeb = sellShares();
					// Select the preferred celebrity or random
					if (randomCelebs.isSelected()) {
						celeb=null;
					}
					// sellShares clears isActive on failure; this check avoids buying after a
					// failed sale.
					if (isActive) {
						buyShares(celebMgr,celeb);
					}
				}
			}
		}

		// The robot is being finished, so reenable the parameters pane.
		context.setEnabled(true);
	}

	/**
	 * This method is responsible for the sale of shares
	 * by the robot. The last bought shares are sold first.
	 * 
	 * It returns the celebrity sold.
	 * 
	 * 
	 */
	private Celebrity sellShares() {
		String msg = null;
		Celebrity targetCeleb=null;
		PurchasedShares preferredShares=null;
		// Sell shares - sell the last bought shares.
		Date latestDate = new Date(1);
		Iterator shareIterator = portfolio.getShares().iterator();
		while (shareIterator.hasNext()) {
			PurchasedShares shares = (PurchasedShares) shareIterator.next();
			if (shares.getPurchased().after(latestDate)){
				preferredShares=shares;
				latestDate=shares.getPurchased();
			}
		}
		if (preferredShares != null) {
			// Get the next shares to sell
			targetCeleb = preferredShares.getCelebrity();

			// For example, a worth of 1,000,000 at the default 10% gives sellValue 100,000.
			float sellValue = (portfolio.getTotalWorth().getValue() * capitalPercentage.getValue()) / 100;
			// As we select the last share data to sell we cap the selling 
			// amount to the max available within the element.
			int amountToSell = (int) (sellValue / targetCeleb.getSharePrice().getValue());
			// Caps the sale at the size of the newest holding, so a large percentage never sells
			// beyond that one lot.
			if (amountToSell > preferredShares.getNumberOfShares()) {
				amountToSell = preferredShares.getNumberOfShares();
			}
			logMessage(new StringBuffer().append("Sell ").append(amountToSell).append(" out of ").append(preferredShares.getNumberOfShares()).append(" in ").append(targetCeleb).toString());
			msg = portfolio.sellShares(targetCeleb,amountToSell,null);
			if (msg != null) {
				setStatus(ERROR, msg);
				logMessage(msg);
				isActive=false;
			}			
		} else {
			logMessage("There are no shares to sell");
		}
		return targetCeleb;
	}

	public void setContext(Portfolio context) {
		// Store the portfolio for later use
		portfolio = context;
		// set up the parameters pane
		this.context = new JPanel(new GridLayout(0,2));

		this.context.add(new JLabel("Trade down to:"));
		lowerThreshold = new SpinnerNumberModel();
		// The defaults make the active range 999990 to 2000000, both exclusive.
		lowerThreshold.setValue(new Integer(999990));
		this.context.add(new JSpinner(lowerThreshold));

		this.context.add(new JLabel("No trade if over:"));
		upperThreshold = new SpinnerNumberModel();
		upperThreshold.setValue(new Integer(2000000));
		this.context.add(new JSpinner(upperThreshold));

		this.context.add(new JLabel("State monitoring:"));
		startDate = new SpinnerDateModel();
		startDate.setStart(new Date());
		startDate.setCalendarField(Calendar.HOUR_OF_DAY);
		this.context.add(new JSpinner(startDate));
		
		this.context.add(new JLabel("Worth to use %:"));
		// The range is 1 to 100 with a default of 10, so at least 1% of worth is sold per step.
		capitalPercentage = new JSlider(1,100,10);
		capitalPercentage.setLabelTable (capitalPercentage.createStandardLabels (25));
		this.context.add(capitalPercentage);

		this.context.add(new JLabel("Buy Random Shares:"));
		randomCelebs = new JCheckBox();
		randomCelebs.setSelected(true);
		this.context.add(randomCelebs);
		
		// Setup an etched border to make things look nicer
		Border etchedBorder = BorderFactory.createEtchedBorder();
		this.context.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Parameters"));

		this.setContextPane(this.context);
		super.setContext(context);
	}

	public boolean start() {
		// Confirm that the user would like to start the process
		int answer = JOptionPane.showConfirmDialog(null, "Starting this action may change the portfolio details permanently. Do you want to continue ?", "Starting Down Trader", JOptionPane.YES_NO_OPTION);
		// Only Yes starts the robot; No or closing the dialog aborts.
		if (answer != JOptionPane.YES_OPTION) {
			return false;
		}
		// OK start
		isActive=true;
		// The thread name carries the portfolio's user name so each robot's thread can be told
		// apart.
		worker = new Thread(this,new StringBuffer("DownTrader ").append(portfolio.getUserName()).toString());
		worker.start();
		return true;
	}

	public void stop() {
		// Cleared before the thread is stopped so the loops see the stop request.
		isActive=false;
		// Stop the worker thread, and re-enable the parameters pane as its end would have.
		if (worker!=null) {
			worker.stop();
			worker=null;
			context.setEnabled(true);
		}
	}

	/**
	 * Place the Robot trader into wait mode until a change of the portfolio
	 * worth into the active range wakes it up again.
	 */
	private synchronized void waitForChangeInWorth() {
		// Wait for a change
		try {
			// The listener is added only while waiting and removed afterwards, so worth changes
			// during trading do not call notify() with no waiter.
			portfolio.addPropertyChangeListener(Portfolio.TOTALWORTH,this);
			setStatus(WAITING,"Watching portfolio worth");	
			// Woken by propertyChange calling notify() on this same object, which only happens
			// when the new worth lies strictly inside the active range.
			wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// Also when the thread is stopped while it waits.
			portfolio.removePropertyChangeListener(Portfolio.TOTALWORTH,this);
		}
	}
	/**
	 * Waits until the start date has come to an end. Can be prematurely ended
	 * if the user decides to cancel the operation, of course.
	 */
	private synchronized void waitForStart() {
		Date waitTill = startDate.getDate();
		while (waitTill.after(new Date())) {
			// Check to see if the thread was cancelled during our waiting time
			if (!isActive){
				return;
			}
			setStatus(WAITING,"Waiting for start time");
			logMessage(new StringBuffer("Waiting until start time of ").append(waitTill).toString());
			// Recomputed each pass so the wait shrinks as time goes by. The start time may pass
			// after the loop condition, so the wait is a millisecond at least: wait(0) never ends.
			long sleepTime = waitTill.getTime()-System.currentTimeMillis();
			try {
				wait(Math.max(sleepTime, 1));
				logMessage("Start time arrived");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
