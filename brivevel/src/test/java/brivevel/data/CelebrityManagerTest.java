/*
 * Checks CelebrityManager against a TradingSite that each test starts itself. A rescan that no
 * longer lists a celebrity de-lists it and drops its refresh. Restoring saved state keeps a single
 * league found by two accounts, past dividend and kneecapping days roll forward, and shutdown
 * saves what createManager restores under the same name. The de-listing test first caches the
 * site's pages through "web:cache", then stops the site and works from those pages through the
 * "file" source.
 */
package brivevel.data;

import static brivevel.TestSupport.addAccount;
import static brivevel.TestSupport.startSite;
import static brivevel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import brivevel.FactoryLoader;
import brivevel.command.QueueItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import tradingsite.TradingSite;

public class CelebrityManagerTest {

    /** @return the engine's queue as it stands, read while the engine can't change it. */
    private static Object[] queue(CelebrityManager manager) {
        // The queue is read under the engine's lock and turned into an array, which the loops
        // below walk.
        synchronized (manager.getEngine()) {
            return manager.getEngine().getQueue().toArray();
        }
    }

    @Test
    public void aScanThatNoLongerReportsACelebrityDeListsItAndDropsOnlyItsRefresh() throws Exception {
        TradingSite site = startSite();
        CelebrityManager web = CelebrityManager.createManager("cache" + System.nanoTime());
        web.activate(FactoryLoader.loadFactory("web:cache"));
        addAccount(web, "alice", "wonder");
        // The site stops here, so the second manager reads cache/portfolioalice.htm, which the
        // first manager wrote.
        site.stop();

        final CelebrityManager manager = CelebrityManager.createManager("delist" + System.nanoTime());
        manager.activate(FactoryLoader.loadFactory("file"));
        addAccount(manager, "alice", "any");
        final Celebrity lou = manager.getCelebrity(112);

        // The site's pages stop listing Lou Lime.
        File page = new File("cache/portfolioalice.htm");
        String html = new String(Files.readAllBytes(page.toPath()), "ISO-8859-1");
        // Deleting the option for 112 removes Lou Lime from the page. ISO-8859-1 maps each byte to
        // one char and back, so the rest of the page is written unchanged.
        Files.write(page.toPath(), html.replace("<option value=\"112\">", "").getBytes("ISO-8859-1"));
        manager.refreshCelebrityList();
        waitFor("the de-listing", () -> manager.getOldCelebrities() != null
                && manager.getOldCelebrities().contains(lou));

        // The twelve loaded celebrities less Lou give 11.
        assertEquals(11, manager.getCelebrities().size());
        boolean portfolioRefresh = false;
        boolean dailyScan = false;
        Object[] queue = queue(manager);
        for (int i = 0; i < queue.length; i++) {
            QueueItem item = (QueueItem) queue[i];
            // No queued item may target Lou's refresh, which is matched through
            // CelebrityRefreshCommand equality. The portfolio refresh and the daily scan must both
            // remain.
            assertFalse(item.getTarget().equals(new CelebrityRefreshCommand(lou)));
            portfolioRefresh |= item.getTarget() instanceof RemoteExecutor;
            dailyScan |= item.getDescription().equals("Search for listed celebrities");
        }
        assertTrue(portfolioRefresh);
        assertTrue(dailyScan);
    }

    @Test
    public void twoAccountsOfOneLeagueRestoreOneLeague() throws Exception {
        TradingSite site = startSite();
        // Both managers share this name, so the second one restores the state the first saved.
        String name = "league" + System.nanoTime();
        CelebrityManager saved = CelebrityManager.createManager(name);
        saved.activate(FactoryLoader.loadFactory("web"));
        // Nothing runs, so the state is saved with both accounts and no league yet.
        saved.getEngine().setPaused(true);
        saved.createPortfolio("bob", "builder");
        saved.createPortfolio("carol", "singer");

        final CelebrityManager restored = CelebrityManager.createManager(name);
        restored.activate(FactoryLoader.loadFactory("web"));
        // Each account's search finds the league before either refresh of it has run.
        waitFor("both league refreshes", () -> {
            int refreshed = 0;
            Object[] queue = queue(restored);
            for (int i = 0; i < queue.length; i++) {
                QueueItem item = (QueueItem) queue[i];
                if (item.getDescription().startsWith("Refresh league")
                        && item.getExecutionTime().getTime() > System.currentTimeMillis() + 60 * 60 * 1000) {
                    refreshed++;
                }
            }
            return refreshed == 2;
        });
        assertEquals(1, restored.getLeagues().size());
        site.stop();
    }

    @Test
    public void daysThatHavePassedMoveOnToTheNextWeek() throws Exception {
        CelebrityManager manager = CelebrityManager.createManager("days" + System.nanoTime());
        // Both private day fields are set by reflection to one second ago.
        Date past = new Date(System.currentTimeMillis() - 1000);
        String[] days = { "dividendDay", "kneecapDay" };
        for (int i = 0; i < days.length; i++) {
            Field day = CelebrityManager.class.getDeclaredField(days[i]);
            day.setAccessible(true);
            day.set(manager, past);
        }
        Calendar dividend = Calendar.getInstance();
        // Reading the dividend day moves the past date on, so the result is after now and falls on
        // a Friday.
        dividend.setTime(manager.getDividendDay());
        assertTrue(dividend.getTime().after(new Date()));
        assertEquals(Calendar.FRIDAY, dividend.get(Calendar.DAY_OF_WEEK));
        // The kneecapping day is also moved past now.
        assertTrue(manager.getKneecappingDay().after(new Date()));
    }

    @Test
    public void shutdownSavesTheStateAndCreateManagerRestoresIt() throws Exception {
        TradingSite site = startSite();
        String name = "saved" + System.nanoTime();
        CelebrityManager manager = CelebrityManager.createManager(name);
        manager.activate(FactoryLoader.loadFactory("web"));
        addAccount(manager, "bob", "builder");
        // shutdown saves the state under the manager's name. The manager restored below is not
        // activated and the site has stopped, so these values come from the saved state.
        manager.shutdown();
        site.stop();

        CelebrityManager restored = CelebrityManager.createManager(name);
        assertEquals(1, restored.getPortfolios().size());
        Portfolio bob = (Portfolio) restored.getPortfolios().iterator().next();
        assertEquals("bob", bob.getUserName());
        assertEquals(1002, bob.getUserId());
        assertEquals(500f, bob.getCashAvailable().getValue(), 0.001);
        assertEquals(12, restored.getCelebrities().size());
        assertEquals("Ben Bright", restored.getCelebrity(102).getName());
        assertEquals(1, restored.getLeagues().size());
    }
}
