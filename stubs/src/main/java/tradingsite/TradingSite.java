/*
 * Stand-in for the celebrity share-trading game's web site, which can't be reached here.
 * It keeps a few accounts, a dozen celebrities and a mini-league in memory and renders
 * its pages from them in the shape the program's parsers read: the front page, the
 * sign-on form, and the trade script's portfolio, celebrity, league and trade pages.
 * Buying and selling change the account's cash and holdings, with 1% commission.
 *
 * Start it with: java -cp stubs/target/stubs-2.5.0.jar tradingsite.TradingSite PORT
 * and point the program at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * The celebrity pictures and graphs answer 404.
 */
package tradingsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class TradingSite implements HttpHandler {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static final String LEAGUE_NAME = "Friends League";

    private static final int LEAGUE_ID = 7;

    /** A listed celebrity. */
    private static class Celeb {
        int issue;
        String name;
        String symbol;
        float price;
        float growth;
        float[] daily = new float[5];
        Date listed;
        float highest;
        float lowest;
        float potential;
        float lastDividend;
        float highestDividend;
    }

    /** A player's account. */
    private static class Account {
        String user;
        String password;
        String alias;
        int id;
        float cash;
        /** Issue to {number of shares, total cost}. */
        Map holdings = new TreeMap();

        float worth(Map celebs) {
            float total = cash;
            for (Iterator iter = holdings.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                total += ((float[]) entry.getValue())[0] * ((Celeb) celebs.get(entry.getKey())).price;
            }
            return total;
        }
    }

    private Map celebs = new TreeMap();

    private List accounts = new ArrayList();

    private Map sessions = new HashMap();

    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = new TradingSite().start(Integer.parseInt(args[0]));
        System.out.println("Trading site stand-in on port " + port);
    }

    public TradingSite() {
        String[] names = { "Ada Starr", "Ben Bright", "Cara Crown", "Dev Dazzle", "Eve Echo", "Finn Flash",
                "Gia Glow", "Hal Hype", "Ivy Idol", "Jax Jet", "Kit Kudos", "Lou Lime" };
        long now = System.currentTimeMillis();
        for (int i = 0; i < names.length; i++) {
            Celeb celeb = new Celeb();
            celeb.issue = 101 + i;
            celeb.name = names[i];
            celeb.symbol = names[i].toLowerCase().replace(' ', '_');
            celeb.price = 0.5f + 0.25f * i;
            celeb.growth = (i % 5 - 2) / 100f;
            for (int day = 0; day < celeb.daily.length; day++) {
                celeb.daily[day] = ((i + day) % 7 - 3) / 200f;
            }
            // The last one was listed a few days ago, the others long before.
            celeb.listed = new Date(now - ((i == names.length - 1) ? 3 : 400 + i) * DAY);
            celeb.highest = celeb.price * 1.5f;
            celeb.lowest = celeb.price * 0.5f;
            celeb.potential = celeb.price / 20;
            celeb.lastDividend = celeb.price / 25;
            celeb.highestDividend = celeb.price / 10;
            celebs.put(new Integer(celeb.issue), celeb);
        }
        addAccount("alice", "wonder", "Alice", 1001, 1000, new int[] { 101, 200, 103, 100 });
        addAccount("bob", "builder", "Bob", 1002, 500, new int[] { 102, 300 });
        addAccount("carol", "singer", "Carol", 1003, 2000, new int[0]);
    }

    private void addAccount(String user, String password, String alias, int id, float cash, int[] holdings) {
        Account account = new Account();
        account.user = user;
        account.password = password;
        account.alias = alias;
        account.id = id;
        account.cash = cash;
        for (int i = 0; i < holdings.length; i += 2) {
            Celeb celeb = (Celeb) celebs.get(new Integer(holdings[i]));
            account.holdings.put(new Integer(celeb.issue), new float[] { holdings[i + 1], holdings[i + 1] * celeb.price });
        }
        accounts.add(account);
    }

    /**
     * Serve on a port of this machine's loopback address.
     *
     * @param port the port, 0 for any free one.
     * @return the port served.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map query = parseForm(exchange.getRequestURI().getRawQuery());
        StringBuffer page = new StringBuffer("<html>\n<head><title>BBC - Celebdaq - ");
        int code = 200;
        if (path.endsWith("/mainscript.pl")) {
            Map form = parseForm(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            Account account = findAccount((String) form.get("username"));
            String session = "none";
            if (account != null && account.password.equals(form.get("password"))) {
                session = account.user + "-" + System.nanoTime();
                sessions.put(session, account);
                code = 302;
                exchange.getResponseHeaders().add("Location",
                        "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
            }
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; path=/");
            page.append("Sign on</title></head>\n<body><p>").append(code == 302 ? "Signed on" : "Sign on failed");
        } else if (path.endsWith("/trade.cgi")) {
            Account account = (Account) sessions.get(getSession(exchange.getRequestHeaders().getFirst("Cookie")));
            if (account == null) {
                code = 400;
                page.append("Bad Request</title></head>\n<body><p>Not signed on");
            } else if (query.containsKey("showPortfolio")) {
                portfolioPage(account, page);
            } else if (query.containsKey("showIssue")) {
                celebPage((Celeb) celebs.get(Integer.valueOf((String) query.get("showIssue"))), page);
            } else if (query.containsKey("friendCharts")) {
                page.append("Mini-leagues</title></head>\n<body><form>\n<input type=\"radio\" name=\"key\" value=\"")
                        .append(LEAGUE_ID).append("\">").append(LEAGUE_NAME).append("<br>\n</form>");
            } else if (query.containsKey("showChart")) {
                leaguePage(page);
            } else if (query.containsKey("showMetaleague")) {
                page.append("League of leagues</title></head>\n<body><table>\n")
                        .append("<tr><th>Pos</th><th>Last</th><th>Best</th><th>Move</th><th>Size</th><th>League</th>")
                        .append("<th>Gain</th></tr>\n<!-- leagueofleaguesCHARTLNE.html -->\n<tr><td>1</td><td>(2)</td>")
                        .append("<td>(1)</td><td>up</td><td>").append(accounts.size()).append("</td><td>")
                        .append(LEAGUE_NAME).append("</td><td>1.50 %</td></tr>\n</table>");
            } else if (query.containsKey("buy") || query.containsKey("sell")) {
                page.append("Trade</title></head>\n<body><p>").append(trade(account, query));
            } else {
                code = 404;
                page.append("Not found</title></head>\n<body><p>Unknown request");
            }
        } else if (path.endsWith("/")) {
            exchange.getResponseHeaders().add("Set-Cookie", "visit=front; path=/");
            page.append("Front page</title></head>\n<body><p>Welcome to the share-trading game");
        } else {
            code = 404;
            page.append("Not found</title></head>\n<body><p>No such page");
        }
        page.append("</p>\n</body>\n</html>\n");
        byte[] body = page.toString().getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Account findAccount(String user) {
        for (Iterator iter = accounts.iterator(); iter.hasNext();) {
            Account account = (Account) iter.next();
            if (account.user.equals(user)) {
                return account;
            }
        }
        return null;
    }

    private static String getSession(String cookies) {
        String session = null;
        if (cookies != null) {
            String[] parts = cookies.split(";");
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.startsWith("session=")) {
                    session = part.substring("session=".length());
                }
            }
        }
        return session;
    }

    private static Map parseForm(String text) throws IOException {
        Map form = new HashMap();
        if (text != null) {
            String[] pairs = text.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int idx = pairs[i].indexOf('=');
                if (idx > 0) {
                    form.put(URLDecoder.decode(pairs[i].substring(0, idx), "UTF-8"),
                            URLDecoder.decode(pairs[i].substring(idx + 1), "UTF-8"));
                }
            }
        }
        return form;
    }

    private static String money(float value) {
        return String.format(Locale.UK, "&pound;%.2f", new Object[] { new Float(value) });
    }

    private static String percent(float value) {
        return String.format(Locale.UK, "%.2f %%", new Object[] { new Float(value * 100) });
    }

    /** The millions made, as the site shows them: an image a million, inside a font element. */
    private static String millions(float worth) {
        int made = (int) (worth / 1000000);
        return "<font>" + (made > 0 ? "<img src=\"million.gif\" alt=\"" + made + "m\">" : "") + "</font>";
    }

    private void portfolioPage(Account account, StringBuffer page) {
        float worth = account.worth(celebs);
        page.append("Portfolio</title></head>\n<body>\n<h2>portfolio for: ").append(account.alias)
                .append("(user id: ").append(account.id).append(")</h2>").append(millions(worth)).append("\n<table>\n");
        page.append("<tr><th>Celebrity</th><th>Symbol</th><th>Price</th><th>Change</th><th>Dividend</th>")
                .append("<th>Shares</th><th>Cost</th></tr>\n");
        for (Iterator iter = account.holdings.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            Celeb celeb = (Celeb) celebs.get(entry.getKey());
            float[] holding = (float[]) entry.getValue();
            // The parser reads a fixed 300 characters after the line marker for the issue, so the
            // link's title pads the tag beyond them.
            page.append("<!-- portfoliLine.html -->\n<tr><td><a href=\"trade.cgi?showIssue=").append(celeb.issue)
                    .append("\" title=\"");
            for (int i = 0; i < 300; i++) {
                page.append('-');
            }
            page.append("\">").append(celeb.name).append("</a></td><td>").append(celeb.symbol).append("</td><td>")
                    .append(money(celeb.price)).append("</td><td>").append(percent(celeb.growth)).append("</td><td>")
                    .append(money(celeb.potential)).append("</td><td>").append((int) holding[0]).append("</td><td>")
                    .append(money(holding[1])).append("</td></tr>\n");
        }
        page.append("</table>\n<!-- portfoli overview -->\n<h3>Overview</h3>\n<table>\n<tr><td>CASH AVAILABLE</td><td>")
                .append(money(account.cash)).append("</td></tr>\n<tr><td>WEEKLY GAIN</td><td>")
                .append(percent((worth - 1000) / 1000)).append("</td></tr>\n<tr><td>TODAY'S CHART POSITION</td><td>")
                .append(chartPosition(account)).append("</td></tr>\n</table>\n<form><select name=\"issue\">\n");
        for (Iterator iter = celebs.values().iterator(); iter.hasNext();) {
            Celeb celeb = (Celeb) iter.next();
            page.append("<option value=\"").append(celeb.issue).append("\">").append(celeb.name).append("</option>\n");
        }
        page.append("</select></form>\n<p>Trade");
    }

    /** @return the account's place among all the accounts by worth, from 1. */
    private int chartPosition(Account account) {
        int position = 1;
        for (Iterator iter = accounts.iterator(); iter.hasNext();) {
            if (((Account) iter.next()).worth(celebs) > account.worth(celebs)) {
                position++;
            }
        }
        return position;
    }

    private void celebPage(Celeb celeb, StringBuffer page) {
        page.append(celeb.name).append("</title></head>\n<body>\n<p>Step-by-step guide</p>\n")
                .append("<div class=\"portrait\"><img src=\"/celebimages/").append(celeb.symbol).append(".jpg\" alt=\"")
                .append(celeb.name).append("\"></div>\n<h2>MARKET SNAPSHOT: ").append(celeb.name).append("</h2>\n")
                .append("<table>\n<tr><td>current price</td><td>").append(celeb.price).append("</td></tr>\n")
                .append("<tr><th>Today</th><th>% Change</th><th>Last five days</th><th>% Change</th></tr>\n<tr><td>")
                .append(percent(celeb.growth)).append("</td>");
        for (int day = 0; day < celeb.daily.length; day++) {
            page.append("<td>").append(percent(celeb.daily[day])).append("</td>");
        }
        page.append("</tr>\n</table>\n<h3>IPO Information</h3>\n<table>\n<tr><td>IPO Date</td><td>")
                .append(new SimpleDateFormat("dd/MM/yy").format(celeb.listed))
                .append("</td></tr>\n<tr><td>Highest Price (since launch)</td><td>").append(celeb.highest)
                .append("</td></tr>\n<tr><td>Lowest Price (since launch)</td><td>").append(celeb.lowest)
                .append("</td></tr>\n<tr><td>Potential Dividend</td><td>").append(celeb.potential)
                .append("</td></tr>\n<tr><td>Last Dividend</td><td>").append(celeb.lastDividend)
                .append("</td></tr>\n<tr><td>Highest Dividend</td><td>").append(celeb.highestDividend)
                .append("</td></tr>\n</table>\n<p>Listed");
    }

    private void leaguePage(StringBuffer page) {
        page.append(LEAGUE_NAME).append("</title></head>\n<body>\n<table>\n<tr><th>Pos</th><th>Last Week</th></tr>\n");
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.get(i);
            float worth = account.worth(celebs);
            page.append("<tr><td>").append(chartPosition(account)).append("</td><td>(").append(i + 1)
                    .append(")</td><td>-</td><td>team</td><td>").append(account.alias).append('(').append(account.id)
                    .append(")</td><td>").append(millions(worth)).append("</td><td>").append((int) worth)
                    .append("</td><td>").append(percent((worth - 1000) / 1000)).append("</td></tr>\n");
        }
        page.append("</table>\n<p>End of chart");
    }

    /** Buy or sell, with 1% commission; refused when the cash or the holding is short. */
    private String trade(Account account, Map query) {
        Celeb celeb = (Celeb) celebs.get(Integer.valueOf((String) query.get("issue")));
        int quantity = Integer.parseInt((String) query.get("quantity"));
        Integer issue = new Integer(celeb.issue);
        float[] holding = (float[]) account.holdings.get(issue);
        String result;
        if (query.containsKey("buy")) {
            float cost = celeb.price * quantity * 1.01f;
            if (quantity <= 0 || cost > account.cash) {
                result = "Not enough cash to buy " + quantity + " of " + celeb.name;
            } else {
                account.cash -= cost;
                if (holding == null) {
                    account.holdings.put(issue, new float[] { quantity, cost });
                } else {
                    holding[0] += quantity;
                    holding[1] += cost;
                }
                result = "Bought " + quantity + " of " + celeb.name;
            }
        } else if (quantity <= 0 || holding == null || holding[0] < quantity) {
            result = "Not enough shares to sell " + quantity + " of " + celeb.name;
        } else {
            account.cash += celeb.price * quantity * 0.99f;
            holding[1] -= holding[1] * quantity / holding[0];
            holding[0] -= quantity;
            if (holding[0] == 0) {
                account.holdings.remove(issue);
            }
            result = "Sold " + quantity + " of " + celeb.name;
        }
        return result;
    }
}
