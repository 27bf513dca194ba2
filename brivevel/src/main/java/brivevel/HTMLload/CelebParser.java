package brivevel.HTMLload;

import brivevel.data.Celebrity;
import brivevel.data.Portfolio;
import brivevel.data.PurchasedShares;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * CelebParser gets the details stored on a celebrity
 * details page.
 */

public class CelebParser extends HTMLParser {

    private static Logger logger = Logger.getLogger(CelebParser.class);
    private static final String CHANGE = "% Change";
    private static final String POTENTIAL = "Potential Dividend";
    private static final String LASTDIV = "Last Dividend";
    private static final String HIGHDIV = "Highest Dividend";
    private static final String SHAREPRICE = "current price";
    private static final String MARKETSNAPSHOT = "MARKET SNAPSHOT: ";
    private static final String IPODATE = "IPO Date";
    private static final String IPOINFO = "IPO Information";
    private static final String SIGNOUT = "Step-by-";
    private static final String PORTRAIT = "portrait";
    private static final String BOUGHT = "You bought:";
    private static final String HIGHESTPRICE = "Highest Price (since launch)";
    private static final String LOWESTPRICE = "Lowest Price (since launch)";
    private static final String OWN = "You own";
    private static final String SRC = "src=\"";
    /**
     * SimpleDateFormat is not thread-safe, so sharing this static instance assumes parsers are not
     * run concurrently.
     */
    private static final DateFormat IPODATEFORMAT =
        new SimpleDateFormat("dd/MM/yy");
    

    public CelebParser(InputStream in) {
    super(in);
    }


    /**
    * Extract a collection of shares purchased using details
    * extracted from the History table.
    */
    private Collection extractShareHistory(Portfolio owner, Celebrity target) throws IOException {
    // First find the total number of shares owner
    String token = getNextValue();
    
        // If the "You own" text never appears, token is null and the substring below throws
        // NullPointerException.
        while ((token != null) && (!token.startsWith(OWN))) {
            token = getNextValue();
        }
    
        // Ok, found the own statement, need to extract it by forming the substring and
        // doing some parsing
        token = token.substring(OWN.length() + 1, token.length());
    // The count ends at the first space; with no space, indexOf gives -1 and substring throws.
    int space = token.indexOf(' ');
    String countStr = token.substring(0, space).trim();
    int totalShares = Integer.parseInt(countStr);
    
    // We now have a total number of shares.  When we get the breakdown of
    // share transactions we can work through and check if any need to be reversed
    // out to deal with odd sales transactions
    String bought = extractTitledValue(BOUGHT);
    List result = new ArrayList();
    StringTokenizer shares = new StringTokenizer(bought, ",");
        while (shares.hasMoreTokens()) {
            String shareOwned = shares.nextToken();
            int seperator = shareOwned.indexOf('@');
            String number = shareOwned.substring(0, seperator).trim();
            int num = Integer.parseInt(number);
            // Subtracting each bought block leaves any shares that the purchase list does not
            // explain, e.g. owning 120 with blocks of 50 and 40 leaves 30.
            totalShares -= num;
        String value = shareOwned.substring(seperator + 1).trim();
            // What I really want here is a MoneyToken - no worries later maybe
            Float cost = Float.valueOf(value);
            // The stored cost is the block total, so 50 at 1.20 records 60.0.
            PurchasedShares newShares = new PurchasedShares(owner, target,
                num, new Float(cost.floatValue() * num));
            result.add(newShares);
        }
        // Leftover shares become one more block whose cost is null because no price was given for
        // them.
        if (totalShares > 0) {
            PurchasedShares newShares = new PurchasedShares(owner, target,
            totalShares, null);
            result.add(newShares);
        }
        else if (totalShares < 0) {
            // Reverse out a sell hidden in the list
        PurchasedShares lastBlock = (PurchasedShares) result.remove(0);
            // The PurchasedShares object is designed to be immutable
            // which means we need to generate a new block, less the shares sold, at their cost
            int left = lastBlock.getNumberOfShares() + totalShares;
            result.add(new PurchasedShares(owner, target,
                left, new Float(lastBlock.getCost().floatValue() * left / lastBlock.getNumberOfShares())));
        }
    
    
    return result;
    }

    /**
    * Process the details of a celebrity and update them
    * into the target celebrity itself.
    */
    public Collection parseDetails(Portfolio owner, Celebrity target) throws IOException {
    Collection result = null;
    
        String token = getNextValue();
        // "Step-by-" marks where the page content begins; everything before it is skipped.
        while ((token != null) && (!token.startsWith(SIGNOUT))) {
            token = getNextValue();
        }

    if (token == null) {
       logger.error("Can find the 'Step-by-' value");
    }
        // Tags must be returned as tokens here so the portrait image tag itself can be found.
        setReturnTags(true);
        while ((token != null) && (token.indexOf(PORTRAIT) < 0)) {
            token = getNextValue();
        }
        if (token != null) {
            token = getNextValue();
            // The symbol is the image file name without path or extension, so ".../img/abc.gif"
            // gives "abc". Requiring idx above zero means a token starting with src=" is ignored.
            int idx = token.indexOf(SRC);
            if (idx > 0) {
            int lastIdx = token.indexOf(".", idx);
                idx = token.lastIndexOf("/", lastIdx);
            String imageURL = token.substring(idx + 1, lastIdx);
                target.setSymbol(imageURL);
            }
        }
        // Switching back means later lookups see only text between tags.
        setReturnTags(false);
    
    if (token != null) {
        if (owner != null) {
            result = extractShareHistory(owner, target);
        }
        
            // If the snapshot heading is missing, token becomes null and the substring below
            // throws.
            while ((token != null) && (!token.startsWith(MARKETSNAPSHOT))) {
                token = getNextValue();
            }    

        String name = token.substring(MARKETSNAPSHOT.length());
            target.setName(name);
        
            // Yay, celebrity detected and created
            String value = extractTitledValue(SHAREPRICE);
        float sellPrice = Float.parseFloat(value);
        target.setSharePrice(sellPrice);
            
            // Skip the 'Today' column
            token = getNextValue();
            // The "% Change" heading appears twice; the value after the second one is today's
            // growth.
            while ((token != null) && (!token.equals(CHANGE))) {
                token = getNextValue();
            }
            
            // Skip to the next set
            token = getNextValue();
            while ((token != null) && (!token.equals(CHANGE))) {
                token = getNextValue();
            }
            
            // Blat out the next value that will be not relevant in a day
            token = getNextValue();
        target.setGrowthToday(convertPerc(token));

        // Now, I could look for the next five value tags and assign them
        // but guess what, it doesn't seem to save much, you do need to
        // to maintain the % thing anyway and their is a cheaper alternative
        int i = 0;
            token = getNextValue();
            // Up to five daily change figures are read, stopping early at the IPO section; index
            // runs 0 to 4. A null token here throws.
            while ((i < Celebrity.MAXDAYS) && (!token.startsWith(IPOINFO))) {
                target.setDailyChange(i++, convertPerc(token));
                token = getNextValue();
            }
    
        // Extract IPO date and create a date object for it
            String ipoText = extractTitledValue(IPODATE);
        if (ipoText != null) {
            try {
                Date ipoDate = 
                    IPODATEFORMAT.parse(ipoText);
                target.setListingDate(ipoDate);
            }
            catch (ParseException e) {
                logger.error("Problem parsing IPO date", e);
            }
        }
        else {
            logger.warn("Can not find IPO Date for " + target.getName());
        }

        // Each price and dividend is read on its own so that a bad number is logged and the rest
        // still load. A missing title gives null, which Float.parseFloat rejects with
        // NullPointerException, not NumberFormatException.
        try {
              value = extractTitledValue(HIGHESTPRICE);
                target.setHighestPrice(Float.parseFloat(value));
            }
        catch (NumberFormatException e) {
             logger.error("Parsing Highest price on " + target.getName());
        }

        try {
              value = extractTitledValue(LOWESTPRICE);
                target.setLowestPrice(Float.parseFloat(value));
            }
        catch (NumberFormatException e) {
             logger.error("Parsing Lowest price on " + target.getName());
        }

        try {
            value = extractTitledValue(POTENTIAL);
                target.setPotentialDividend(Float.parseFloat(value));
        }
        catch (NumberFormatException e) {
             logger.error("Parsing Potential Dividend on " + target.getName());
        }

        try {
                value = extractTitledValue(LASTDIV);
                target.setLastDividend(Float.valueOf(value));
        }
        catch (NumberFormatException e) {
             logger.error("Parsing Last Dividend on " + target.getName());
        }

        try {
                value = extractTitledValue(HIGHDIV);
                target.setHighestDividend(Float.valueOf(value));
            }
        catch (NumberFormatException e) {
             logger.error("Parsing Highest Dividend on " + target.getName());
        }
    
        // Only reached when the sign-in marker and portrait were found; otherwise the celebrity is
        // left unmarked.
        target.setUpdated();
    } else {
        logger.warn("Can not find name for celebrity " + target.getIssue());
    }
    // Null when no owner was given or the page could not be read; otherwise the list of share
    // blocks.
    return result;
    }
}
