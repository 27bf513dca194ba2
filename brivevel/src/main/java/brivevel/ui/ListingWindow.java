/*
 * Shows two side-by-side lists of celebrities, the listed ones and the de-listed ones, filled from
 * the manager when the window is built and extended as the manager fires listed or de-listed
 * property changes. A toolbar offers a search action, which asks the manager to refresh, and a
 * details action, which opens the current selection and is enabled only while one of the lists
 * holds a selection. Selecting in one list clears the other, so a single field tracks the one
 * selected celebrity. The window registers with the manager when it is built and unregisters when
 * the user closes it.
 */
package brivevel.ui;

import brivevel.data.Celebrity;
import brivevel.data.CelebrityManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Displays the lists of listed/removed celebrities.
 * @pattern Decorator a Celebrity is decorated with the listing date, or
 * the last update date for an ordered collection of Celebrities.
 */
public class ListingWindow extends JFrame
implements ActionListener, ListSelectionListener, PropertyChangeListener {
  /**
   * Both strings are compared against the event's action command in actionPerformed to tell the
   * two toolbar actions apart.
   */
  private static final String DETAILS = "Details";
  private static final String SEARCH = "SearchCelebrities";
  /**
   * One etched border is shared as the inner border of both lists' titled borders.
   */
  private static final Border INNER = BorderFactory.createEtchedBorder();

  /**
   * Kept as a field so valueChanged can enable or disable it as the selection changes.
   */
  private CelebAction details;
  /**
   * The celebrity selected in either list, or null; this is what the details action opens.
   */
  private Celebrity selection;

  CelebrityManager manager;
  /**The listed Celebrities list model*/
  private DefaultListModel listedModel;
  /**The de-listed Celebrities list model*/
  private DefaultListModel delistedModel;

  /**The listed Celebrities list*/
  private JList listedList;
  /**The delisted Celebrities list*/
  private JList delistedList;

  /**
   * The same label instance is returned for every cell, so each call must reset both colours and
   * the text or values from the previous cell would leak into the next.
   */
  private static class CelebRenderer extends JLabel implements ListCellRenderer {
    private static final DateFormat FORMAT
    = DateFormat.getDateInstance(DateFormat.SHORT);

    private boolean displayUpdated;

    CelebRenderer(boolean display) {
      displayUpdated = display;
      // JLabel is not opaque by default, and without this the per-cell background set below would
      // never be painted.
      setOpaque(true);
    }

    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus) {
      if (isSelected) {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      } else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }

      // Assumes every model element is a Celebrity; any other value added to the model fails here
      // with a ClassCastException.
      Celebrity celeb = (Celebrity) value;
      StringBuffer message = new StringBuffer();
      message.append(celeb.getName());
      message.append(' ');
      // The text is the name and the short listing date, and for the de-listed list it continues
      // as " - " and the short last-update date.
      message.append(FORMAT.format(celeb.getListingDate()));
      if (displayUpdated) {
        message.append(" - ");
        message.append(FORMAT.format(celeb.getLastUpdate()));
      }
      setText(message.toString());

      return this;
    }
  }

  /**Creates a Celebrity ListingWindow
   * @param source the listed/de-listed celebrity source.
   */
  public ListingWindow(CelebrityManager source) {
    setTitle("Listed Celebrities");
    setIconImage(Launcher.getMainImage());
    manager = source;
    // Paired with the removal in windowClosing; without it the manager keeps a reference to the
    // closed window and keeps appending to its models.
    manager.addPropertyChangeListener(this);

    JPanel panel = new JPanel(new BorderLayout());

    JToolBar toolbar = new JToolBar();
    toolbar.add(new CelebAction(
        SEARCH, "Search for listed/de-listed Celebrities",
        SEARCH, this));
    details = new CelebAction(
        DETAILS, "Show Celebrity details",
        DETAILS, this);
    // Stays disabled until valueChanged sees a selection.
    details.setEnabled(false);
    toolbar.add(details);
    panel.add(toolbar, BorderLayout.NORTH);

    // One row with any number of columns, so the two list panels share the width equally.
    JPanel topPanel = new JPanel(new GridLayout(1, 0));

    listedModel = new DefaultListModel();
    listedList = new JList(listedModel);
    topPanel.add(
        createList("Listed", listedList, source.getNewCelebrities(), false));
    delistedModel = new DefaultListModel();
    delistedList = new JList(delistedModel);
    topPanel.add(
        createList("De-Listed", delistedList, source.getOldCelebrities(), true));

    panel.add(topPanel, BorderLayout.CENTER);

    getContentPane().add(panel);
    pack();

    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        manager.removePropertyChangeListener(ListingWindow.this);
      }
    });
  }

  /**Creates the JPanel containing a JList displaying celebrities.
   * @param name the list name (used to create the border).
   * @param list the JList to display the celebrities in.
   * @param celebs the Celebrities to display.
   * @param showUpdated whether the last update date is displayed.
   * @return the JPanel to display.
   */
  private JPanel createList(String name, JList list, List celebs, boolean showUpdated) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createTitledBorder(INNER, name));
    // A null list leaves that JList empty instead of failing.
    if (celebs != null) {
      // This is the same instance as listedModel or delistedModel, so later propertyChange
      // additions land in the list filled here.
      DefaultListModel model = (DefaultListModel) list.getModel();
      for (Iterator iter = celebs.iterator(); iter.hasNext();) {
        Celebrity element = (Celebrity) iter.next();
        model.addElement(element);
      }
    }

    list.setCellRenderer(new CelebRenderer(showUpdated));
    // Both lists share this listener; valueChanged tells them apart by the event source.
    list.addListSelectionListener(this);
    // Single selection lets getSelectedValue name the one celebrity the details action opens.
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    panel.add(new JScrollPane(list), BorderLayout.CENTER);

    return panel;
  }

  /* (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent event) {
    String actionCommand = event.getActionCommand();
    if (DETAILS.equals(actionCommand)) {
      CelebWindow.showCelebrity(selection);
    } else if (SEARCH.equals(actionCommand)) {
      // Search does not touch the lists itself; any new entries arrive later through
      // propertyChange.
      manager.refreshCelebrityList();
    }
  }

  /* (non-Javadoc)
   * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
   */
  public void valueChanged(ListSelectionEvent event) {
    // Intermediate events fired while the user is still dragging the selection are skipped.
    if (!event.getValueIsAdjusting()) {
      JList source = (JList) event.getSource();
      selection = (Celebrity) source.getSelectedValue();
      JList otherList = null;
      if (source == listedList) {
        otherList = delistedList;
      } else {
        otherList = listedList;
      }

      // Example: picking A in the listed list sets selection to A and clears the de-listed list;
      // that clearing fires another event with a null value, and the else branch then recovers A
      // from the listed list, so the details action stays enabled.
      if (selection != null) {
        otherList.clearSelection();
        details.setEnabled(true);
      } else {
        // the selection may still be held by the other list
        selection = (Celebrity) otherList.getSelectedValue();
        details.setEnabled(selection != null);
      }
    }
  }

  /* (non-Javadoc)
   * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
   */
  public void propertyChange(PropertyChangeEvent event) {
    String propName = event.getPropertyName();
    if (CelebrityManager.CELEB_LISTED.equals(propName)) {
      // New entries are appended at the end, with no ordering and no duplicate check.
      listedModel.addElement(event.getNewValue());
    } else if (CelebrityManager.CELEB_DELISTED.equals(propName)) {
      delistedModel.addElement(event.getNewValue());
    }
  }
}
