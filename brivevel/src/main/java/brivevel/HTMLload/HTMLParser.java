/*
 * Splits an HTML stream into text values for the parser subclasses. getChar reads through a
 * 300-character buffer and drops line breaks. getNextValue uses it to return the text between
 * tags, or, while returnTags is set, the raw tag text up to the next '<'. extractTitledValue and
 * getMillions are built on getNextValue. The returnTags flag persists between calls, so any caller
 * that switches it on must switch it back off.
 */
package brivevel.HTMLload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * HTMLParser reads a simple document reader to extract
 * tokens from a file based user and formate as values.
 */
public abstract class HTMLParser {
    
    /**
     * Read-ahead buffer: characters from currentPtr up to bufferSize are still unread.
     */
    private char[] buffer = new char[300];
    private int bufferSize = 0;
    private int currentPtr = 0;
    private boolean returnTags = false;
    
    private static Logger logger = Logger.getLogger(HTMLParser.class);

    
    private BufferedReader reader;

    /**
     * Drops everything up to the first ';', or failing that the first char 163 (the pound sign),
     * so "&pound;1.50" gives 1.5. Non-numeric text throws NumberFormatException.
     */
    protected static float convertMoney(String txt) {
    int idx = txt.indexOf(';');

    if (idx < 0) {
        idx = txt.indexOf((char) 163);
    }
    
    if (idx >= 0) {
        txt = txt.substring(idx + 1);
    }
    return Float.parseFloat(txt);
    }

    /**
     * The character just before '%' is also cut, so "12.5 %" gives 0.125. A missing '%', or one at
     * index 0 or 1 (as in "5%"), gives 0.
     */
    protected static float convertPerc(String txt) {
    int idx = txt.indexOf('%');

    if (idx > 1) {
        txt = txt.substring(0, idx - 1);
        float temp = Float.parseFloat(txt);
        return (float) (temp / 100.0);
    }
    else {
        return 0;
    }
    }
    
    protected HTMLParser(InputStream in) {
        reader = new BufferedReader(new InputStreamReader(in));
    }


    /**
    * Close the stream for this parser, make sure that the 
    * implementation tidies up afterwards
    * @exception IOException Error closing stream
    */
    public void close() throws IOException {
        reader.close();
    reader = null;
    }

    /**
    * Extract a given value from the standard simplified
    * HTML structure we have.
    */
    protected String extractTitledValue(String title) throws IOException {
    String token = getNextValue();
    
        // Consumes tokens until one matches the title and returns the token after it. If no token
        // matches, returns null with the stream used up.
        while (token != null) {
            // Trim returns, seems that non-breaking spaces look like weird white space
            if (Character.isWhitespace(token.charAt(0))) {
                token = token.trim();
            }
            
            if (token.equals(title)) {
                return getNextValue();
            }
            token = getNextValue();
        }
        return null;
    }

    /**
     * Returns 0 once the reader reports end of stream, which callers test for. Line breaks never
     * reach a value.
     */
    protected char getChar() throws IOException {
    char value;
    
        do {
            if (currentPtr >= bufferSize) {
                currentPtr = 0;
                bufferSize = reader.read(buffer);
                if (bufferSize <= 0) {
                    return 0;
                }
            }
            value = buffer[currentPtr++];
        } while ((value == '\n') || (value == '\r'));
    return value;
    }
    
    /**
     * Reads in tag mode and sums each alt="Nm" figure until the "/font>" token, so alt="3m" and
     * alt="12m" give 15. Tag mode is then switched off.
     */
    protected int getMillions() throws IOException {
    setReturnTags(true);
    String token = getNextValue();
    int millions = 0;
        while ((token != null) && (!token.equals("/font>"))) {
            int idx = token.indexOf("alt=\"");
            if (idx > 0) {
                idx += "alt=\"".length();
                int lastidx = token.lastIndexOf("m\"");
                String value = token.substring(idx, lastidx);
                millions += Integer.parseInt(value);
            }
            token = getNextValue();
        }
    
    setReturnTags(false);
    return millions;
    }
    
    protected String getNextValue() throws IOException  {
    String value = null;
    
    
        // Repeats until a value that is not blank is found, or returns null at end of stream.
        while (value == null) {
            StringBuffer sb = new StringBuffer();
        boolean foundStart = false;
        char ch = getChar();
    
            if (returnTags) {
                foundStart  = true;
            }
            else {
                // Skips to the first character after a '>' not directly followed by '<', or to the
                // '!' of "<!", so comments come back starting "!--".
                char lastChar = '<';
                while (!foundStart) {
                    if (ch <= 0) {
                        return null;
                    }
                    else if (ch == '>') {
                        ch = getChar();
                        if (ch <= 0) {
                            return null;
                        }
                        else if (ch != '<') {
                            foundStart = true;
                        }
                    }
                    else if (ch == '!' && lastChar == '<') {
                        foundStart = true;
                    }
                    else {
                        lastChar = ch;
                        ch = getChar();
                    }
                }
            }

            char lastChar = '-';
            while (ch != '<') {
                // End of stream reached inside a value
                if (ch <= 0) {
                    return null;
                }
                // Runs of spaces collapse to one.
                if ((lastChar == ' ') && (ch == ' ')) {
                    // Skip duplicate spaces
                    ch = getChar();
                }
                else {
                    lastChar = ch;
                    sb.append(ch);
                    ch = getChar();
                }
            }

            value = sb.toString();
            // Values made only of whitespace are discarded and the loop reads on.
            if (value.trim().length() == 0) {
                value = null;
            }
        }
    return value;
    }

    protected void setReturnTags(boolean b) {
        returnTags = b;
    }
}
