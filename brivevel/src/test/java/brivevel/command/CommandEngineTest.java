/*
 * Checks CommandEngine's scheduling. Items run in order of their delay in seconds, a zero delay
 * puts an item at the queue's head, and the value a command returns sets when it runs again, with
 * 0 ending the repeats.
 */
package brivevel.command;

import static brivevel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class CommandEngineTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own engine, which stop()
     * shuts down.
     */
    private CommandEngine engine = new CommandEngine("test engine");

    /** What ran, in order, as "name@millis". */
    private List ran = new ArrayList();

    /** A command that records its runs and repeats after the given seconds, once. */
    private Command command(final String name, final int repeatAfter) {
        return new Command() {
            private int runs;

            public String getDescription(Object param) {
                return name;
            }

            public int invoke(Object param) {
                // The list is locked because invoke runs apart from the test thread, which reads
                // the same list.
                synchronized (ran) {
                    ran.add(name);
                }
                // Returns repeatAfter on the first run and 0 after that, and the third test shows
                // that 0 ends the repeats.
                return (runs++ == 0) ? repeatAfter : 0;
            }
        };
    }

    @After
    public void stop() {
        engine.shutdown();
    }

    @Test
    public void itemsRunInTimeOrder() throws Exception {
        // The items are added later-first, at 2 seconds and then 1, so running in time order puts
        // "early" first.
        engine.addItem(command("late", 0), null, 2);
        engine.addItem(command("early", 0), null, 1);
        waitFor("both commands", () -> ran.size() == 2);
        assertEquals("early", ran.get(0));
        assertEquals("late", ran.get(1));
    }

    @Test
    public void zeroDelayGoesToTheHead() throws Exception {
        final List positions = new ArrayList();
        engine.addListener(new CommandEngineListener() {
            public void stateChange(int state, QueueItem item) {
            }

            public void itemAdded(QueueItem item, int pos) {
                positions.add(item.getDescription() + "@" + pos);
            }

            public void itemRemoved(QueueItem item, int pos) {
            }

            public void errorOccured(QueueItem item, Exception error) {
            }
        });
        engine.addItem(command("a", 0), null, 60);
        engine.addItem(command("b", 0), null, 120);
        engine.addItem(command("now", 0), null, 0);
        // itemAdded reports each position as the item is added: a at 0, b behind it at 1, and
        // "now", with no delay, at 0 ahead of both.
        assertEquals("[a@0, b@1, now@0]", positions.toString());
        waitFor("the immediate command", () -> ran.contains("now"));
        // Only a and b stay queued, because "now" returned 0 and was not requeued.
        assertEquals(2, engine.getQueue().size());
    }

    @Test
    public void commandRepeatsAfterTheSecondsItReturns() throws Exception {
        long start = System.currentTimeMillis();
        engine.addItem(command("again", 1), null, 0);
        waitFor("the repeat", () -> ran.size() == 2);
        // The first run returned 1, so the second run came at least a second after the start. The
        // second run returned 0, so none follows within the next 1.5 seconds.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        Thread.sleep(1500);
        assertEquals(2, ran.size());
    }
}
