/*
 * Starts G once, sound on, and runs the tests in name order on that single run. Each test carries
 * on from the state the previous one left behind: b starts level 0, c pauses and resumes it, d
 * plays it to a win, and e loses level 1 then plays it again. f wins that replay and saves it, g
 * quits level 2, and h completes levels with codes. The menu and GameProgress class kept in start
 * are compared by identity and read throughout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** G: levels started, played, won, lost, paused and quit, and what follows their end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GGameTest {
    static Object menu;
    static Class progress;

    @BeforeClass
    public static void start() throws Exception {
        G.startToMainMenu(true);
        menu = G.screen();
        progress = Emulator.type("GameProgress");
    }

    /**
     * Reads an entry of SpriteSet's static sprites array. Test b shows that entry 1 supplies the
     * runner's animations when skin is 1.
     */
    static Object sprites(int id) throws Exception {
        return ((Object[]) Emulator.get(Emulator.type("SpriteSet"), "sprites"))[id];
    }

    @Test
    public void a_menuSpriteIsTheGamesRunner() throws Exception {
        // the menu makes its sprite on its first paint
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return G.field("menuSprite") != null;
            }
        });
        Object sprite = G.field("menuSprite");
        // assertSame checks identity, so the menu sprite must share the very sheet and animations
        // objects of sprite 0, not equal copies.
        assertSame(Emulator.get(sprites(0), "sheet"), Emulator.get(sprite, "sheet"));
        assertSame(Emulator.get(sprites(0), "animations"), Emulator.get(sprite, "animations"));
    }

    @Test
    public void b_levelStartsInGameDrawingWithTheSkinAndTakesKeys() throws Exception {
        // The skin is set before the level starts, so the runner created for that level takes
        // sprite set 1's animations.
        Emulator.set(progress, "skin", 1);
        G.startLevel(0);
        Object game = Emulator.get(progress, "current");
        assertSame(game, Emulator.get(G.canvas.getClass(), "game"));
        assertEquals(0, Emulator.get(progress, "currentLevel"));
        assertSame(Emulator.get(sprites(1), "animations"), Emulator.get(Emulator.get(game, "runner"), "animations"));
        final Object running = game;
        // The raw display is used instead of G.key because G.key releases at once. Holding FIRE
        // lets jumpHeld be seen true before the release clears it.
        Emulator.display().keyPressed(G.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (Boolean) Emulator.get(running, "jumpHeld");
            }
        });
        Emulator.display().keyReleased(G.FIRE);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return !(Boolean) Emulator.get(running, "jumpHeld");
            }
        });
    }

    @Test
    public void c_pauseShowsGameMenuWhoseScreensReturnToIt() throws Exception {
        Object game = Emulator.get(progress, "current");
        Object gameMenu = G.field("gameScreen");
        G.key(G.LEFT_SOFT);
        G.waitFor(gameMenu);
        // Distance is read while the game menu shows. It must be unchanged after visiting options
        // (item 1, two items) and item 2, so no game time passes while the menu is open.
        int distance = (Integer) Emulator.get(game, "distance");
        G.choose(1);
        Object options = G.waitForScreen(gameMenu);
        assertEquals(2, G.items(options).size());
        G.key(G.RIGHT_SOFT);
        G.waitFor(gameMenu);
        G.choose(2);
        G.waitForScreen(gameMenu);
        G.key(G.RIGHT_SOFT);
        G.waitFor(gameMenu);
        assertEquals(distance, Emulator.get(game, "distance"));
        // Item 0 resumes the level. During play no screen is set, and 200 ms later the distance
        // has grown.
        G.choose(0);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return G.screen() == null;
            }
        });
        Thread.sleep(200);
        assertTrue(distance < (Integer) Emulator.get(game, "distance"));
        // hidden and shown again: game time stops and the game menu shows
        Emulator.call(G.canvas, "hideNotify");
        distance = (Integer) Emulator.get(game, "distance");
        Thread.sleep(300);
        assertEquals(distance, Emulator.get(game, "distance"));
        Emulator.call(G.canvas, "showNotify");
        G.waitFor(gameMenu);
        G.choose(0);
    }

    @Test
    public void d_levelWonMovesProgressOnAndShowsNextLevel() throws Exception {
        // endReason is 2 after this win, 3 after the loss in e, and 1 after the quit in g.
        // progress state returns to 0 here.
        G.playLevel(true);
        assertEquals(2, Emulator.get(progress, "endReason"));
        assertEquals(1, Emulator.get(progress, "levelsCompleted"));
        assertEquals(0, Emulator.get(progress, "state"));
        G.waitFor(G.field("pictureScreen"));
        assertEquals(1, G.field("pictureIndex"));
        assertNotNull(Emulator.get(G.screen(), "leftItem"));
        // The last byte of the level record holds levelsCompleted, which is 1 after this first
        // win. The settings record is written as well.
        byte[] saved = (byte[]) Emulator.call(G.canvas, "readRecord", "Jump_le");
        assertEquals(1, saved[saved.length - 1]);
        assertNotNull(Emulator.call(G.canvas, "readRecord", "Jump_op"));
        // The first RIGHT_SOFT goes back from the picture screen to the level screen, and the
        // second goes back to the main menu.
        G.key(G.RIGHT_SOFT);
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);
    }

    @Test
    public void e_levelLostKeepsProgressAndCanBePlayedAgain() throws Exception {
        // startLevel(1) presses RIGHT once on the picture screen. playLevel(false) never jumps, so
        // the level is lost, which leaves levelsCompleted at 1 and Play restarts level 1.
        G.startLevel(1);
        G.playLevel(false);
        assertEquals(3, Emulator.get(progress, "endReason"));
        assertEquals(1, Emulator.get(progress, "levelsCompleted"));
        G.waitFor(G.field("pictureScreen"));
        assertEquals(1, G.field("pictureIndex"));
        G.key(G.LEFT_SOFT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get(progress, "current") != null;
            }
        });
        assertEquals(1, Emulator.get(progress, "currentLevel"));
    }

    @Test
    public void f_highScoreAsksInitialsThenOffersSlots() throws Exception {
        // The table is replaced inside the game's own highScores array, so the later reads of
        // scores[1] see what the game writes. A score of 70 from this win goes first and pushes 50
        // down to second.
        int[][] scores = (int[][]) Emulator.get(progress, "highScores");
        scores[1] = new int[] {50, 40, 10};
        G.playLevel(true);
        G.waitFor(G.field("initialsScreen"));
        // From AAA, DOWN steps the first letter to B, RIGHT moves to the second letter, and the
        // two UPs step it back from A to Z to Y, giving BYA.
        G.key(G.DOWN);
        G.key(G.RIGHT);
        G.key(G.UP);
        G.key(G.UP);
        assertEquals("BYA", new String((char[]) G.field("initials")));
        G.key(G.LEFT_SOFT);
        G.waitFor(G.field("slotScreen"));
        assertTrue((Boolean) G.field("saveMode"));
        assertEquals("BYA", ((String[][]) Emulator.get(progress, "highScoreNames"))[1][0]);
        assertEquals(70, scores[1][0]);
        assertEquals(50, scores[1][1]);
        // DOWN picks slot 1 and LEFT_SOFT saves to it. The slot then holds 2, which is
        // levelsCompleted after this win, and the level screen opens on level 1.
        G.key(G.DOWN);
        G.key(G.LEFT_SOFT);
        G.waitFor(G.field("levelScreen"));
        assertEquals(2, ((short[]) Emulator.get(progress, "saveSlots"))[1]);
        assertEquals(1, G.field("selectedLevel"));
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);
    }

    @Test
    public void g_quitFromGameMenuEndsLevelWithoutScoring() throws Exception {
        // For level 2, startLevel moves one entry right ((2>>1)%3 = 1) and stays on the first
        // picture. Item 3 of the game menu asks whether to quit.
        G.startLevel(2);
        G.key(G.LEFT_SOFT);
        G.waitFor(G.field("gameScreen"));
        G.choose(3);
        Object ask = G.waitForScreen(G.field("gameScreen"));
        assertEquals("Quit this level?", G.text(ask, 0));
        G.key(G.LEFT_SOFT);
        G.waitFor(menu);
        assertNull(Emulator.get(progress, "current"));
        assertEquals(1, Emulator.get(progress, "endReason"));
        assertEquals(2, Emulator.get(progress, "levelsCompleted"));
    }

    @Test
    public void h_codesCompleteLevelsAndCupsEndOnTheCupScreen() throws Exception {
        // Forcing levelsCompleted to 5 opens level 5, which startLevel reaches at entry (5>>1)%3 =
        // 2 and picture 1. Completing it with "#21*" finishes its cup of six levels and shows the
        // cup screen with only a left item.
        G.type("#56*");
        Emulator.set(progress, "levelsCompleted", 5);
        G.startLevel(5);
        G.type("#21*");
        G.waitFor(G.field("cupScreen"));
        assertEquals(6, Emulator.get(progress, "levelsCompleted"));
        assertNotNull(G.field("cupImage"));
        assertNotNull(Emulator.get(G.screen(), "leftItem"));
        assertNull(Emulator.get(G.screen(), "rightItem"));
        G.key(G.LEFT_SOFT);
        G.waitFor(G.field("levelScreen"));
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);

        // Level 6 is the first entry of the next group of three, since 6/6*3 = 3. "#22*" then
        // brings levelsCompleted to 17 and shows the picture screen.
        G.startLevel(6);
        G.type("#22*");
        G.waitFor(G.field("pictureScreen"));
        assertEquals(17, Emulator.get(progress, "levelsCompleted"));
        // Play on the screen after a level starts the level that screen shows, in its own cup
        G.key(G.LEFT_SOFT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.get(progress, "current") != null;
            }
        });
        // Level 17 ends a cup as well, but this time its cup screen offers only a right item.
        assertEquals(17, Emulator.get(progress, "currentLevel"));
        G.type("#21*");
        G.waitFor(G.field("cupScreen"));
        assertNull(Emulator.get(G.screen(), "leftItem"));
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);
    }
}
