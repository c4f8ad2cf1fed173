import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas of the Jump suite: the input as key bits, the drawing helpers GameMenu calls, the game
 * data JumpMIDlet saves, the state machine its loop drives and the level itself, where the
 * runner jumps the blocks that come towards it.
 */
public final class GameState extends Canvas {
    /**
     * 0 until the title shows, 1 menus, 2 level running, 8 game menu over a paused level, 11 back to the title, 12 level
     * restarts, 14 paused level goes on.
     */
    public int state;
    public JumpMIDlet midlet;
    private GameMenu menu;

    public boolean unlocked;
    public int soundMode, speedMode, vibrationMode;
    public int displayFlags;
    public int noticeY;
    public int screenWidth, screenHeight;

    /**
     * Key bits: 1 left, 2 right, 16 up, 32 down, 0x40 left soft key, 0x80 fire, 256 right soft key
     * (back), 512 << d digit d, 1048576 clear. '4' and '6' also give left and right, and the left
     * soft key gives fire too, so it confirms on the screens that read only fire.
     */
    public int keys;
    private volatile int heldKeys, pressedKeys;
    private volatile boolean shown = true;

    public String playerName;
    /**
     * Six tables, one per group and level (group * 2 + level), of three names and scores, best
     * first.
     */
    public String[][] slotNames = new String[6][3];
    public int[][] slotScores = new int[6][3];
    /**
     * Saved progress per slot, -1 for an empty slot.
     */
    public short[] saveSlots = new short[4];
    public int lives, score;
    /**
     * Highest level that may be played, 18 when all are finished.
     */
    public int progress;
    public int currentLevel;
    public int lastStage;
    public boolean canSave;
    public boolean quitRequested;
    public int startGroup, startRow, startSlot;

    private Graphics graphics;
    private final Font[] fonts = new Font[6];
    private final Vector imageNames = new Vector();
    private final Vector images = new Vector();
    private int frame;

    private static final int GROUND = 14;
    private static final int BLOCK = 12;
    private int[] blocks;
    private int nextBlock, distance, height, velocity;

    public final void bindMidlet(JumpMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Full screen; fonts 0 to 5 are small, medium and large, each plain then bold.
     */
    public final void prepare() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        noticeY = screenHeight * 3 / 4;
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        for (int i = 0; i < 6; i++) {
            fonts[i] = Font.getFont(Font.FACE_SYSTEM, (i & 1) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, sizes[i >> 1]);
        }
    }

    public final void bindMenus(JumpMIDlet midlet) {
        menu = new GameMenu();
        menu.init(midlet);
    }

    public final void bindScreens(JumpMIDlet midlet) {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void bindInput(JumpMIDlet midlet) {
        heldKeys = 0;
        pressedKeys = 0;
        keys = 0;
    }

    /**
     * The defaults that a saved record replaces.
     */
    public final void resetState() {
        playerName = "AAA";
        resetTables();
        for (int i = 0; i < 4; i++) {
            saveSlots[i] = -1;
        }
        lives = 3;
        score = 0;
        progress = 0;
        lastStage = -1;
        speedMode = 0;
        vibrationMode = 1;
    }

    private void resetTables() {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 3; j++) {
                slotNames[i][j] = "AAA";
                slotScores[i][j] = 30 - 10 * j;
            }
        }
    }

    public final void clearRecords() {
        resetTables();
        midlet.saveState();
    }

    /**
     * The title menu with its music.
     */
    public final synchronized void loadMenu() {
        menu.openScreen(0);
        midlet.setSound(0);
    }

    public final void prepareMenu() {
        state = 1;
    }

    public final synchronized void showScreen(int screen) {
        menu.openScreen(screen);
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final void updateFrame() {
        pollInput(false);
        displayFlags = ++frame & 4;
        // paint, on the event thread, never sees a screen half built
        synchronized (this) {
            switch (state) {
            case 2:
                updateLevel();
                break;
            case 11:
                loadMenu();
                break;
            case 12:
                startLevel();
                state = 2;
                break;
            case 14:
                quitRequested = false;
                state = 2;
                break;
            default:
                menu.update();
                break;
            }
        }
        try {
            Thread.sleep(40L);
        } catch (InterruptedException e) {
        }
    }

    public final void drawFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * False while the canvas is hidden.
     */
    public final boolean isFinished() {
        return shown;
    }

    protected final void showNotify() {
        shown = true;
    }

    protected final void hideNotify() {
        shown = false;
    }

    protected final synchronized void paint(Graphics g) {
        graphics = g;
        if (state == 2) {
            drawLevel();
        } else if (state != 0) {
            menu.paint();
        }
    }

    private static int keyBits(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            int digit = 512 << (keyCode - '0');
            return keyCode == '4' ? digit | 1 : keyCode == '6' ? digit | 2 : digit;
        }
        switch (keyCode) {
        case -1:
            return 16;
        case -2:
            return 32;
        case -3:
            return 1;
        case -4:
            return 2;
        case -5:
            return 0x80;
        case -6:
            return 0x40 | 0x80;
        case -7:
            return 256;
        case -8:
            return 1048576;
        default:
            return 0;
        }
    }

    protected final void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        heldKeys |= bits;
        pressedKeys |= bits;
    }

    protected final void keyReleased(int keyCode) {
        heldKeys &= ~keyBits(keyCode);
    }

    /**
     * keys becomes the keys held now and those pressed since the last poll, so a short press is
     * seen once. With wait it then pauses a little, for callers that poll in a loop.
     */
    public final void pollInput(boolean wait) {
        keys = heldKeys | pressedKeys;
        pressedKeys = 0;
        if (wait) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Forgets the presses not yet polled.
     */
    public final void resetSelection() {
        pressedKeys = 0;
    }

    public final int nextValue(int value, int min, int max) {
        return value >= max ? min : value + 1;
    }

    public final int previousValue(int value, int min, int max) {
        return value <= min ? max : value - 1;
    }

    public final int stageOf(int level) {
        return level / 6;
    }

    public final void newGame() {
        lives = 3;
        score = 0;
        canSave = false;
    }

    /**
     * The level to go on with after progress was loaded from a slot.
     */
    public final void applyProgress() {
        currentLevel = Math.min(progress, 17);
    }

    /**
     * A loaded game starts fresh at its level: -1 as the last stage when nothing was played yet.
     */
    public final void loadProgress() {
        lastStage = currentLevel - 1;
        newGame();
    }

    public final void saveData(long what) {
        midlet.saveState();
    }

    /**
     * Enters score into the table of lastStage when it beats the table's last entry; with dryRun
     * the table stays. Returns whether it beats it.
     */
    public final boolean registerScore(int score, boolean dryRun) {
        int table = lastStage % 6;
        int rank = 3;
        while (rank > 0 && score > slotScores[table][rank - 1]) {
            rank--;
        }
        if (rank < 3 && !dryRun) {
            for (int i = 2; i > rank; i--) {
                slotNames[table][i] = slotNames[table][i - 1];
                slotScores[table][i] = slotScores[table][i - 1];
            }
            slotNames[table][rank] = playerName;
            slotScores[table][rank] = score;
        }
        return rank < 3;
    }

    /**
     * The chosen level: more blocks, and faster in later cups and at higher speed settings.
     */
    public final void startLevel() {
        currentLevel = startSlot + (startGroup << 1) + startRow * 6;
        blocks = new int[5 + currentLevel];
        int x = screenWidth;
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = x;
            x += 110 + (i * 29 + currentLevel * 7) % 50;
        }
        nextBlock = 0;
        distance = 0;
        height = 0;
        velocity = 0;
        midlet.setSound(1);
    }

    private void updateLevel() {
        if ((keys & (0x40 | 256)) != 0) {
            menu.goBack();
            return;
        }
        distance += 3 + (speedMode << 1) + startRow;
        if (height == 0 && (keys & (0x80 | 16)) != 0) {
            velocity = 12;
        }
        height += velocity;
        if (height <= 0) {
            height = 0;
            velocity = 0;
        } else {
            velocity -= 2;
        }
        int runnerX = screenWidth >> 2;
        while (nextBlock < blocks.length && runnerX - (blocks[nextBlock] - distance) > BLOCK) {
            nextBlock++;
            score += 10;
        }
        if (nextBlock == blocks.length) {
            finishLevel();
        } else if (blocks[nextBlock] - distance - runnerX < BLOCK && height < BLOCK) {
            failLevel();
        }
    }

    /**
     * Progress moves on, then the score goes to name entry when it makes the table, or straight
     * to the table.
     */
    private void finishLevel() {
        lastStage = currentLevel;
        progress = Math.max(progress, currentLevel + 1);
        currentLevel = Math.min(currentLevel + 1, 17);
        canSave = true;
        state = 1;
        midlet.setSound(0);
        menu.goTo(registerScore(score, true) ? 9 : 15, false, false);
    }

    /**
     * The level can be chosen again; losing the last life starts the lives and score over.
     */
    private void failLevel() {
        if (vibrationMode != 0) {
            Display.getDisplay(midlet).vibrate(300);
        }
        if (--lives <= 0) {
            newGame();
        }
        canSave = false;
        state = 1;
        midlet.setSound(0);
        menu.openLevelScreen();
    }

    private void drawLevel() {
        beginPaint();
        int ground = screenHeight - GROUND;
        fillRect(0, 0, screenWidth, ground, 0x6080FF);
        fillRect(0, ground, screenWidth, GROUND, 0x806040);
        for (int i = nextBlock; i < blocks.length; i++) {
            fillRect(blocks[i] - distance - (BLOCK >> 1), ground - BLOCK, BLOCK, BLOCK, 0xC03030);
        }
        fillRect((screenWidth >> 2) - 5, ground - height - 20, 10, 20, 0xFFFF00);
        drawString(new StringBuffer().append(score).append("  x").append(lives).toString(), 2, 2, 0xFFFFFF, 0, 0);
    }

    public final void beginPaint() {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void fillRect(int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public final int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public final int stringWidth(String s, int font) {
        return fonts[font].stringWidth(s);
    }

    /**
     * Top left at x, y; x -1 centres the text. The anchor is not needed for system fonts.
     */
    public final void drawString(String s, int x, int y, int color, int anchor, int font) {
        if (x == -1) {
            x = (screenWidth - stringWidth(s, font)) >> 1;
        }
        graphics.setFont(fonts[font]);
        graphics.setColor(color);
        graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Breaks the text at spaces into lines that fit the screen and draws them one under another.
     */
    public final void drawWrappedString(String s, int x, int y, int color, int anchor, int font) {
        int width = screenWidth - 4 - Math.max(0, x);
        int start = 0;
        while (start < s.length()) {
            int end = start;
            int next = s.indexOf(' ', end + 1);
            while (next > 0 && stringWidth(s.substring(start, next), font) <= width) {
                end = next;
                next = s.indexOf(' ', end + 1);
            }
            if (next < 0 && stringWidth(s.substring(start), font) <= width || end == start) {
                end = next < 0 ? s.length() : next;
            }
            drawString(s.substring(start, end), x, y, color, anchor, font);
            y += fontHeight(font);
            start = end + 1;
        }
    }

    public final void drawArrows(int y, int color, boolean left, boolean right) {
        if (left) {
            drawString("<", 2, y, color, 0, 2);
        }
        if (right) {
            drawString(">", screenWidth - 2 - stringWidth(">", 2), y, color, 0, 2);
        }
    }

    /**
     * Loads /name.png once and returns its id, or -1 when it cannot be read.
     */
    public final int loadImage(String name) {
        int id = imageNames.indexOf(name);
        if (id < 0) {
            try {
                images.addElement(Image.createImage("/" + name + ".png"));
                imageNames.addElement(name);
                id = images.size() - 1;
            } catch (Exception e) {
            }
        }
        return id;
    }
}
