/*
 * Drives one Jump session, started once by start(), through tests that must run in name order
 * because each picks up the screen, level and progress the previous one left. The first three play
 * the first three levels in a row: won with the name entry and score table, won again into a used
 * save slot, then lost. The next uses the in-game menu and quits to the title, and the last two
 * start levels again from there. Levels follow level = 2 * (group + 3 * row) + slot; for example,
 * group 1, slot 0 is level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jump: levels played, won, lost, paused and quit, and the screens that follow their end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JGameTest {
    @BeforeClass
    public static void start() throws Exception {
        J.start();
    }

    @Test
    public void a_chosenLevelPlaysWithItsMusicAndJumpsOnFire() throws Exception {
        // With progress 0 startLevel picks item 0, presses RIGHT zero times (group + 3 * row = 0)
        // and fires slot 0, so level 0 runs.
        J.startLevel(0, 0, 0);
        assertEquals(0, J.get("currentLevel"));
        // Sound 1 is the level's music; on the title currentSound is 0.
        assertEquals(1, Emulator.get(J.midlet, "currentSound"));
        J.key(J.FIRE);
        // J.key waits two polls after the press, so the jump has already lifted height.
        assertTrue((Integer) J.get("height") > 0);
    }

    @Test
    public void b_wonLevelAsksNameShowsTableAndSavesIntoSlot() throws Exception {
        // playLevel fires when the gap is from 2 to 4 times the speed; with speedMode 0 and
        // startRow 0 the speed is 3, so it fires at gaps 6 to 11.
        J.playLevel(true);
        J.waitScreen(9);
        assertEquals(1, J.get("progress"));
        assertEquals(0, J.get("lastStage"));
        assertTrue((Boolean) J.get("canSave"));
        // A name of only spaces is refused: FIRE leaves the entry on screen 9.
        Emulator.set(J.menu, "inputText", "   ");
        J.key(J.FIRE);
        assertEquals(9, J.screen());
        Emulator.set(J.menu, "inputText", "AAA");
        // Two presses of '9' on the first letter give X, RIGHT moves to the second place, '6'
        // writes a letter there and CLEAR blanks it, giving "X A".
        J.key('9');
        J.key('9');
        J.key(J.RIGHT);
        J.key('6');
        J.key(J.CLEAR);
        assertEquals("X A", Emulator.get(J.menu, "inputText"));
        // after a cursor move or the pause, the same digit starts again at its first letter
        J.key(J.RIGHT);
        J.key('6');
        assertEquals("XMA", Emulator.get(J.menu, "inputText"));
        // Once the multi-tap pause ends, the cursor is on the third place and '6' starts at M
        // again, so "XMA" becomes "XMM".
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return !(Boolean) Emulator.get(J.menu, "multiTapPending");
            }
        });
        J.key('6');
        assertEquals("XMM", Emulator.get(J.menu, "inputText"));
        J.key(J.FIRE);
        J.waitScreen(15);
        assertEquals("XMM", ((String[][]) J.get("slotNames"))[0][0]);
        assertEquals(50, ((int[][]) J.get("slotScores"))[0][0]);
        // FIRE steps through screens 12 and 11 back to slot choice 7; slot 0 now stores level 1
        // and the cursor sits on slot 1.
        J.key(J.FIRE);
        J.waitScreen(12);
        J.key(J.FIRE);
        J.waitScreen(11);
        J.key(J.FIRE);
        J.waitScreen(7);
        assertEquals(1, ((short[]) J.get("saveSlots"))[0]);
        assertEquals(1, Emulator.get(J.menu, "slot"));
    }

    @Test
    public void c_usedSlotAsksBeforeOverwriting() throws Exception {
        // FIRE on slot 1 of the first place starts level 1.
        J.key(J.FIRE);
        J.waitState(2);
        assertEquals(1, J.get("currentLevel"));
        J.playLevel(true);
        J.waitScreen(9);
        J.key(J.LEFT_SOFT);
        J.waitScreen(15);
        J.key(J.LEFT_SOFT);
        J.waitScreen(12);
        J.key(J.FIRE);
        J.waitScreen(11);
        J.key(J.FIRE);
        // Because slot 0 is already used, screen 14 asks first; UP then FIRE confirms, and the
        // slot takes level 2.
        J.waitScreen(14);
        J.key(J.UP);
        J.key(J.FIRE);
        J.waitScreen(7);
        assertEquals(2, ((short[]) J.get("saveSlots"))[0]);
        assertEquals(2, J.get("progress"));
    }

    @Test
    public void d_lostLevelCostsALifeAndCanBeChosenAgain() throws Exception {
        J.key(J.FIRE);
        J.waitState(2);
        assertEquals(2, J.get("currentLevel"));
        // Without jumps the level is lost: one life goes, progress stays 2 and the cursor stays on
        // level 2 (group 1, slot 0).
        J.playLevel(false);
        J.waitScreen(7);
        assertEquals(2, J.get("lives"));
        assertEquals(2, J.get("progress"));
        assertEquals(1, Emulator.get(J.menu, "group"));
        assertEquals(0, Emulator.get(J.menu, "slot"));
        J.key(J.FIRE);
        J.waitState(2);
        assertEquals(2, J.get("currentLevel"));
    }

    @Test
    public void e_gameMenuContinuesRestartsTogglesAndQuits() throws Exception {
        // Lets the restarted level run before pausing.
        Thread.sleep(200);
        // RIGHT_SOFT pauses into state 8 on menu screen 1, where distance stops growing.
        J.key(J.RIGHT_SOFT);
        J.waitState(8);
        assertEquals(1, J.screen());
        int distance = (Integer) J.get("distance");
        Thread.sleep(200);
        assertEquals(distance, J.get("distance"));
        J.key(J.FIRE);
        J.waitState(2);
        Thread.sleep(200);
        assertTrue((Integer) J.get("distance") > distance);

        J.key(J.LEFT_SOFT);
        J.waitState(8);
        // Item 1 restarts the level, so distance falls back below 30.
        J.choose(1);
        J.waitState(2);
        assertTrue((Integer) J.get("distance") < 30);

        J.key(J.LEFT_SOFT);
        J.waitState(8);
        // Each FIRE on item 2 flips soundMode, choose's own press leaving 0; item 3 flips
        // vibrationMode the same way.
        J.choose(2);
        assertEquals(0, J.get("soundMode"));
        J.key(J.FIRE);
        assertEquals(1, J.get("soundMode"));
        J.key(J.DOWN);
        J.key(J.FIRE);
        assertEquals(0, J.get("vibrationMode"));
        J.key(J.FIRE);
        // Score 77 set before quitting; after item 4, screen 22 and a UP then FIRE back to the
        // title, loadState reads 77 back, so quitting stored it.
        J.set("score", 77);
        J.choose(4);
        J.waitScreen(22);
        J.key(J.UP);
        J.key(J.FIRE);
        J.waitScreen(0);
        assertEquals(1, J.state());
        assertEquals(0, Emulator.get(J.midlet, "currentSound"));
        J.set("score", 0);
        Emulator.call(J.midlet, "loadState");
        assertEquals(77, J.get("score"));
    }

    @Test
    public void f_hiddenStopsTheLevelAndShownPlaysItsMusicAgain() throws Exception {
        J.startLevel(0, 0, 0);
        Class sound = Emulator.type("SoundManager");
        Object[] data = (Object[]) Emulator.get(sound, "soundData");
        int index = ((int[]) Emulator.get(sound, "eventMap"))[1];
        // Hiding ends the level on slot screen 7 in state 1.
        Emulator.call(J.game, "hideNotify");
        J.waitScreen(7);
        assertEquals(1, J.state());
        data[index] = new byte[] {0, 1};
        Thread.sleep(200);
        // While hidden no sound plays: playingIndex stays -1.
        assertEquals(-1, Emulator.get(sound, "playingIndex"));
        // Showing again asks for sound 1 and sets currentSound back to it.
        Emulator.call(J.game, "showNotify");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.soundAsked(1);
            }
        });
        assertEquals(1, Emulator.get(J.midlet, "currentSound"));
    }

    @Test
    public void g_cupEndShowsEndingAndLastLevelResetsProgress() throws Exception {
        // Two backs lead from slot screen 7 through 6 to the title.
        J.key(J.RIGHT_SOFT);
        J.waitScreen(6);
        J.key(J.RIGHT_SOFT);
        J.waitScreen(0);
        J.set("progress", 17);
        // Eight RIGHT presses (2 + 3 * 2) and slot 1 give level 2 * 8 + 1 = 17.
        J.startLevel(2, 2, 1);
        assertEquals(17, J.get("currentLevel"));
        J.playLevel(true);
        assertEquals(18, J.get("progress"));
        J.waitScreen(9);
        J.key(J.FIRE);
        J.waitScreen(15);
        J.key(J.FIRE);
        J.waitScreen(12);
        // DOWN then FIRE on screen 12 leads, after the last level, to ending screen 24, and
        // leaving it sets progress back to 0.
        J.key(J.DOWN);
        J.key(J.FIRE);
        J.waitScreen(24);
        J.key(J.FIRE);
        J.waitScreen(0);
        assertEquals(0, J.get("progress"));
    }
}
