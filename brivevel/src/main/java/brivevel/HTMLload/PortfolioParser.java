/*
 * Reads a portfolio page from the HTMLParser token stream into a Portfolio and returns the
 * holdings found. parseDetails finds the owner heading, takes the user name and numeric id from it
 * and records the millions figure. It then walks tokens, adding one PurchasedShares per
 * portfolio-line marker until the overview marker. After the table it reads the titled cash,
 * weekly gain and chart position values and marks the portfolio updated. extractShare reads a raw
 * 300-character window after each marker to find the issue number, then reads token values for the
 * share count and cost.
 */
package brivevel.HTMLload;

import brivevel.data.Celebrity;
import brivevel.data.Portfolio;
import brivevel.data.PurchasedShares;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Parse the portfolio view
 */
public class PortfolioParser extends HTMLParser {
  
  private final static String SHOWISSUE = "showIssue=";
  private final static String PORTFOLIOLINE = "!-- portfoliLine.html";
  private static Logger logger = Logger.getLogger( PortfolioParser.class);
  private static final String PORTFOLIOFOR = "portfolio for: ";
  private static final String CASH = "CASH AVAILABLE";
  private static final String GAIN = "WEEKLY GAIN";
  private static final String CHART = "TODAY'S CHART POSITION";
  
  public PortfolioParser(InputStream in) {
    super( in);
  }

  public Collection parseDetails(Portfolio target) throws IOException {
    String name = null;
    String token = getNextValue();
    // The loop stops with token still holding the heading, so the share loop below starts from
    // that token.
    while (token != null && name == null) {
      if (token.startsWith( PORTFOLIOFOR)) {
        name = token.substring( PORTFOLIOFOR.length());  
      }
      else {
        token = getNextValue();
      }
    }
    Collection result = new ArrayList();
    if ( name != null) {
      // search out user name and id   
      String userName = null;
      int id = -1;
      int idIdx = name.lastIndexOf( '(');
      // A '(' missing or at position 0 leaves userName null.
      if (idIdx > 0) {
        userName = name.substring(0, idIdx);
      }
      // "Name (id: 17)" gives userName "Name " and, from " 17" trimmed, id 17. A non-numeric id
      // throws NumberFormatException out of parseDetails.
      idIdx = name.lastIndexOf( ':');
      if (idIdx > 0) {
        int lastIdx = name.lastIndexOf( ')');
        name = name.substring( idIdx+1, lastIdx);
        id = Integer.parseInt( name.trim());
      }
      target.setUserDetails( userName, id);
      
      int millions = this.getMillions();
      target.setMillions( millions);
    
      // search for portfolio line entries 
      boolean moreShares = true;
      // Without the overview marker this runs to the end of the stream.
      while (moreShares && (token != null)) {
        if (token.startsWith( PORTFOLIOLINE)) {
          // extractShare adds to the same collection and returns it.
          result = extractShare( target, result);
        }
        else if (token.startsWith( "!-- portfoli overview")) {
          moreShares = false;
        }
        token = getNextValue();
      }
      // now we should be at the overview for the end of the table
      String txt = extractTitledValue( CASH);
      target.setCashAvailable( convertMoney( txt));
      txt = extractTitledValue( GAIN);
      target.setWeeklyGain( convertPerc( txt));
      txt = extractTitledValue( CHART);
      // A chart position that isn't a number keeps the portfolio's previous value.
      try {
        target.setChartPosition( Integer.parseInt( txt));
      }
      catch (NumberFormatException ignored) {
      }
      target.setUpdated();
    }
    else {
      // Without the heading the result is empty and the portfolio is not changed.
      logger.warn( "Can not find name for portfolio " + target.getUserName());
    }
    return result;
  }

  private Collection extractShare(Portfolio target, Collection newShares) throws IOException {
    // read a fixed chunk of text
    char[] chunk = new char[300]; // hopefully this is enough to capture the showIssue part of the URL
    // Exactly 300 characters are consumed, so later getNextValue calls start after this window.
    for (int i=0; i<chunk.length; i++) {
      chunk[i] = getChar();
    }
    String tradeURL = new String( chunk);
    int idx = tradeURL.indexOf( SHOWISSUE);
    // With no issue in the window nothing is added, though the window has still been consumed.
    if (idx >= 0) {
      idx += SHOWISSUE.length();
      // Text up to the closing quote is the issue, e.g. showIssue=123" gives 123.
      int lastIdx = tradeURL.indexOf( '\"', idx);
      String issueText = tradeURL.substring( idx, lastIdx);
      int issue = Integer.parseInt( issueText);
  
      // skip the values preceding the share count
      getNextValue();
      getNextValue();
      getNextValue();
      getNextValue();
      getNextValue();
      int numberOfShare = Integer.parseInt( getNextValue()); // number of shares
    
      double cost = convertMoney( getNextValue());
      
      // The celebrity is looked up by issue number through the portfolio's manager.
      Celebrity celeb = target.getManager().getCelebrity(issue);
      newShares.add( new PurchasedShares( target, celeb, numberOfShare, new Float( cost)));
    }
    return newShares;
  }

 }
