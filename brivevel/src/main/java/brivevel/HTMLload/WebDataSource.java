/*
 * Fetches game pages over HTTP for one user and places trades, keeping a session cookie across
 * requests. Every page and trade request goes through issueTradeURLCommand, which signs on first
 * when no cookie is held. issueURLCommand then sends the cookie and user agent, rejects non-200
 * replies with an IOException and appends any Set-Cookie value to the held cookie. When a cache
 * directory is set, each page is copied line by line to a file there, and that file's stream is
 * returned instead of the network stream. Changing the password clears the cookie, so the next
 * request signs on again.
 */
package brivevel.HTMLload;

import brivevel.Version;
import brivevel.data.Celebrity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

public class WebDataSource extends HTMLDataSource {
  
  /**
   * Sent as the User-agent header on every request, the sign-on POST included.
   */
  private static String Agent = "BriveVel (" + Version.getVersion() + ")";
  private static final String CELEBDAQURL = "http://www.bbc.co.uk/celebdaq/";
  private static Logger logger = Logger.getLogger( WebDataSource.class);
  
  public static final String LOGINURL = "http://www.bbc.co.uk/cgi-perl/signon/mainscript.pl";
  public static final String TRADEURL = "http://www.bbc.co.uk/cgi-perl/celebdaq/trade.cgi";

  private String password;
  /**
   * Null means pages are returned straight from the network and no copies are written.
   */
  private String tapDir;
  /**
   * Null means not signed on. Otherwise it holds name=value pairs joined with "; ".
   */
  private String cookie;

  /**
   * Only codes 502, 504 and 400 get a label after the number; any other code is reported by number
   * alone.
   */
  private static String getResponseMessage(int code) {
    StringBuffer message = new StringBuffer();
    message.append( "The web returned an error, code");
    message.append( code);
    switch( code) {
      case 502:
        message.append( ":Bad Gateway");
        break;
      case 504:
        message.append( ":Timed out");
        break;
      case 400:
        message.append( ":Bad Request");
        break;
    }
    message.append( ". This maybe due to the username and/or password ");
    message.append( "being or problem with the internet connection.");
    return message.toString();
  }

  /**
   * Constructor for the data source
   * @param username is the Celebdaq username
   * @param userPass is the password
   * @param fileDir is the directory to use for storing files, by convention this is named 'cache'
   */
  WebDataSource(String username, String userPass, String fileDir) {
    super( username);
    this.password = userPass;
    this.tapDir = fileDir;
  }

  /**
   * The reply page is closed unread; a non-200 status, raised as an IOException, is the only
   * failure reported.
   */
  public String buyShares(Celebrity celebrity, int number) throws IOException {
    String message = null;
    logger.info( "Buy shares " + celebrity.getName() + " @ " + number);
    String command = "buy=1&issue=" + celebrity.getIssue() + "&quantity=" + number;
    issueTradeURLCommand( command).close();
    return message;
  }

  /**
   * Reads the whole reply as text in the platform default charset and writes each line ending in
   * "\n", so CRLF endings become LF. An existing file of that name is overwritten. Both streams
   * are closed in finally, even on failure, and the caller owns the returned file stream.
   */
  private InputStream cacheStream(InputStream input, String fileName) throws IOException {
    logger.info( "Generating cache file " + fileName);
    FileOutputStream outFile = new FileOutputStream( fileName);
    OutputStreamWriter out = new OutputStreamWriter( outFile);
    BufferedReader in = new BufferedReader( new InputStreamReader( input));
    String inputLine;
    try {
      while ((inputLine = in.readLine()) != null) {
        out.write( inputLine);
        out.write( "\n");
      }
    } finally {
      in.close();
      out.close();
    }
    InputStream stream = new FileInputStream( fileName);
    return stream;
  }

  /**
   * Synchronized, as is getPortfolioStream, so these two calls don't run at once on one instance.
   */
  protected synchronized InputStream getCelebrityStream(int celebrityId) throws IOException {
    InputStream stream = null;
    
    String command = "showIssue=" + celebrityId + "&section=data";
    stream = issueTradeURLCommand( command);
    if (tapDir != null) {
      // With tapDir "cache", celebrity 42 is copied to cache/celeb42.htm.
      String fileName = tapDir + '/' + "celeb" + celebrityId + ".htm";
      stream = this.cacheStream( stream, fileName);
    }
    return stream;
  }

  protected InputStream getLeagueOfLeagueStream(int leagueId) throws IOException {
    logger.info( "Getting league of leagues for " + leagueId + " from server");
    InputStream stream;
    String command = "showMetaleague=1&leagueId=" + leagueId;
    stream = issueTradeURLCommand( command);
    if (tapDir != null) { 
      // The file is named by user, not by leagueId, so different league ids for one user write the
      // same file.
      String fileName = tapDir + '/' + "league2" + getUsername() + ".htm";
      stream = this.cacheStream( stream, fileName);
    }
    return stream;
  }

  protected InputStream getLeaguesStream() throws IOException {
    logger.info( "Getting league " + this.getUsername() + " from server");
    InputStream stream;
    String command = "friendCharts=1";
    stream = issueTradeURLCommand( command);
    if (tapDir != null) {
      String fileName = tapDir + '/' + "leagues" + getUsername() + ".htm";
      stream = this.cacheStream( stream, fileName);
    }
    return stream;
  }

  protected InputStream getLeagueStream(int leagueID) throws IOException {
    logger.info( "Getting league " + leagueID + " from server");
    InputStream stream;
    String command = "showChart=1&&key=" + leagueID;
    stream = issueTradeURLCommand( command);
    if (tapDir != null) {
      String fileName = tapDir + '/' + "league" + leagueID + ".htm";
      stream = this.cacheStream( stream, fileName);
    }
    return stream;
  }

  protected synchronized InputStream getPortfolioStream() throws IOException {
    InputStream stream;
    String command = "showPortfolio=1";
    stream = issueTradeURLCommand( command);
    if (tapDir != null) {
      String fileName = tapDir + '/' + "portfolio" + getUsername() + ".htm";
      stream = this.cacheStream( stream, fileName);
    }
    return stream;
  }

  /**
   * Always reports a live network source.
   */
  public boolean isLive() {
    return true;
  }

  private InputStream issueTradeURLCommand(String command) throws IOException {
    // Signs on lazily on the first request, and again after setUserPassword clears the cookie.
    if (this.cookie == null) {
      this.login();
    }
    URL url = new URL( TRADEURL + "?" + command);
    return issueURLCommand(url);
  }

  private InputStream issueURLCommand(URL url) throws IOException {
    logger.debug( "Issuing " + url.toExternalForm() + " with cookie " + cookie);
    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    if (cookie != null) {
      connection.addRequestProperty( "Cookie", cookie);
    }
    connection.setRequestProperty( "User-agent", Agent);
    connection.connect();
    int code = connection.getResponseCode();
 
    // Any status other than 200, redirects included, raises the error before the body is read.
    if (code != HttpURLConnection.HTTP_OK) {
      throw new IOException( "Problem has been raised when communicating with the web server. " +
				 getResponseMessage( code));
    }

//  get back header field cookie and add to following conversation
    String newcookie = connection.getHeaderField( "Set-Cookie");
    // Each new pair is appended, so "a=1" then "b=2" leaves "a=1; b=2".
    if (newcookie != null) {
      // The value is what comes before the first ';', the whole cookie if it has no attributes
      newcookie = newcookie.split( ";")[0];
      if (cookie != null) {
        cookie += "; " + newcookie;
      }
      else
      {
        cookie = newcookie;
      }
      logger.debug( "Returned new cookie = '" + cookie + "'");
    }
 
    InputStream stream = connection.getInputStream();
    logger.debug( "Stream returned");
    return stream;
  }

  private void login() throws IOException {
    // to Issue a login to the BBC Celebdaq pages, we need to:
    //  Issue the URL http://www.bbc.co.uk/celebdaq/, to get first cookie
    //  Issue a POST to http://www.bbc.co.uk/cgi-perl/signon/mainscript.pl, with cookie.
    
    issueURLCommand( new URL( CELEBDAQURL)).close();
    StringBuffer data = new StringBuffer();
    // Builds a form-encoded body with the one-argument URLEncoder.encode, which uses the platform
    // default encoding.
    data.append( URLEncoder.encode( "service")).append("=").append( URLEncoder.encode( "celebdaq")).append( "&");
    data.append( URLEncoder.encode( "c_login")).append("=").append( URLEncoder.encode( "login")).append( "&");
    data.append( URLEncoder.encode( "username")).append("=").append( URLEncoder.encode( getUsername())).append("&");
    data.append( URLEncoder.encode( "password")).append("=").append( URLEncoder.encode( password));
    
    logger.info( "Login for " + this.getUsername());
    URL url = new URL( LOGINURL);
    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    connection.setDoOutput( true);
    connection.setRequestMethod( "POST");
    // Redirects are not followed automatically, so the 302 reply's Set-Cookie can be read here and
    // the redirect issued below with that cookie.
    connection.setInstanceFollowRedirects( false);
    connection.setAllowUserInteraction( false);
    // Carries the cookie set by the front-page request just made.
    connection.setRequestProperty( "Cookie", cookie);
    connection.setRequestProperty( "User-agent", Agent);
    connection.setRequestProperty( "Cache-Control", "no-cache");
    logger.debug( "Issue '" + connection + "' POST login for '" + getUsername() + "'");
    PrintWriter wr = new PrintWriter( connection.getOutputStream());
    wr.print( data.toString());
    wr.flush();
    wr.close();

    // Asking for the response code sends the request and waits for the reply.
    int code = connection.getResponseCode();
    logger.debug( "Response " + connection.getResponseCode());
    String newcookie = connection.getHeaderField( "Set-Cookie");
    // A sign on that the server refuses, or that starts no session, is an error
    if (((code != HttpURLConnection.HTTP_OK) && (code != HttpURLConnection.HTTP_MOVED_TEMP)) || (newcookie == null)) {
      throw new IOException( "Problem has been raised when signing on to the web server. " +
                 getResponseMessage( code));
    }
    // Replaces the held cookie rather than appending, so only the sign-on cookie is kept; the
    // redirect request below may append more.
    cookie = newcookie.split( ";")[0];
    logger.debug( "Returned cookie = '" + cookie + "'");
 
    if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
      // The redirect target is requested with the new cookie, and its body is closed unread.
      String redirectURL = connection.getHeaderField( "location");
      logger.debug( "Redirect to "  + redirectURL);
      issueURLCommand( new URL( redirectURL)).close();
    }
    
    logger.info( "Succesful login");
    wr.close();
  }

  public String sellShares(Celebrity celebrity, int number) throws IOException {
    String message = null;
    logger.info( "Selling shares " + celebrity.getName() + " @ " + number);
    String command = "sell=1&issue=" + celebrity.getIssue() + "&quantity=" + number;
    issueTradeURLCommand( command).close();
    return message;
  }

  public void setUserPassword(String user, String password) {
    this.password = password;
    // Drop the session of the old password, so the next request signs on with the new one.
    this.cookie = null;
    super.setUserPassword( user, password);
  }
}
