/*
 * Runs against one Jump session started once by start(), with the tests in name order; each starts
 * on title screen 0 and returns there. Fields a test writes directly, such as progress or
 * saveSlots, are set back before it ends, so the next test sees the title as it first was. Checks
 * read the game and menu fields by name through J and Emulator, and each menu action goes through
 * J.key or J.choose, which wait for the game loop to take the press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jump: the title menu and every screen reached from it; each test starts and ends on the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JMenusTest {
    @BeforeClass
    public static void start() throws Exception {
        J.start();
    }

    @Test
    public void a_titleCursorWrapsAndContinueShowsWithProgress() throws Exception {
        assertEquals(0, J.screen());
        assertEquals(0, Emulator.get(J.midlet, "currentSound"));
        // With no progress, item 1 is "Load game" and the title has seven items.
        assertEquals("Load game", J.item(1));
        // UP from item 0 wraps to item 6, and DOWN from 6 wraps back to 0.
        J.key(J.UP);
        assertEquals(6, J.cursor());
        J.key(J.DOWN);
        assertEquals(0, J.cursor());
        J.set("progress", 3);
        // The label is read only after a key press, once the menu has polled with progress 3.
        J.key(J.DOWN);
        assertEquals("Continue game", J.item(1));
        // With progress there are eight items, so UP twice from item 1 wraps to 7.
        J.key(J.UP);
        J.key(J.UP);
        assertEquals(7, J.cursor());
        J.choose(1);
        // continue keeps the progress and opens the city and cup choice
        J.waitScreen(6);
        assertEquals(3, J.get("progress"));
        J.key(J.RIGHT_SOFT);
        J.waitScreen(0);
        J.set("progress", 0);
        // DOWN then UP make the title poll again after progress is set back to 0.
        J.key(J.DOWN);
        J.key(J.UP);
    }

    @Test
    public void b_newGameStepsPlacesAndRefusesLockedLevels() throws Exception {
        // A new game sets any progress back to 0.
        J.set("progress", 2);
        J.choose(0);
        J.waitScreen(6);
        assertEquals(0, J.get("progress"));
        Object menu = J.menu;
        // RIGHT steps groups 0, 1, 2, then goes on to group 0 of the next row; LEFT steps back
        // across the row boundary the same way.
        J.key(J.RIGHT);
        J.key(J.RIGHT);
        assertEquals(2, Emulator.get(menu, "group"));
        J.key(J.RIGHT);
        assertEquals(0, Emulator.get(menu, "group"));
        assertEquals(1, Emulator.get(menu, "row"));
        J.key(J.LEFT);
        assertEquals(2, Emulator.get(menu, "group"));
        assertEquals(0, Emulator.get(menu, "row"));
        J.key(J.LEFT);
        J.key(J.LEFT);
        J.key(J.FIRE);
        J.waitScreen(7);
        assertFalse((Boolean) Emulator.call(menu, "isLocked"));
        // On a fresh game only slot 0 of the first place is open, so FIRE on slot 1 stays on
        // screen 7.
        J.key(J.RIGHT);
        assertEquals(1, Emulator.get(menu, "slot"));
        assertTrue((Boolean) Emulator.call(menu, "isLocked"));
        J.key(J.FIRE);
        assertEquals(7, J.screen());
        // RIGHT_SOFT steps back from screen 7 to 6, then to the title.
        J.key(J.RIGHT_SOFT);
        J.waitScreen(6);
        J.key(J.RIGHT_SOFT);
        J.waitScreen(0);
    }

    @Test
    public void c_settingsToggleAndResetOnYes() throws Exception {
        J.choose(2);
        J.waitScreen(2);
        assertEquals("Sound On", J.item(0));
        // Turning sound off also disables SoundManager.
        J.key(J.FIRE);
        assertEquals("Sound Off", J.item(0));
        assertFalse((Boolean) Emulator.get(Emulator.type("SoundManager"), "enabled"));
        J.key(J.DOWN);
        J.key(J.FIRE);
        assertEquals("Speed Normal", J.item(1));
        J.key(J.FIRE);
        J.key(J.FIRE);
        assertEquals("Speed Slow", J.item(1));
        // After four presses on the speed item, speedMode is 1, as the later check shows.
        J.key(J.FIRE);
        J.key(J.DOWN);
        J.key(J.FIRE);
        assertEquals("Vibration Off", J.item(2));
        // Item 3 opens question screen 17 with the cursor on item 1, and FIRE there leaves the
        // settings unchanged.
        J.key(J.DOWN);
        J.key(J.FIRE);
        J.waitScreen(17);
        assertEquals(1, J.cursor());
        J.key(J.FIRE);
        J.waitScreen(2);
        assertEquals(1, J.get("speedMode"));
        J.key(J.DOWN);
        J.key(J.DOWN);
        J.key(J.DOWN);
        J.key(J.FIRE);
        J.waitScreen(17);
        // UP then FIRE answers the other item: the settings go back to speed 0 with sound and
        // vibration 1.
        J.key(J.UP);
        J.key(J.FIRE);
        J.waitScreen(2);
        assertEquals(0, J.get("speedMode"));
        assertEquals(1, J.get("soundMode"));
        assertEquals(1, J.get("vibrationMode"));
        assertTrue((Boolean) Emulator.get(Emulator.type("SoundManager"), "enabled"));

        ((int[][]) J.get("slotScores"))[4][0] = 999;
        // Item 4 asks on screen 16; confirming refills the score tables, so the planted 999
        // becomes 30.
        J.key(J.DOWN);
        J.key(J.DOWN);
        J.key(J.DOWN);
        J.key(J.DOWN);
        J.key(J.FIRE);
        J.waitScreen(16);
        J.key(J.UP);
        J.key(J.FIRE);
        J.waitScreen(2);
        assertEquals(30, ((int[][]) J.get("slotScores"))[4][0]);
        J.key(J.RIGHT_SOFT);
        J.waitScreen(0);
    }

    @Test
    public void d_highScoresStepThroughSixTables() throws Exception {
        J.choose(3);
        J.waitScreen(8);
        assertEquals(0, Emulator.get(J.menu, "menuSelection"));
        // Each FIRE shows the next of six tables, wrapping from 5 to 0.
        for (int i = 1; i <= 6; i++) {
            J.key(J.FIRE);
            assertEquals(i % 6, Emulator.get(J.menu, "menuSelection"));
        }
        J.key(J.RIGHT_SOFT);
        J.waitScreen(0);
    }

    @Test
    public void e_loadRefusesEmptySlotAndOpensLevelOfFilledOne() throws Exception {
        // Level numbers planted directly: 7 shows as "Park 2-2", 18 as "All levels done", and slot
        // 0 of the fresh store as "Empty".
        short[] slots = (short[]) J.get("saveSlots");
        slots[1] = 7;
        slots[2] = 18;
        J.choose(1);
        J.waitScreen(10);
        assertEquals("Empty", J.item(0));
        assertEquals("Park 2-2", J.item(1));
        assertEquals("All levels done", J.item(2));
        // FIRE on an empty slot stays on load screen 10.
        J.key(J.FIRE);
        assertEquals(10, J.screen());
        // Level 7 is 2 * (0 + 3 * 1) + 1, so loading it opens slot screen 7 on row 1, slot 1, with
        // progress 7.
        J.key(J.DOWN);
        J.key(J.FIRE);
        J.waitScreen(7);
        assertEquals(7, J.get("progress"));
        assertEquals(1, Emulator.get(J.menu, "row"));
        assertEquals(1, Emulator.get(J.menu, "slot"));
        // Restores the slots and progress for the later tests.
        slots[1] = -1;
        slots[2] = -1;
        J.set("progress", 0);
        J.key(J.RIGHT_SOFT);
        J.waitScreen(6);
        // back steps to the previous place, and leaves only from the first
        J.key(J.RIGHT_SOFT);
        assertEquals(6, J.screen());
        assertEquals(2, Emulator.get(J.menu, "group"));
        assertEquals(0, Emulator.get(J.menu, "row"));
        J.key(J.RIGHT_SOFT);
        J.key(J.RIGHT_SOFT);
        assertEquals(6, J.screen());
        J.key(J.RIGHT_SOFT);
        J.waitScreen(0);
    }

    @Test
    public void f_creditsScrollToTheVersionAndStop() throws Exception {
        J.choose(4);
        J.waitScreen(4);
        final Object menu = J.menu;
        // Credits scroll until scrollOffset reaches twice maxVisibleCount and then stop; the
        // version is the last item.
        final int max = (Integer) Emulator.get(menu, "maxVisibleCount");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (Integer) Emulator.get(menu, "scrollOffset") == max * 2;
            }
        });
        Thread.sleep(300);
        assertEquals(max * 2, Emulator.get(menu, "scrollOffset"));
        String[] items = (String[]) Emulator.get(menu, "items");
        assertEquals(items.length, max + (Integer) Emulator.get(menu, "visibleRows"));
        assertEquals("Version: 1.0.0", items[items.length - 1]);
        J.key(J.RIGHT_SOFT);
        J.waitScreen(0);
    }

    @Test
    public void g_helpStepsThroughPagesWithNextOrFireAndWraps() throws Exception {
        J.choose(5);
        J.waitScreen(5);
        // LEFT_SOFT and FIRE each turn two help pages, wrapping at 16: after eight presses 2 * 8 %
        // 16 is 0.
        for (int i = 1; i <= 8; i++) {
            J.key(i % 2 == 0 ? J.FIRE : J.LEFT_SOFT);
            assertEquals(2 * i % 16, Emulator.get(J.menu, "helpPage"));
        }
        J.key(J.RIGHT_SOFT);
        J.waitScreen(0);
    }

    @Test
    public void h_exitAsksAndYesSavesTheRecordAndEnds() throws Exception {
        J.choose(6);
        J.waitScreen(13);
        // With the cursor on its first answer, the exit question returns to the title.
        J.key(J.FIRE);
        J.waitScreen(0);
        J.set("playerName", "XYZ");
        ((int[][]) J.get("slotScores"))[5][1] = 25;
        ((short[]) J.get("saveSlots"))[3] = 4;
        J.set("lives", 2);
        J.set("score", 70);
        // With progress set, Exit moves to item 7; UP then FIRE answers yes and the game asks to
        // end.
        J.set("progress", 4);
        J.choose(7);
        J.waitScreen(13);
        J.key(J.UP);
        J.key(J.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (Boolean) Emulator.get(J.midlet, "exitRequested");
            }
        });
        Thread.sleep(300);
        // the saved record, read back as the next start does
        Emulator.call(J.game, "resetState");
        assertTrue((Boolean) Emulator.call(J.midlet, "loadState"));
        assertEquals("XYZ", J.get("playerName"));
        assertEquals(25, ((int[][]) J.get("slotScores"))[5][1]);
        assertEquals(4, ((short[]) J.get("saveSlots"))[3]);
        assertEquals(2, J.get("lives"));
        assertEquals(70, J.get("score"));
        assertEquals(4, J.get("progress"));
    }
}
