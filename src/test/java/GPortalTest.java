import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** G with a /lang that declares a portal: its button asks, then opens the link and ends G. */
public class GPortalTest {
    @Test
    public void portalButtonAsksThenOpensLinkAndEnds() throws Exception {
        G.start(G.withLang("portalURL", "http://localhost/portal"));
        Object picker = G.waitForScreen(null);
        G.key(G.FIRE);
        G.waitForScreen(picker);
        G.key(G.LEFT_SOFT);
        Object menu = G.field("mainScreen");
        G.waitFor(menu);
        assertEquals("More games", G.text(menu, 6));
        G.choose(6);
        G.waitForScreen(menu);
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);
        G.choose(6);
        G.waitForScreen(menu);
        G.key(G.LEFT_SOFT);
        assertEquals("http://localhost/portal", G.field("pendingUrl"));
        G.waitForEnd();
    }
}
