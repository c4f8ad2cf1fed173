import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jump: the title menu is drawn with its items and the cursor moves. */
public class JumpStartTest {
    @Test
    public void startShowsTitleMenuWhoseCursorMoves() throws Exception {
        Emulator.start("jump/Jump.jar");
        final Object game = Emulator.current();
        final Object menu = Emulator.get(game, "menu");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                String[] items = (String[]) Emulator.get(menu, "items");
                return items != null && items[0] != null;
            }
        });
        assertEquals(0, Emulator.get(menu, "screenId"));
        String[] items = (String[]) Emulator.get(menu, "items");
        assertEquals("New game", items[0]);
        assertEquals("Load game", items[1]);
        assertEquals("Exit", items[6]);
        assertEquals(0, Emulator.get(menu, "cursor"));
        Emulator.key(-2);
        waitForCursor(menu, 1);
        Emulator.key(-1);
        waitForCursor(menu, 0);
    }

    static void waitForCursor(final Object menu, final int cursor) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (Integer) Emulator.get(menu, "cursor") == cursor;
            }
        });
    }
}
