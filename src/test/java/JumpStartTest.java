import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jump: the title menu is drawn with its items and the cursor moves. */
public class JumpStartTest {
    @Test
    public void startShowsTitleMenuWhoseCursorMoves() throws Exception {
        J.start();
        assertEquals(1, J.state());
        assertEquals(0, J.screen());
        assertEquals("New game", J.item(0));
        assertEquals("Load game", J.item(1));
        assertEquals("Exit", J.item(6));
        assertEquals(0, J.cursor());
        J.key(J.DOWN);
        assertEquals(1, J.cursor());
        J.key(J.UP);
        assertEquals(0, J.cursor());
    }
}
