/*
 * Builds a fixed-size frame of titled panels for one Celebrity and keeps their labels current by
 * listening to its property changes. showCelebrity opens a new window on each call. The
 * constructor registers the window as a listener, and then build lays out the details, share,
 * dividend and change panels, the celebrity picture, and a history graph whose range is picked in
 * a combo box. Property events are matched by name to refresh single labels. Closing the window
 * calls release, so the celebrity stops notifying it.
 */
package brivevel.ui;

import brivevel.data.Celebrity;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

/**
 * Window showing a Celebrity details
 */
public final class CelebWindow extends JFrame implements PropertyChangeListener {
	private JLabel	predictedPrice;
	private static final String DAY = "Day";
	private static final String WEEK = "Week";
	private static final String MONTH = "Month";
	private static final String YEAR = "Year";
	/**
	 * These are the combo box entries in display order; the first, DAY, is the initial selection
	 * and the range build loads first.
	 */
	private static final String[] RANGES = {DAY, WEEK, MONTH,
	    									YEAR};
	/**
	 * This short, locale-dependent date style is used only for the listing date.
	 */
	private static final DateFormat IPODATEFORMAT =
	    DateFormat.getDateInstance(DateFormat.SHORT);
	/**
	 * A graph URL is formed as GRAPH_PATH + range prefix + symbol + GRAPH_SUFFIX in createImage,
	 * called from setGraph.
	 */
	private static final String GRAPH_PATH =
	    "http://www.bbc.co.uk/celebdaq/images/graphs/";
	private static final String GRAPH_SUFFIX =
	    ".600x155.gif";
	/**
	 * A picture URL is formed as CELEB_PATH + symbol + CELEB_SUFFIX, with an empty prefix passed
	 * to createImage.
	 */
	private static final String CELEB_PATH =
	    "http://www.bbc.co.uk/celebdaq/celebimages/";
	private static final String CELEB_SUFFIX =
	    ".jpg";
	private JLabel	firstListed;
	private JLabel	updated;
	private JLabel	dividend;
	private JLabel	highDividend;
	private JLabel	lastDividend;
	private JLabel	name;
	private JLabel	yield;
	private JLabel	sharePrice;
	/**
	 * Sized to Celebrity.MAXDAYS in build, where index i holds getDailyChange(i); propertyChange
	 * does not update these labels afterwards.
	 */
	private JLabel[] dailyChange;
	/**
	 * This is the celebrity being shown; the window stays registered on it until release.
	 */
	private Celebrity celeb;

	private JLabel growthToday;
	private JLabel growthHourly;
	private JLabel highPrice;
	private JLabel lowPrice;

	private JLabel graph;

	/**
	 * Each call makes a fresh window, so repeated calls for the same celebrity open separate
	 * frames; nothing is reused or tracked.
	 */
	public static void showCelebrity(final Celebrity target) {
		CelebWindow win = new CelebWindow(target);
		win.show();
	}

	private CelebWindow(final Celebrity target) {
		celeb = target;
		// This listener is removed again in release from the closing hook; without that, the
		// celebrity would keep calling propertyChange on a disposed frame.
		celeb.addPropertyChangeListener(this);
		setTitle("Celebrity - " + celeb.getName() + " - " + celeb.getSymbol());
		build();
		// Dispose frees the frame but does not unregister the property listener, hence the
		// windowClosing hook below.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent e) {
				release();
			}
		});
	}

	private void build() {
		Border inner = BorderFactory.createEtchedBorder();
		JPanel detailsPanel = new JPanel(new GridBagLayout());
		detailsPanel.setBorder(BorderFactory.createTitledBorder(inner, "Details"));
		// Each value label returned by addGridLabel is stored in a field so that propertyChange
		// can rewrite it later.
		name = UIHelper.addGridLabel(detailsPanel,
		                             "Name:");
		name.setText(celeb.getName());
		yield = UIHelper.addGridLabel(detailsPanel,
		                              "Yield:");
		UIHelper.setChangeLabel(yield, UIHelper.PERCENTAGE,
		                        celeb.getYield());
		updated = UIHelper.addGridLabel(detailsPanel,
		                                "Updated:");
		UIHelper.setDateLabel(updated, celeb.getLastUpdate());
		firstListed = UIHelper.addGridLabel(detailsPanel,
		                                    "Listed:");
		// The listing date may be null, in which case the label is left as created.
		if (celeb.getListingDate() != null) {
			firstListed.setText(IPODATEFORMAT.format(celeb.getListingDate()));
		}

		JPanel forecastPanel = new JPanel(new GridBagLayout());
		forecastPanel.setBorder(BorderFactory.createTitledBorder(inner, "Share"));
		sharePrice = UIHelper.addGridLabel(forecastPanel,
		                                   "Price:");
		UIHelper.setChangeLabel(sharePrice, UIHelper.CURRENCY,
		                        celeb.getSharePrice());
		highPrice = UIHelper.addGridLabel(forecastPanel,
		                                  "High:");
		// High and Low are the share price's max and min values, read once here.
		UIHelper.setMoneyLabel(highPrice, celeb.getSharePrice().getMaxValue());
		lowPrice = UIHelper.addGridLabel(forecastPanel,
		                                 "Low:");
		UIHelper.setMoneyLabel(lowPrice, celeb.getSharePrice().getMinValue());
		predictedPrice = UIHelper.addGridLabel(forecastPanel,
		                                       "Forecast:");
		UIHelper.setChangeLabel(predictedPrice, UIHelper.CURRENCY,
		                        celeb.getPredictedSharePrice());

		JPanel divPanel = new JPanel(new GridBagLayout());
		divPanel.setBorder(BorderFactory.createTitledBorder(inner, "Dividends"));
		dividend = UIHelper.addGridLabel(divPanel,
		                                 "Potential:");
		UIHelper.setChangeLabel(dividend, UIHelper.CURRENCY,
		                        celeb.getPotentialDividend());
		lastDividend = UIHelper.addGridLabel(divPanel,
		                                     "Last:");
		UIHelper.setMoneyLabel(lastDividend, celeb.getLastDividend());
		highDividend = UIHelper.addGridLabel(divPanel,
		                                     "Highest:");
		// The highest dividend is derived as the potential dividend's max value; propertyChange
		// derives it the same way.
		UIHelper.setMoneyLabel(highDividend, celeb.getPotentialDividend().getMaxValue());

		JPanel historyPanel = new JPanel(new GridBagLayout());
		historyPanel.setBorder(BorderFactory.createTitledBorder(inner, "Change"));
		growthHourly = UIHelper.addGridLabel(historyPanel,
		                                     "Hourly Growth:");
		UIHelper.setChangeLabel(growthHourly, UIHelper.PERCENTAGE,
		                        celeb.getGrowthHourly());
		growthToday = UIHelper.addGridLabel(historyPanel,
		                                    "Today :");
		UIHelper.setChangeLabel(growthToday, UIHelper.PERCENTAGE,
		                        celeb.getGrowthToday());
		// One label per day offset 0 to 4, each filled from getDailyChange with that index.
		dailyChange = new JLabel[Celebrity.MAXDAYS];
		// Captions count from "Day 0", and the label for index i shows getDailyChange(i) as a
		// percentage.
		for (int i = 0; i < Celebrity.MAXDAYS; i++) {
			dailyChange[i] =  UIHelper.addGridLabel(historyPanel,
			                                        "Day " + i + ":");
			UIHelper.setPercentageLabel(dailyChange[i], celeb.getDailyChange(i));
		}
		// With the empty prefix the URL is just path, symbol and suffix; a malformed URL gives a
		// null icon, and the picture label then shows nothing.
		ImageIcon image = createImage(CELEB_PATH, "", CELEB_SUFFIX);
		JLabel picture = new JLabel(image);
		picture.setVerticalAlignment(SwingConstants.TOP);
		picture.setBorder(BorderFactory.createLoweredBevelBorder());

		// The default FlowLayout places forecast, details-over-dividends, change and picture side
		// by side.
		JPanel topPanel = new JPanel();
		JPanel tallPanel = new JPanel(new BorderLayout());
		tallPanel.add(detailsPanel, BorderLayout.CENTER);
		tallPanel.add(divPanel, BorderLayout.SOUTH);
		topPanel.add(forecastPanel);
		topPanel.add(tallPanel);
		topPanel.add(historyPanel);
		topPanel.add(picture);

		JPanel graphPanel = new JPanel(new BorderLayout());
		graphPanel.setBorder(BorderFactory.createTitledBorder(inner, "History"));
		JComboBox range = new JComboBox (RANGES);
		// A combo change fires DESELECTED for the old item and SELECTED for the new one; acting
		// only on SELECTED loads the graph once per change.
		range.addItemListener(new ItemListener() {
			public void itemStateChanged(final ItemEvent event) {
				if (event.getStateChange() == ItemEvent.SELECTED) {
					setGraph((String) event.getItem());
				}
			}
		});
		JPanel rangePanel = new JPanel();
		rangePanel.add(new JLabel("Graph Range:"));
		rangePanel.add(range);
		graphPanel.add(rangePanel, BorderLayout.NORTH);
		graph = new JLabel();
		// This call must come after graph is created, because setGraph sets its icon. DAY matches
		// the combo's initial selection, so the graph and the combo start in sync.
		setGraph(DAY);
		graph.setVerticalAlignment(SwingConstants.TOP);
		graph.setBorder(BorderFactory.createLoweredBevelBorder());
		graphPanel.add(graph, BorderLayout.CENTER);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(topPanel, BorderLayout.CENTER);
		mainPanel.add(graphPanel, BorderLayout.SOUTH);
		getContentPane().add(mainPanel);

		// The frame is sized to the content as built, including icons already created, and then
		// made non-resizable.
		pack();
		setResizable(false);
	}

	/**
	 * Returns null only when the URL is malformed, after printing the error; other load problems
	 * are not caught here.
	 */
	private ImageIcon createImage(final String path, final String prefix,
	                              final String suffix) {
		ImageIcon result = null;
		try {
			URL imageURL = new URL(path + prefix
			                       + celeb.getSymbol() + suffix);
			result = new ImageIcon(imageURL);
		} catch (MalformedURLException e) {
			System.err.println("Problem with URL " + e);
		}
		return result;
	}

	/**
	 * Maps a range name to a URL prefix. For example, Week gives "168", so the URL becomes
	 * GRAPH_PATH + "168" + symbol + GRAPH_SUFFIX, while Day or any unlisted name keeps the initial
	 * prefix. A null image leaves the previous graph icon in place.
	 */
	private void setGraph(final String range) {
		String rangeImage = "";
		if (WEEK.equals(range)) {
			rangeImage = "168";
		} else if (MONTH.equals(range)) {
			rangeImage = "720";
		} else if (YEAR.equals(range)) {
			rangeImage = "8760";
		}
		ImageIcon image = createImage(GRAPH_PATH, rangeImage, GRAPH_SUFFIX);
		if (image != null) {
			graph.setIcon(image);
		}
	}

	/**
	 * An unknown property name is ignored. High and low price are not refreshed here.
	 */
	public void propertyChange(final PropertyChangeEvent event) {
		String propName = event.getPropertyName();
		// Each branch re-reads the current value from celeb rather than from the event, so only
		// the property name matters.
		if (propName.equals(Celebrity.NAME)) {
			name.setText(celeb.getName());
			// A NAME event also refreshes the listing date, with the same null check as build.
			if (celeb.getListingDate() != null) {
				firstListed.setText(IPODATEFORMAT.format(celeb.getListingDate()));
			}
		} else if (propName.equals(Celebrity.SHAREPRICE)) {
			UIHelper.setChangeLabel(sharePrice, UIHelper.CURRENCY,
			                        celeb.getSharePrice());
		} else if (propName.equals(Celebrity.LASTDIVIDEND)) {
			UIHelper.setMoneyLabel(lastDividend, celeb.getLastDividend());
		} else if (propName.equals(Celebrity.POTENTIALDIVIDEND)) {
			UIHelper.setChangeLabel(dividend, UIHelper.CURRENCY,
			                        celeb.getPotentialDividend());
		} else if (propName.equals(Celebrity.HIGHESTDIVIDEND)) {
			// This is re-derived from the potential dividend's max, matching build.
			UIHelper.setMoneyLabel(highDividend, celeb.getPotentialDividend().getMaxValue());
		} else if (propName.equals(Celebrity.UPDATED)) {
			UIHelper.setDateLabel(updated, celeb.getLastUpdate());
		} else if (propName.equals(Celebrity.GROWTHHOURLY)) {
			UIHelper.setChangeLabel(growthHourly, UIHelper.PERCENTAGE,
			                        celeb.getGrowthHourly());
		} else if (propName.equals(Celebrity.YIELD)) {
			UIHelper.setChangeLabel(yield, UIHelper.PERCENTAGE,
			                        celeb.getYield());
		} else if (propName.equals(Celebrity.GROWTHTODAY)) {
			UIHelper.setChangeLabel(growthToday, UIHelper.PERCENTAGE,
			                        celeb.getGrowthToday());
		} else if (propName.equals(Celebrity.PREDICTEDPRICE)) {
			UIHelper.setChangeLabel(predictedPrice, UIHelper.CURRENCY,
			                        celeb.getPredictedSharePrice());
		}

	}

	/**
	 * Detaches from the celebrity; after this the labels no longer follow its changes.
	 */
	final void release() {
		celeb.removePropertyChangeListener(this);
	}
}
