import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/** Program G in the emulator: its canvas, screens and statics. */
final class G {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static Object canvas;

    private G() {
    }

    /** Starts G on a fresh record store, picks the first language and answers the sound question. */
    static void startToMainMenu(boolean sound) throws Exception {
        start();
        Object picker = waitForScreen(null);
        Emulator.key(FIRE);
        waitForScreen(picker);
        Emulator.key(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(Emulator.get(canvas, "mainScreen"));
    }

    static void start() throws Exception {
        start("g/G.jar");
    }

    static void start(String jar) throws Exception {
        Emulator.start(jar);
        canvas = Emulator.current();
    }

    /** A G suite whose /lang lists English and German, then the given keys and values. */
    static String withLang(String... entries) throws Exception {
        return withLanguages(new String[] {"en", "de"}, entries);
    }

    /** A G suite whose /lang lists the given language codes, then the given keys and values. */
    static String withLanguages(String[] codes, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(codes.length);
        for (int i = 0; i < codes.length; i++) {
            out.writeUTF(codes[i]);
        }
        for (int i = 0; i < entries.length; i++) {
            out.writeUTF(entries[i]);
        }
        return Emulator.withResource("g/G.jar", "lang", bytes.toByteArray());
    }

    /**
     * Plays the running level to its end, jumping each hurdle when jump is set, and waits for the
     * screen shown after it.
     */
    static void playLevel(boolean jump) throws Exception {
        Class progress = Emulator.type("GameProgress");
        Object game = Emulator.get(progress, "current");
        int[] hurdles = (int[]) Emulator.get(game, "hurdles");
        int x = (Integer) Emulator.get(canvas.getClass(), "screenWidth") >> 2;
        int reach = (Integer) Emulator.get(Emulator.get(game, "runner"), "width");
        long end = System.currentTimeMillis() + 60000;
        while ((Integer) Emulator.get(progress, "state") == 1 && System.currentTimeMillis() < end) {
            int speed = (Integer) Emulator.get(game, "speed");
            int distance = (Integer) Emulator.get(game, "distance");
            for (int i = 0; i < hurdles.length && jump; i++) {
                int gap = hurdles[i] - distance - x - reach;
                if (gap >= 2 * speed && gap < 5 * speed && (Integer) Emulator.get(game, "height") == 0) {
                    display().keyPressed(FIRE);
                    Thread.sleep(100);
                    display().keyReleased(FIRE);
                }
            }
            Thread.sleep(5);
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (Integer) Emulator.get(canvas, "state") == 2 && screen() != null
                        && Emulator.get(canvas.getClass(), "game") == null;
            }
        });
        Thread.sleep(200);
    }

    private static org.microemu.DisplayAccess display() {
        return Emulator.display();
    }

    /** From the main menu: level n's entry on the level screen, its picture, then the level. */
    static void startLevel(int n) throws Exception {
        choose(0);
        waitFor(field("levelScreen"));
        for (int entry = (n >> 1) % 3 + n / 6 * 3; entry > 0; entry--) {
            key(RIGHT);
        }
        key(LEFT_SOFT);
        waitFor(field("pictureScreen"));
        if (n % 2 == 1) {
            key(RIGHT);
        }
        key(LEFT_SOFT);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (Integer) Emulator.get(canvas.getClass(), "screenState") == 7;
            }
        });
    }

    static Object screen() throws Exception {
        return Emulator.get(canvas, "currentScreen");
    }

    static Object field(String name) throws Exception {
        return Emulator.get(canvas, name);
    }

    static Object progress(String name) throws Exception {
        return Emulator.get(Emulator.type("GameProgress"), name);
    }

    /** Presses the key, then waits until the game thread has taken it. */
    static void key(int code) throws Exception {
        Emulator.key(code);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (Integer) Emulator.get(canvas.getClass(), "pendingKey") == 0;
            }
        });
        Thread.sleep(150);
    }

    /** Types keys one after another, as characters: '#', '*' and digits. */
    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    /**
     * Waits for a screen other than old, and returns it. The first screen (old null) counts once
     * loading has ended, as keys pressed before that are dropped.
     */
    static Object waitForScreen(final Object old) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                Object now = screen();
                return now != null && now != old && (old != null || (Integer) field("state") == 2);
            }
        });
        if (old == null) {
            Thread.sleep(100);
        }
        return screen();
    }

    /** Waits until the game loop has ended (state 5), as it does before G is destroyed. */
    static void waitForEnd() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (Integer) field("state") == 5;
            }
        });
    }

    static void waitFor(final Object form) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return screen() == form;
            }
        });
    }

    static Vector items(Object form) throws Exception {
        return (Vector) Emulator.get(form, "items");
    }

    static String text(Object form, int index) throws Exception {
        return (String) Emulator.call(items(form).elementAt(index), "text");
    }

    static String texts(int index) throws Exception {
        return ((String[]) Emulator.get(canvas.getClass(), "texts"))[index];
    }

    static Object selected() throws Exception {
        return Emulator.get(screen(), "selectedItem");
    }

    /** Moves down the main menu to item index and presses fire on it. */
    static void choose(int index) throws Exception {
        Vector items = items(screen());
        for (int i = 0; selected() != items.elementAt(index); i++) {
            if (i == items.size()) {
                throw new AssertionError("no item " + index);
            }
            key(DOWN);
        }
        key(FIRE);
    }
}
