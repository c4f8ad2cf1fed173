import java.util.concurrent.atomic.AtomicBoolean;

/** Program Jump in the emulator: its canvas (GameState), menu and MIDlet. */
final class J {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            CLEAR = -8;

    static Object game, menu, midlet;

    private J() {
    }

    /** Starts Jump on a fresh record store and waits for its title menu. */
    static void start() throws Exception {
        Emulator.start("jump/Jump.jar");
        game = Emulator.current();
        menu = Emulator.get(game, "menu");
        midlet = Emulator.get(game, "midlet");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                String[] items = (String[]) Emulator.get(menu, "items");
                return items != null && items[0] != null;
            }
        });
    }

    /**
     * Presses the key once the game loop has polled since the caller looked, waits until the event
     * thread has handed the press and release to the canvas, then for two more polls: the first
     * takes the press, the next sees it released, so GameMenu takes a following press as new.
     */
    static void key(int code) throws Exception {
        frames(1);
        Emulator.key(code);
        final AtomicBoolean delivered = new AtomicBoolean();
        Emulator.display().getDisplay().callSerially(new Runnable() {
            public void run() {
                delivered.set(true);
            }
        });
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return delivered.get();
            }
        });
        frames(2);
    }

    /** Waits for count more updates of the game loop, or for its end. */
    private static void frames(int count) throws Exception {
        final int end = (Integer) get("frame") + count;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (Integer) get("frame") >= end || (Boolean) Emulator.get(midlet, "exitRequested");
            }
        });
    }

    static int screen() throws Exception {
        return (Integer) Emulator.get(menu, "screenId");
    }

    static int cursor() throws Exception {
        return (Integer) Emulator.get(menu, "cursor");
    }

    static String item(int index) throws Exception {
        return ((String[]) Emulator.get(menu, "items"))[index];
    }

    static int state() throws Exception {
        return (Integer) Emulator.get(game, "state");
    }

    static Object get(String name) throws Exception {
        return Emulator.get(game, name);
    }

    static void set(String name, Object value) throws Exception {
        Emulator.set(game, name, value);
    }

    static void waitScreen(final int id) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return screen() == id;
            }
        });
    }

    static void waitState(final int state) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return state() == state;
            }
        });
    }

    /** Moves the cursor to index and presses fire. */
    static void choose(int index) throws Exception {
        for (int i = 0; cursor() != index; i++) {
            if (i == 12) {
                throw new AssertionError("no item " + index);
            }
            key(DOWN);
        }
        key(FIRE);
    }

    /**
     * From the title: continue (new game while there is no progress), then the given group and
     * row, then level slot; the level starts.
     */
    static void startLevel(int group, int row, int slot) throws Exception {
        choose((Integer) get("progress") > 0 ? 1 : 0);
        waitScreen(6);
        for (int i = 0; i < group + 3 * row; i++) {
            key(RIGHT);
        }
        key(FIRE);
        waitScreen(7);
        if (slot == 1) {
            key(RIGHT);
        }
        key(FIRE);
        waitState(2);
    }

    /** Plays the running level to its end, jumping each block when jump is set. */
    static void playLevel(boolean jump) throws Exception {
        int[] blocks = (int[]) get("blocks");
        int x = (Integer) get("screenWidth") >> 2;
        long end = System.currentTimeMillis() + 60000;
        while (state() == 2 && System.currentTimeMillis() < end) {
            int next = (Integer) get("nextBlock");
            int speed = 3 + ((Integer) get("speedMode") << 1) + (Integer) get("startRow");
            int gap = next < blocks.length ? blocks[next] - (Integer) get("distance") - x - 12 : 0;
            if (jump && gap >= 2 * speed && gap < 4 * speed && (Integer) get("height") == 0) {
                Emulator.display().keyPressed(FIRE);
                Thread.sleep(60);
                Emulator.display().keyReleased(FIRE);
            }
            Thread.sleep(5);
        }
        Thread.sleep(200);
    }
}
