package brivevel.HTMLload;

import brivevel.data.MiniLeague;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parse details for a mini-league.  Read position and
 * performance details.
 */
public class LeagueOfLeagueParser extends HTMLParser   {

    private static final String CHARTLINE = "!-- leagueofleaguesCHARTLNE.html";
    private static final String TITLE     = "BBC - Celebdaq - ";
    
    public LeagueOfLeagueParser(InputStream stream) {
        super(stream);
    }


    public boolean parseDetails(MiniLeague league) throws IOException {
    boolean result = false;
    
        setReturnTags(false);       
        String token = getNextValue();
        // If the marker is absent the loop below reads nothing and returns false.
        while ((token != null) && (!token.startsWith(CHARTLINE))) {
            token = getNextValue();
        }
        
        // Ok, this entry is a pretty convoluted set of text and not
            // processed in pages like the others are
            boolean keepSearching = true;
            // Each row is seven tokens in a fixed order; the fourth and fifth are not used.
            while (keepSearching) {
                String position = getNextValue();
                String lastPosn = getNextValue();
                String bestPosn = getNextValue();
                getNextValue();
                getNextValue();
                String name = getNextValue();
                String gain = getNextValue();
                
                // A missing name means the stream ended before this league's row was found.
                if (name == null) {
                    keepSearching = false;
                } else if (name.equals(league.getName())) {
                    keepSearching = false;
                    result = true;
                    try {
                       int x = Integer.parseInt(position);
                    league.setPosition(x);
                    } catch (NumberFormatException ne) {
                            // Assume the position is FFF or sommit
                    }
                    try {
                        // The first and last characters are removed, so "(3)" gives 3.
                        lastPosn = lastPosn.substring(1, lastPosn.length() - 1);
                        int x = Integer.parseInt(lastPosn);
                        league.setLastPosition(x);
                    } catch (NumberFormatException ne) {
                            // Assume the position is FFF or sommit
                    }
                    try {
                        bestPosn = bestPosn.substring(1, bestPosn.length() - 1);
                        int x = Integer.parseInt(bestPosn);
                        league.setBestPosition(x);
                    } catch (NumberFormatException ne) {
                            // Assume the position is FFF or sommit
                    }

                    // Sometimes this is a - css class of pos or neg
                    // A gain that lacks a '%' gives 0, and a null gain throws here.
                    float weeklyGain = convertPerc(gain);
                    league.setWeeklyGain(weeklyGain);                
                }
            }
            
        return result;
    }    
}
