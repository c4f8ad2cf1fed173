/*
 * Starts G from a /lang that adds a "demo" key with an English link and message. The test walks
 * the language picker and the sound question by hand, then ends level 0 with typed codes instead
 * of playing it, and checks that nothing is saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** G with a /lang that declares demo mode: after a level its message and link show, no progress kept. */
public class GDemoTest {
    @Test
    public void levelEndShowsDemoMessageAndLinkWithoutKeepingProgress() throws Exception {
        G.start(G.withLang("demo", "demoURL__en", "http://localhost/buy", "demoMsg__en", "Buy the full game\n\nfor all levels"));
        Object picker = G.waitForScreen(null);
        G.key(G.FIRE);
        G.waitForScreen(picker);
        G.key(G.LEFT_SOFT);
        G.waitFor(G.field("mainScreen"));
        // "#56*" unlocks the codes, as GMenusTest asserts, and "#21*" then completes the level
        // that is running.
        G.type("#56*");
        G.startLevel(0);
        G.type("#21*");
        Object demo = G.field("confirmScreen");
        G.waitFor(demo);
        assertEquals("Buy the full game", G.text(demo, 0));
        // The message is split at each newline into separate text items, so "\n\n" produces an
        // empty middle item.
        assertEquals("", G.text(demo, 1));
        assertEquals("for all levels", G.text(demo, 2));
        assertEquals(0, Emulator.get(Emulator.type("GameProgress"), "levelsCompleted"));
        assertNull(Emulator.call(G.canvas, "readRecord", "Jump_le"));
        G.key(G.LEFT_SOFT);
        assertEquals("http://localhost/buy", G.field("pendingUrl"));
        G.waitForEnd();
    }
}
