/*
 * Reads a league chart page from the token stream of HTMLParser and fills a MiniLeague with its
 * name and ranked members. parseDetails skips tokens to one starting with the title prefix, whose
 * remainder becomes the league name, then skips to the "Last Week" heading. It then reads one
 * member per loop pass from a fixed token sequence: position, bracketed previous position, two
 * skipped tokens, the name with an optional bracketed id, the getMillions figure, worth and
 * percentage gain.
 */
package brivevel.HTMLload;

import brivevel.data.LeagueMember;
import brivevel.data.MiniLeague;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LeagueParser extends HTMLParser {

  private static final String TITLE = "BBC - Celebdaq - ";
  private static final String LASTWEEK = "Last Week";
  
  public LeagueParser(InputStream stream) {
    super(stream);
  }

  /**
   * Returns false and leaves the league untouched when no title token appears; otherwise returns
   * true even if no rows parse, and the league then gets an empty member list.
   */
  public boolean parseDetails(MiniLeague league) throws IOException {
    boolean result = false;

    String token = getNextValue();
    while( token != null && !token.startsWith(TITLE)) {
      token = getNextValue();
    }
    if (token != null) {
      league.setName(token.substring(TITLE.length()));
      token = getNextValue();
      while(( token != null) && (!token.startsWith(LASTWEEK))) {
        token = getNextValue();
      }
      int posn, lastPosn;
      String name;
      int id;
      int worth;
      float gain;
      int millions;  
      List newMembers = new ArrayList();
      while(token != null) {
        token = getNextValue();

        try {
          // The first non-integer token ends the member list. Since parseInt(null) throws
          // NumberFormatException, the end of the stream also ends it here.
          posn = Integer.parseInt( token);
        }
        catch( NumberFormatException e) {
          break;
        }
        token = getNextValue(); // strip (+)
        if (token == null) {
          break;
        }
        // Drops the first and last characters, so "(3)" gives "3". A value that isn't a number
        // leaves lastPosn at 0.
        token = token.substring( 1, token.length()-1);
        lastPosn = 0;
        try {
          lastPosn = Integer.parseInt( token);
        }
        catch( NumberFormatException e) {
        }
        token = getNextValue();
        token = getNextValue();
        token = getNextValue();
        if (token == null) {
          break;
        }
        id = -1;
        // "Name (42)" splits at the last '(' into "Name " (trailing space kept) and id 42; a name
        // without '(' keeps id -1.
        int idx = token.lastIndexOf( '(');
        if (idx < 0) {
          name = token;
        }
        else {
          name = token.substring( 0, idx);
          int lastIdx = token.lastIndexOf( ')');
          String idTxt = token.substring( idx+1, lastIdx);
          id = Integer.parseInt( idTxt);
        }
        // Read at this point in the row, between the name and the worth token.
        millions = getMillions();
        token = getNextValue();
        if (token == null) {
          break;
        }
        worth = Integer.parseInt( token);
        token = getNextValue();
        if (token == null) {
          break;
        }
        gain = convertPerc( token);
        
        newMembers.add( new LeagueMember( name, id, posn, lastPosn, worth, gain, millions));
      }
        
      // Replaces the league's members with the list built here.
      league.setMembers( newMembers);
      result = true;
    }
    return result;
  }
}
