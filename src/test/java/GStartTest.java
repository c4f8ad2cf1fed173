import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** G: the splash sequence, the language picker, the sound question and the main menu. */
public class GStartTest {
    @Test
    public void startReachesSoundQuestionThenMainMenu() throws Exception {
        G.start();
        // no language stored yet and two shipped: the picker comes first, one flag per language
        Object picker = G.waitForScreen(null);
        assertEquals(0x1000, (Integer) Emulator.get(picker, "flags") & 0x1000);
        assertEquals(2, G.items(picker).size());
        G.key(G.FIRE);
        Object question = G.waitForScreen(picker);
        assertEquals(0x2000, (Integer) Emulator.get(question, "flags") & 0x2000);
        assertEquals("Play with sound?", G.text(question, 0));

        G.key(G.LEFT_SOFT);
        Object menu = G.waitForScreen(question);
        assertSame(G.field("mainScreen"), menu);
        assertTrue((Boolean) Emulator.get(Emulator.type("SoundManager"), "enabled"));
        assertTrue(Emulator.soundAsked(0));
        assertNotNull(G.field("titleLogo"));
        assertEquals("Play", G.text(menu, 0));
        assertEquals("Exit", G.text(menu, 6));
    }
}
