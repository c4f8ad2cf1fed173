/*
 * Walks one run of G. It picks the second language the picker offers, declines sound, and then
 * exits from the main menu. It checks the texts shown and the settings record both right after the
 * pick and after exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** G: the language picker, sound off, and exit with its saved records. */
public class GLanguageTest {
    @Test
    public void secondLanguageSoundOffThenExitSavesAndEnds() throws Exception {
        // a /lang that also lists a language with no texts: the picker leaves it out
        G.start(G.withLanguages(new String[] {"en", "fr", "de"}));
        Object picker = G.waitForScreen(null);
        assertEquals(2, G.items(picker).size());
        G.key(G.DOWN);
        G.key(G.FIRE);
        Object question = G.waitForScreen(picker);
        assertEquals("Deutsch", G.texts(0));
        assertEquals("Mit Ton spielen?", G.text(question, 0));
        // Byte 1 of the settings record is already 1 as soon as German is picked, before the sound
        // question has been answered.
        byte[] settings = (byte[]) Emulator.call(G.canvas, "readRecord", "Jump_op");
        assertEquals(1, settings[1]);

        G.key(G.RIGHT_SOFT);
        Object menu = G.waitForScreen(question);
        assertFalse((Boolean) Emulator.get(Emulator.type("SoundManager"), "enabled"));
        assertEquals("Spielen", G.text(menu, 0));

        // Main menu item 6 asks whether to exit. Confirming ends the game loop, after which both
        // records exist and settings byte 2 is 0 because sound was declined.
        G.choose(6);
        Object ask = G.waitForScreen(menu);
        assertEquals("Spiel beenden?", G.text(ask, 0));
        G.key(G.LEFT_SOFT);
        G.waitForEnd();
        assertNotNull(Emulator.call(G.canvas, "readRecord", "Jump_le"));
        settings = (byte[]) Emulator.call(G.canvas, "readRecord", "Jump_op");
        assertEquals(1, settings[1]);
        assertEquals(0, settings[2]);
    }
}
