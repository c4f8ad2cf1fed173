/*
 * Starts G once to the main menu with sound on, and runs the tests in name order. Each test opens
 * one screen from the menu, checks its texts, selection, key handling and fields by reflection,
 * then returns to the menu. Tests that change shared statics, such as GMIDlet's keys table, the
 * save slots and levelsCompleted, write values back before leaving, so the tests after them start
 * from level 0 unlocked only. labelWidth paints a form offscreen to see which corner its soft-key
 * label is drawn in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** G: the main menu and the screens it opens; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GMenusTest {
    static Object menu;

    @BeforeClass
    public static void start() throws Exception {
        G.startToMainMenu(true);
        menu = G.screen();
    }

    @Test
    public void a_mainMenuMovesWrapsAndShiftsTheSelection() throws Exception {
        Vector items = G.items(menu);
        assertSame(items.elementAt(0), G.selected());
        assertEquals("Select", Emulator.get(menu, "leftLabel"));
        G.key(G.UP);
        // UP from the first item wraps to the last. Only the selected item is shifted, with
        // offsetX -4, while the others stay at 0.
        assertSame(items.elementAt(items.size() - 1), G.selected());
        assertEquals(-4, Emulator.get(G.selected(), "offsetX"));
        assertEquals(0, Emulator.get(items.elementAt(0), "offsetX"));
        G.key(G.DOWN);
        assertSame(items.elementAt(0), G.selected());
        assertTrue(labelWidth(menu, true) > 0);
        assertEquals(0, labelWidth(menu, false));
        byte[] keys = (byte[]) Emulator.get(Emulator.type("GMIDlet"), "keys");
        // Copying entry 1 of GMIDlet's keys table into entry 11 moves the Select label from the
        // left corner to the right. The finally block restores entry 0, so entry 11 must have held
        // that value before the test.
        keys[11] = keys[1];
        try {
            assertEquals(0, labelWidth(menu, true));
            assertTrue(labelWidth(menu, false) > 0);
        } finally {
            keys[11] = keys[0];
        }
        Object sprite = G.field("menuSprite");
        int frame = (Integer) Emulator.get(sprite, "frame");
        Thread.sleep(300);
        // The menu sprite's frame changes within 300 ms, so the sprite animates while the menu is
        // showing.
        assertTrue(frame != (Integer) Emulator.get(sprite, "frame"));
    }

    /** Paints the form offscreen and counts the label pixels in its bottom left or right corner. */
    static int labelWidth(Object form, boolean left) throws Exception {
        int w = (Integer) Emulator.get(G.canvas.getClass(), "screenWidth");
        int h = (Integer) Emulator.get(G.canvas.getClass(), "screenHeight");
        // The image starts all black, so only pixels that paint turns pure white are counted. The
        // mask drops alpha before the comparison.
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // GMIDlet's static graphics field is pointed at the offscreen Graphics before paint, and
        // both steps happen while holding the canvas's monitor.
        synchronized (G.canvas) {
            Emulator.set(Emulator.type("GMIDlet"), "graphics", g);
            Emulator.call(form, "paint", g);
        }
        // Each row is a third of the screen width. For example, when w is 240, 80 pixels are read
        // from x 0 for the left corner or from x 160 for the right, over the bottom 12 rows.
        int[] row = new int[w / 3];
        int count = 0;
        for (int y = h - 12; y < h; y++) {
            image.getRGB(row, 0, row.length, left ? 0 : w - row.length, y, row.length, 1);
            for (int i = 0; i < row.length; i++) {
                count += (row[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void b_optionsToggleSoundCycleSkinAndSaveOnBack() throws Exception {
        G.choose(3);
        Object options = G.waitForScreen(menu);
        assertEquals("Sound: On", G.text(options, 0));
        assertEquals("Language: English", G.text(options, 1));
        // RIGHT on the first item turns sound off. The two DOWNs then reach the skin item, where
        // FIRE steps the skin through 0, 1 and 2 and wraps.
        G.key(G.RIGHT);
        assertEquals("Sound: Off", G.text(options, 0));
        assertFalse((Boolean) Emulator.get(Emulator.type("SoundManager"), "enabled"));
        G.key(G.DOWN);
        G.key(G.DOWN);
        int skin = (Integer) G.progress("skin");
        G.key(G.FIRE);
        assertEquals((skin + 1) % 3, G.progress("skin"));
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);
        // the settings record holds the sound level; reading it back restores it
        Emulator.set(G.canvas, "soundLevel", 5);
        Emulator.call(G.canvas, "loadOptions");
        assertEquals(0, G.field("soundLevel"));
    }

    @Test
    public void c_languageSwitchReloadsAllTexts() throws Exception {
        G.choose(3);
        Object options = G.waitForScreen(menu);
        G.key(G.DOWN);
        // With two languages, each RIGHT on the language item switches language and reloads texts,
        // so a second RIGHT returns to English.
        G.key(G.RIGHT);
        assertEquals("Deutsch", G.texts(0));
        assertEquals("Sprache: Deutsch", G.text(options, 1));
        G.key(G.RIGHT);
        assertEquals("English", G.texts(0));
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);
    }

    @Test
    public void d_helpTurnsPagesWithArrowsAndShowsIcons() throws Exception {
        G.choose(4);
        Object help = G.waitForScreen(menu);
        assertEquals(0, Emulator.get(help, "page"));
        assertTrue((Boolean) Emulator.get(help, "hasNextPage"));
        assertFalse((Boolean) Emulator.get(help, "hasPrevPage"));
        Object iconLine = null;
        // This loop takes the first item of type 9, the icon line. Its data holds image 2 of
        // GMIDlet's images followed by its text.
        for (int i = 0; iconLine == null; i++) {
            if ((Integer) Emulator.get(G.items(help).elementAt(i), "type") == 9) {
                iconLine = G.items(help).elementAt(i);
            }
        }
        Object[] parts = (Object[]) Emulator.get(iconLine, "data");
        assertSame(((Object[]) Emulator.get(Emulator.type("GMIDlet"), "images"))[2], Emulator.get(parts[0], "data"));
        assertEquals("Jump with fire or up.", Emulator.get(parts[1], "data"));
        // The numeric '6' key turns to the next page just as RIGHT would, and LEFT turns back.
        G.key('6');
        assertEquals(1, Emulator.get(help, "page"));
        assertFalse((Boolean) Emulator.get(help, "hasNextPage"));
        assertTrue((Boolean) Emulator.get(help, "hasPrevPage"));
        G.key(G.LEFT);
        assertEquals(0, Emulator.get(help, "page"));
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);
    }

    @Test
    public void e_aboutShowsNameTextAndVersion() throws Exception {
        G.choose(5);
        Object about = G.waitForScreen(menu);
        Vector items = G.items(about);
        assertEquals("G", G.text(about, 0));
        assertEquals("A running and jumping game.", G.text(about, 1));
        assertEquals("Version: 1.0.0", G.text(about, items.size() - 1));
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);
    }

    @Test
    public void f_highScoresCycleSixTables() throws Exception {
        G.choose(2);
        G.waitFor(G.field("highScoreScreen"));
        assertEquals(0, G.field("scoreTable"));
        // LEFT wraps table 0 to table 5. Two RIGHTs from table 5 wrap through 0 to 1, giving six
        // tables.
        G.key(G.LEFT);
        assertEquals(5, G.field("scoreTable"));
        G.key(G.RIGHT);
        G.key(G.RIGHT);
        assertEquals(1, G.field("scoreTable"));
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);
    }

    @Test
    public void g_loadGameRefusesEmptySlotAndLoadsFilledOne() throws Exception {
        short[] slots = (short[]) G.progress("saveSlots");
        // Only slot 2 holds progress (3 levels). The slot first selected is empty, so Load has no
        // left item until UP twice reaches slot 2.
        slots[2] = 3;
        G.choose(1);
        Object load = G.waitForScreen(menu);
        assertSame(G.field("slotScreen"), load);
        assertNull(Emulator.get(load, "leftItem"));
        G.key(G.UP);
        G.key(G.UP);
        assertEquals(2, G.field("selectedSlot"));
        assertNotNull(Emulator.get(load, "leftItem"));
        G.key(G.LEFT_SOFT);
        // level 3 is the second level of city 1: its picture screen
        G.waitFor(G.field("pictureScreen"));
        assertEquals(3, G.progress("levelsCompleted"));
        assertEquals(1, G.progress("city"));
        assertEquals(1, G.field("pictureIndex"));
        // Writing -1 back to slot 2 and 0 to levelsCompleted restores the state the later tests
        // expect.
        slots[2] = -1;
        Emulator.set(Emulator.type("GameProgress"), "levelsCompleted", 0);
        G.key(G.RIGHT_SOFT);
        G.waitFor(G.field("levelScreen"));
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);
    }

    @Test
    public void h_levelAndPictureScreensLockBeyondProgress() throws Exception {
        G.choose(0);
        Object levels = G.waitForScreen(menu);
        assertSame(G.field("levelScreen"), levels);
        assertEquals(0, G.field("selectedLevel"));
        assertNotNull(Emulator.get(levels, "leftItem"));
        // LEFT wraps from level entry 0 to entry 8. That entry lies beyond progress, so it has no
        // left item, and neither does picture 1.
        G.key(G.LEFT);
        assertEquals(8, G.field("selectedLevel"));
        assertNull(Emulator.get(levels, "leftItem"));
        G.key(G.RIGHT);
        assertEquals(0, G.field("selectedLevel"));
        G.key(G.LEFT_SOFT);
        Object pictures = G.waitForScreen(levels);
        assertSame(G.field("pictureScreen"), pictures);
        assertNotNull(G.field("picture"));
        assertNotNull(Emulator.get(pictures, "leftItem"));
        G.key(G.RIGHT);
        assertEquals(1, G.field("pictureIndex"));
        assertNull(Emulator.get(pictures, "leftItem"));
        G.key(G.RIGHT_SOFT);
        G.waitFor(levels);
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);
    }

    @Test
    public void i_exitAsksAndNoReturns() throws Exception {
        G.choose(6);
        Object ask = G.waitForScreen(menu);
        assertEquals("Exit the game?", G.text(ask, 0));
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);
    }

    @Test
    public void j_codesUnlockOpenScreensAndSetProgress() throws Exception {
        // "#14*" does nothing until "#56*" sets cheatUnlocked. After that, the codes set
        // levelsCompleted to 17, open the slot screen in save mode, then the initials screen, then
        // the cup screen.
        G.type("#14*");
        assertFalse((Boolean) G.field("cheatUnlocked"));
        G.type("#56*");
        assertTrue((Boolean) G.field("cheatUnlocked"));
        G.type("#30*");
        assertEquals(17, G.progress("levelsCompleted"));
        G.type("#13*");
        G.waitFor(G.field("slotScreen"));
        assertTrue((Boolean) G.field("saveMode"));
        G.type("#11*");
        G.waitFor(G.field("initialsScreen"));
        G.type("#12*");
        G.waitFor(G.field("cupScreen"));
        boolean overlay = (Boolean) Emulator.get(G.canvas.getClass(), "overlayEnabled");
        // On the cup screen, the '0' key toggles the canvas class's overlayEnabled, and "#55*"
        // deletes the settings record.
        G.key('0');
        assertEquals(!overlay, Emulator.get(G.canvas.getClass(), "overlayEnabled"));
        assertNotNull(Emulator.call(G.canvas, "readRecord", "Jump_op"));
        G.type("#55*");
        assertNull(Emulator.call(G.canvas, "readRecord", "Jump_op"));
        Emulator.set(Emulator.type("GameProgress"), "levelsCompleted", 0);
        G.key(G.LEFT_SOFT);
        G.waitFor(G.field("levelScreen"));
        G.key(G.RIGHT_SOFT);
        G.waitFor(menu);
    }
}
