/*
 * Checks the "web" data source against a local TradingSite that is started before each test and
 * stopped after it. startSite routes the program's HTTP requests to that site through the proxy
 * properties. Most tests build a new CelebrityManager, activate a factory loaded by name, and add
 * an account, which waits until the portfolio, twelve celebrities and one league have loaded. The
 * tests then check the loaded values, trades and their commission, sign-on with a wrong password,
 * and pages cached by "web:cache" that the "file" source reads back after the site stops.
 */
package brivevel.HTMLload;

import static brivevel.TestSupport.addAccount;
import static brivevel.TestSupport.startSite;
import static brivevel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import brivevel.CelebDataSource;
import brivevel.FactoryLoader;
import brivevel.data.Celebrity;
import brivevel.data.CelebrityManager;
import brivevel.data.LeagueMember;
import brivevel.data.MiniLeague;
import brivevel.data.Portfolio;
import brivevel.data.PurchasedShares;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tradingsite.TradingSite;

public class WebDataSourceTest {
    /**
     * The cache test reassigns this field because it stops the site and starts a new one, so
     * stop() still has a running site.
     */
    private TradingSite site;

    @Before
    public void start() throws IOException {
        site = startSite();
    }

    @After
    public void stop() {
        site.stop();
    }

    private static CelebrityManager manager(String factory) {
        // The nanoTime suffix gives every manager its own name, so createManager restores no state
        // saved under another test's name.
        CelebrityManager manager = CelebrityManager.createManager("web" + System.nanoTime());
        manager.activate(FactoryLoader.loadFactory(factory));
        return manager;
    }

    /**
     * Returns the first holding whose celebrity has the given name, or null when none does.
     */
    private static PurchasedShares holding(Portfolio portfolio, String name) {
        for (Iterator iter = portfolio.getShares().iterator(); iter.hasNext();) {
            PurchasedShares shares = (PurchasedShares) iter.next();
            if (shares.getCelebrity().getName().equals(name)) {
                return shares;
            }
        }
        return null;
    }

    @Test
    public void addingAnAccountLoadsPortfolioCelebritiesAndLeague() throws Exception {
        CelebrityManager manager = manager("web");
        Portfolio portfolio = addAccount(manager, "alice", "wonder");

        assertEquals(1001, portfolio.getUserId());
        assertEquals("Alice", portfolio.getUserAlias());
        assertEquals(1000f, portfolio.getCashAvailable().getValue(), 0.001);
        assertEquals(2, portfolio.getShares().size());
        PurchasedShares ada = holding(portfolio, "Ada Starr");
        assertEquals(200, ada.getNumberOfShares());
        assertEquals(100f, ada.getWorth().floatValue(), 0.001);
        // 1200 is the 1000 cash plus Ada's 100 plus 100 from the other holding.
        assertEquals(1200f, portfolio.getTotalWorth().getValue(), 0.001);

        Celebrity lou = manager.getCelebrity(112);
        assertEquals("Lou Lime", lou.getName());
        assertEquals("lou_lime", lou.getSymbol());
        assertEquals(3.25f, lou.getSharePrice().getValue(), 0.001);
        // The potential dividend is 5% of the 3.25 share price.
        assertEquals(0.1625f, lou.getPotentialDividend().getValue(), 0.0001);
        assertTrue(manager.getNewCelebrities().contains(lou));

        MiniLeague league = (MiniLeague) manager.getLeagues().iterator().next();
        assertEquals("Friends League", league.getName());
        assertEquals(1, league.getPosition());
        assertEquals(3, league.getMembers().size());
        LeagueMember first = (LeagueMember) league.getMembers().get(0);
        assertEquals("Carol", first.getName());
        assertEquals(1003, first.getUserId());
        assertEquals(2000, first.getWorth().intValue());
    }

    @Test
    public void tradesChangeCashAndHoldingsAndShortCashIsRefused() throws Exception {
        CelebrityManager manager = manager("web");
        Portfolio portfolio = addAccount(manager, "bob", "builder");
        Celebrity ada = manager.getCelebrity(101);

        // A null result means the trade went through, and failures come back as a message. 100
        // shares at 0.50 cost 50 plus 1% commission, which is 50.50.
        assertNull(portfolio.buyShares(ada, 100, null));
        assertEquals(500f - 50.5f, portfolio.getCashAvailable().getValue(), 0.01);
        assertEquals(100, holding(portfolio, "Ada Starr").getNumberOfShares());

        assertNull(portfolio.sellShares(ada, 40, null));
        // Selling 40 at 0.50 pays 20 less 1%, which is 19.80, so cash goes from 449.50 to 469.30.
        assertEquals(449.5f + 19.8f, portfolio.getCashAvailable().getValue(), 0.01);
        assertEquals(60, holding(portfolio, "Ada Starr").getNumberOfShares());

        // 10000 shares at 0.50 would cost 5000, far more than the 469.30 held, so the cash and the
        // holding stay as they were.
        portfolio.buyShares(ada, 10000, null);
        assertEquals(469.3f, portfolio.getCashAvailable().getValue(), 0.01);
        assertEquals(60, holding(portfolio, "Ada Starr").getNumberOfShares());
    }

    @Test
    public void aWrongPasswordEndsInAnIOException() throws Exception {
        // createSource does not fail here; the wrong password shows up on getLeagues as an
        // IOException. The indexOf > 0 check also needs the phrase to come after the message's
        // first character.
        CelebDataSource source = FactoryLoader.loadFactory("web").createSource("alice", "guess");
        try {
            source.getLeagues();
            fail("signed on with a wrong password");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("username and/or password") > 0);
        }
    }

    @Test(timeout = 60000)
    public void aWrongPasswordFailsTheTradeAndTheRightOneThenLoadsTheAccount() throws Exception {
        CelebrityManager manager = manager("web");
        // Through a portfolio, the same failure comes back as the message that buyShares returns
        // rather than as an exception.
        final Portfolio portfolio = manager.createPortfolio("bob", "guess");
        String message = portfolio.buyShares(manager.getCelebrity(101), 10, null);
        assertTrue(message, message.indexOf("username and/or password") > 0);

        // Setting the right password makes the account load, and user id 1002 marks that bob's
        // data has arrived.
        portfolio.setUsername("bob", "builder");
        waitFor("bob's account", () -> portfolio.getUserId() == 1002);
        assertEquals(500f, portfolio.getCashAvailable().getValue(), 0.001);
    }

    @Test
    public void theCacheOfTheSitesPagesServesTheFileSource() throws Exception {
        try {
            FactoryLoader.loadFactory("ftp");
            fail("an unknown factory was loaded");
        } catch (IllegalArgumentException expected) {
        }
        Portfolio live = addAccount(manager("web:cache"), "carol", "singer");
        // The "web:cache" source keeps fetched pages under cache/, with the portfolio page named
        // after the user.
        assertTrue(new File("cache/portfoliocarol.htm").exists());
        site.stop();

        // With the site stopped and the password "anything", the file source still loads carol's
        // account from the cached pages, and its values match the live ones.
        Portfolio copy = addAccount(manager("file"), "carol", "anything");
        assertEquals(live.getUserId(), copy.getUserId());
        assertEquals(live.getCashAvailable(), copy.getCashAvailable());
        assertEquals(live.getTotalWorth(), copy.getTotalWorth());
        assertTrue(copy.isReadOnly());
        // The file-backed portfolio is read-only, so buying returns "Unsupported Operation"
        // instead of trading.
        assertEquals("Unsupported Operation", copy.buyShares(copy.getManager().getCelebrity(101), 1, null));
        // A new site is started so that stop() after the test has one to stop.
        site = startSite();
    }
}
