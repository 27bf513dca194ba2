/*
 * A modal dialog for choosing a celebrity and a number of shares to buy or sell. It shows the
 * share price, the trade total and a 1% commission, and asks for a yes/no confirmation before
 * closing. The sell constructor fixes the celebrity and caps the shares at the number passed in.
 * The buy constructor caps the shares by what the cash covers. The sign of totalCash is the only
 * thing that tells the two modes apart: -1 means sell. Callers read isComplete, getCelebrity and
 * getNumberOfShares after the modal dialog closes.
 */
package brivevel.ui;

import brivevel.data.Celebrity;
import brivevel.data.CelebrityManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TradeDialog extends JDialog implements ActionListener
{
	/**
	 * Built for each dialog from the manager passed in, so it offers the celebrities known now.
	 */
	private DefaultComboBoxModel celebrities;
	
	/**
	 * Action command of the Details button; actionPerformed matches it to open the selected
	 * celebrity's window.
	 */
	private static final String DETAILS = "details";
	private JComboBox celebrity;
	private JLabel commission;
	private JButton okButton;
	private JLabel sharePrice;
	private SpinnerNumberModel shares;
	/**
	 * Build the model of the celebrities
	 *
	 */
	private void buildModel(CelebrityManager source)
	{
		// Copies the manager's collection before sorting, so the sort only reorders this list;
		// every element must be comparable with the others or the sort throws.
		List known = new ArrayList(source.getCelebrities());
		Collections.sort(known);
		celebrities = new DefaultComboBoxModel(known.toArray());
	}
	
	/**
	 * Stays NO_OPTION until the confirmation dialog answers, so closing by Cancel leaves
	 * isComplete false.
	 */
	private int state = JOptionPane.NO_OPTION;
	/**
	 * Negative means selling; the buy constructor replaces it with the cash limit, which both the
	 * share cap and the plus-or-minus commission depend on.
	 */
	private double totalCash = -1;
	private JLabel tradeValue;
	
	public TradeDialog(CelebrityManager source, Celebrity sell, int maxNumber)
	{
		setTitle("Sell shares");
		
		build(source);
		
		// Selecting the item can fire changeCelebrity, which sizes the spinner from totalCash of
		// -1 (a maximum of 0 for most prices), so the range lines below must come after it to
		// replace that.
		celebrity.setSelectedItem(sell);
		celebrity.setEnabled(false);
		
		shares.setMinimum(new Integer(1));
		shares.setMaximum(new Integer(maxNumber));
		shares.setValue(new Integer(maxNumber));
		
		updateMessage();
	}
	
	public TradeDialog(CelebrityManager source, double maxCost)
	{
		setTitle("Buy shares");
		build(source);
		// Must be set before changeCelebrity, which divides this cash by the price to size the
		// spinner.
		totalCash = maxCost;
		changeCelebrity();
		
	}
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == okButton)
		{
			StringBuffer message = new StringBuffer();
			message.append("Do you want to ");
			// Buy versus sell follows the cash sign, not the title. Cash of exactly zero is worded
			// as a purchase.
			if (totalCash >= 0)
				message.append("buy ");
			else
				message.append("sell ");
			message.append(shares.getValue());
			message.append(" shares of ");
			// Reads the dialog's model, which is the same model the disabled combo box shows.
			message.append(celebrities.getSelectedItem());
			// Each OK press overwrites state; answering No leaves the dialog open so the trade can
			// be edited and confirmed again.
			state = JOptionPane.showConfirmDialog(this, message.toString(), "Confirm Trade", JOptionPane.YES_NO_OPTION);
				
			if (state == JOptionPane.YES_OPTION)
				setVisible(false);
		}
		else if (event.getActionCommand().equals(DETAILS))
		{
			CelebWindow.showCelebrity(getCelebrity());
		}
	}

	private void build(CelebrityManager source)
	{
		buildModel(source);
		
		JPanel topLevel = new JPanel(new BorderLayout());
		
		JPanel contentPanel = new JPanel(new BorderLayout());
		
		Border etched = BorderFactory.createEtchedBorder();
		contentPanel.setBorder(BorderFactory.createTitledBorder(etched, "Trade Details"));
		
		JPanel celebPanel = new JPanel(new BorderLayout());
		celebPanel.add(new JLabel("Celebrity:"), BorderLayout.WEST);
		// Built on the sorted model; a selection change re-sizes the share range for the new
		// celebrity.
		celebrity = new JComboBox(celebrities);
		celebrity.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent event)
			{
				changeCelebrity();
			}
		});
		celebPanel.add(celebrity, BorderLayout.CENTER);
		JButton viewer = new JButton(new CelebAction("Details", "Show the details of the selected celebrity", DETAILS, this));
		celebPanel.add(viewer, BorderLayout.EAST);
		contentPanel.add(celebPanel,BorderLayout.NORTH);
		JPanel sharePanel = new JPanel(new BorderLayout());
		sharePanel.add(new JLabel("Number of Shares:"), BorderLayout.WEST);
		shares = new SpinnerNumberModel();
		// Every spinner change, including setValue calls from the constructors and
		// changeCelebrity, refreshes the summary labels.
		shares.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent event)
			{
				updateMessage();
			}
		});
		JSpinner shareSpinner = new JSpinner(shares);
		sharePanel.add(shareSpinner, BorderLayout.CENTER);
		contentPanel.add(sharePanel, BorderLayout.SOUTH);
		
		topLevel.add(contentPanel, BorderLayout.NORTH);
		
		JPanel message = new JPanel(new GridLayout(3,2));
		message.setBorder(BorderFactory.createTitledBorder(etched, "Summary"));
		message.add(new JLabel("Share Price:"));
		sharePrice = new JLabel("");
		message.add(sharePrice);
		message.add(new JLabel("Total value of trade:"));
		tradeValue = new JLabel("");
		message.add(tradeValue);
		message.add(new JLabel("Commission"));
		commission = new JLabel("");
		message.add(commission);
		topLevel.add(message, BorderLayout.CENTER);
		
		JPanel buttons = new JPanel();
		okButton = new JButton("OK");
		okButton.addActionListener(this);
		buttons.add(okButton);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// Hides without touching state, so an unconfirmed dialog reports incomplete.
				setVisible(false);
			}
		});
		buttons.add(cancel);
		
		topLevel.add(buttons, BorderLayout.SOUTH);
		
		getContentPane().add(topLevel);
		pack();
		// Being modal, setVisible(true) blocks the caller until one of the buttons hides the
		// dialog.
		setModal(true);
		
		// Replaces the size pack just computed with a fixed one.
		setSize(350,200);
	}
	private void changeCelebrity()
	{
		Celebrity selected = (Celebrity) celebrity.getSelectedItem();
		//Max shares would be price + 1% commission; none while there is no price
		int max = 0;
		if ( (selected != null) && (selected.getSharePrice() != null) )
			max = (int) (totalCash * 100 / 101 / selected.getSharePrice().getValue());
		// When there is no price, max stays 0, so the value is 0 below the minimum of 1, and
		// isComplete returns false.
		shares.setMinimum(new Integer(1));
		shares.setMaximum(new Integer(max));
		shares.setValue(new Integer(max));
	}
	public Celebrity getCelebrity()
	{
		return (Celebrity) celebrity.getSelectedItem();
	}
	public int getNumberOfShares()
	{
		return shares.getNumber().intValue();
	}
	public boolean isComplete()
	{
		// All three must hold: a Yes answer, at least one share, and a selected celebrity.
		return (state == JOptionPane.YES_OPTION) && (shares.getNumber().intValue() > 0) && (celebrity.getSelectedItem() != null);
	}
	private void updateMessage()
	{
		String tradeTxt = "";
		String commTxt = "";
		String priceTxt = "";
		Celebrity selected = (Celebrity) celebrity.getSelectedItem();
		if ( (selected != null) && (selected.getSharePrice() != null) )
		{
			priceTxt = UIHelper.CURRENCY.format(selected.getSharePrice().getValue());
			// The commission is 1% of price times shares; for 10 shares at 2.00 it is 0.20.
			double commissionValue = selected.getSharePrice().getValue() * shares.getNumber().intValue() * 0.01;
			commTxt = UIHelper.CURRENCY.format(commissionValue);
			double total = selected.getSharePrice().getValue() * shares.getNumber().intValue();
			// Continuing the example: a sale shows 20.00 - 0.20 = 19.80, and a purchase shows
			// 20.20.
			if (totalCash < 0)
				total -= commissionValue; //Selling so take off commission
			else
				total += commissionValue;
			tradeTxt = UIHelper.CURRENCY.format(total);			
		}
		// With no celebrity or no price, all three labels are blanked rather than left showing an
		// earlier trade.
		tradeValue.setText(tradeTxt);
		sharePrice.setText(priceTxt);
		commission.setText(commTxt);
	}
}
