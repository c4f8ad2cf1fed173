import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** G: the splash sequence, the language picker, the sound question and the main menu. */
public class GStartTest {
    @Test
    public void startReachesSoundQuestionThenMainMenu() throws Exception {
        Emulator.start("g/G.jar");
        final Object canvas = Emulator.current();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get(canvas, "currentScreen") != null;
            }
        });
        // no language stored yet and two shipped: the picker comes first, one flag per language
        Object picker = Emulator.get(canvas, "currentScreen");
        assertEquals(0x1000, (Integer) Emulator.get(picker, "flags") & 0x1000);
        assertEquals(2, ((Vector) Emulator.get(picker, "items")).size());
        Emulator.key(-5);
        final Object question = waitForScreenChange(canvas, picker);
        assertEquals(0x2000, (Integer) Emulator.get(question, "flags") & 0x2000);
        assertEquals("Play with sound?", text(question, 0));

        Emulator.key(-6);
        Object menu = waitForScreenChange(canvas, question);
        assertSame(Emulator.get(canvas, "mainScreen"), menu);
        assertTrue((Boolean) Emulator.get(Emulator.type("SoundManager"), "enabled"));
        assertNotNull(Emulator.get(canvas, "titleLogo"));
        assertEquals("Play", text(menu, 0));
        assertEquals("Exit", text(menu, 6));
    }

    static Object waitForScreenChange(final Object canvas, final Object old) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                Object now = Emulator.get(canvas, "currentScreen");
                return now != null && now != old;
            }
        });
        return Emulator.get(canvas, "currentScreen");
    }

    static String text(Object form, int index) throws Exception {
        return (String) Emulator.call(((Vector) Emulator.get(form, "items")).elementAt(index), "text");
    }
}
