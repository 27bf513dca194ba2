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
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Test;

import tradingsite.TradingSite;

public class CelebrityManagerTest {

    @Test
    public void aScanThatNoLongerReportsACelebrityDeListsItAndDropsOnlyItsRefresh() throws Exception {
        TradingSite site = startSite();
        CelebrityManager web = CelebrityManager.createManager("cache" + System.nanoTime());
        web.activate(FactoryLoader.loadFactory("web:cache"));
        addAccount(web, "alice", "wonder");
        site.stop();

        final CelebrityManager manager = CelebrityManager.createManager("delist" + System.nanoTime());
        manager.activate(FactoryLoader.loadFactory("file"));
        addAccount(manager, "alice", "any");
        final Celebrity lou = manager.getCelebrity(112);

        // The site's pages stop listing Lou Lime.
        File page = new File("cache/portfolioalice.htm");
        String html = new String(Files.readAllBytes(page.toPath()), "ISO-8859-1");
        Files.write(page.toPath(), html.replace("<option value=\"112\">", "").getBytes("ISO-8859-1"));
        manager.refreshCelebrityList();
        waitFor("the de-listing", () -> manager.getOldCelebrities() != null
                && manager.getOldCelebrities().contains(lou));

        assertEquals(11, manager.getCelebrities().size());
        boolean portfolioRefresh = false;
        boolean dailyScan = false;
        for (Iterator iter = manager.getEngine().getQueue().iterator(); iter.hasNext();) {
            QueueItem item = (QueueItem) iter.next();
            assertFalse(item.getTarget().equals(new CelebrityRefreshCommand(lou)));
            portfolioRefresh |= item.getTarget() instanceof RemoteExecutor;
            dailyScan |= item.getDescription().equals("Search for listed celebrities");
        }
        assertTrue(portfolioRefresh);
        assertTrue(dailyScan);
    }

    @Test
    public void shutdownSavesTheStateAndCreateManagerRestoresIt() throws Exception {
        TradingSite site = startSite();
        String name = "saved" + System.nanoTime();
        CelebrityManager manager = CelebrityManager.createManager(name);
        manager.activate(FactoryLoader.loadFactory("web"));
        addAccount(manager, "bob", "builder");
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
