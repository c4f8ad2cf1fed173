import javax.microedition.lcdui.Graphics;

/**
 * One level of the game, and the progress kept between levels. The runner jumps over the hurdles
 * that come towards it; clearing them all finishes the level, touching one fails it. A level
 * number n is level n % 2 of city (n >> 1) % 3 in cup n / 6.
 */
public final class GameProgress {
    public static GameProgress current;

    /**
     * 0 no level running, 1 level running, 2 level over.
     */
    public static int state;
    /**
     * Why the last level ended: 1 quit, 2 finished, 3 failed.
     */
    public static int endReason;
    public static boolean paused, redraw, redrawAll, resumeGame;
    public static boolean justCompleted, completeAll;
    /**
     * The message event running in the level, -1 for none.
     */
    public static int currentEvent = -1;
    public static int softKeyY;

    /**
     * Highest level that may be played, 0 to 17.
     */
    public static int levelsCompleted;
    public static int currentLevel, city, cup, subLevel;
    /**
     * Score summed over the levels played since the progress was reset.
     */
    public static int progressValue;
    public static int finalScore;
    public static int skin;
    public static String playerName = "AAA";
    /**
     * Six tables, one per city and level (city * 2 + level), of three names and scores, best
     * first.
     */
    public static String[][] highScoreNames = new String[6][3];
    public static int[][] highScores = new int[6][3];
    /**
     * Saved levelsCompleted values, -1 for an empty slot.
     */
    public static short[] saveSlots = new short[4];

    private static final int GROUND = 12;
    private SpriteSet runner;
    private SpriteSet hurdle;
    private int[] hurdles;
    private int distance, speed, height, velocity, score;
    private boolean jumpHeld;

    public GameProgress() {
        current = this;
    }

    public static final int levelOf(int n) {
        return n % 2;
    }

    public static final int cityOf(int n) {
        return (n >> 1) % 3;
    }

    public static final int cupOf(int n) {
        return n / 6;
    }

    public static final void resetProgress() {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 3; j++) {
                highScoreNames[i][j] = "AAA";
                highScores[i][j] = 300 - 100 * j;
            }
        }
        for (int i = 0; i < 4; i++) {
            saveSlots[i] = -1;
        }
        levelsCompleted = 0;
        progressValue = 0;
        skin = 0;
    }

    /**
     * Puts the score into the table of the current level when it beats the table's last entry;
     * with dryRun the table stays as it is. Returns whether it beats it.
     */
    public static final boolean submitScore(int score, boolean dryRun) {
        int table = currentLevel % 6;
        int[] scores = highScores[table];
        String[] names = highScoreNames[table];
        int rank = 3;
        while (rank > 0 && score > scores[rank - 1]) {
            rank--;
        }
        if (rank == 3 || dryRun) {
            return rank < 3;
        }
        for (int i = 2; i > rank; i--) {
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }
        scores[rank] = score;
        names[rank] = playerName;
        return true;
    }

    public static final boolean isHighScore() {
        return endReason == 2 && submitScore(finalScore, true);
    }

    /**
     * Sprite 0 to 2 is the runner in each skin, 3 the hurdle.
     */
    public static final SpriteSet createSprite(int id) {
        return SpriteSet.copyOf(id);
    }

    /**
     * Lays the hurdles out: more and faster ones in later cities and cups.
     */
    public final void load() {
        currentLevel = subLevel + (city << 1) + cup * 6;
        runner = createSprite(skin);
        runner.setAnimation(0, true);
        hurdle = createSprite(3);
        hurdles = new int[6 + currentLevel];
        int x = GameCanvas.screenWidth;
        for (int i = 0; i < hurdles.length; i++) {
            hurdles[i] = x;
            x += 90 + (i * 37 + currentLevel * 11) % 60;
        }
        speed = 4 + cup + subLevel;
        distance = 0;
        height = 0;
        velocity = 0;
        score = 0;
        endReason = 0;
        softKeyY = GameCanvas.screenHeight - GMIDlet.fontHeight(0);
        state = 1;
    }

    public final void start() {
        paused = false;
        redrawAll = true;
        SoundManager.playSound(1);
    }

    public final void pause() {
        paused = true;
        jumpHeld = false;
    }

    /**
     * Ends the level. Like loading a slot, it leaves cup at the level the progress has reached, so
     * the screen shown next starts the level it shows.
     */
    public final void destroy() {
        cup = levelsCompleted / 6;
        current = null;
        runner = null;
        hurdle = null;
    }

    /**
     * Runs one frame and waits for it to be drawn. Returns true once the level is over.
     */
    public final boolean update() {
        if (state == 2) {
            return true;
        }
        if (!paused) {
            distance += speed;
            if (height == 0 && jumpHeld) {
                velocity = 14;
            }
            height = Math.max(0, height + velocity);
            velocity = height == 0 ? 0 : velocity - 2;
            runner.update();
            int x = GameCanvas.screenWidth >> 2;
            int reach = (runner.width + hurdle.width) >> 1;
            int passed = 0;
            for (int i = 0; i < hurdles.length; i++) {
                int hx = hurdles[i] - distance;
                if (x - hx >= reach) {
                    passed++;
                } else if (hx - x < reach && height < hurdle.height) {
                    passed = -1;
                    break;
                }
            }
            if (passed < 0) {
                endLevel(3);
            } else {
                score = passed * 10;
                if (passed == hurdles.length) {
                    completeLevels();
                }
            }
        }
        GameCanvas.repaintAndWait();
        try {
            Thread.sleep(40L);
        } catch (InterruptedException _ex) {
        }
        return false;
    }

    private void endLevel(int reason) {
        endReason = reason;
        finalScore = reason == 2 ? score : 0;
        state = 2;
        SoundManager.stopSound();
    }

    /**
     * Counts the running level as finished, or with completeAll every level. Progress only moves
     * forwards.
     */
    public final void completeLevels() {
        int next = completeAll ? 17 : Math.min(17, currentLevel + 1);
        levelsCompleted = Math.max(levelsCompleted, next);
        completeAll = false;
        justCompleted = true;
        progressValue += score;
        endLevel(2);
    }

    public final void paint() {
        Graphics g = GMIDlet.graphics;
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        int ground = h - GROUND;
        g.setClip(0, 0, w, h);
        g.setColor(0x87CEEB);
        g.fillRect(0, 0, w, ground);
        g.setColor(0x228B22);
        g.fillRect(0, ground, w, GROUND);
        for (int i = 0; i < hurdles.length; i++) {
            hurdle.draw(hurdles[i] - distance, ground);
        }
        runner.draw(w >> 2, ground - height);
        GMIDlet.drawString(0, new StringBuffer().append(GameCanvas.labels[14]).append(' ').append(cup + 1)
                .append("  ").append(score).toString(), 2, 2, Graphics.TOP | Graphics.LEFT);
        redraw = false;
        redrawAll = false;
    }

    public final void keyPressed(int keyCode) {
        int action = GameCanvas.mapGameKey(keyCode);
        if (action == 1 || action == 4) {
            jumpHeld = true;
        }
    }

    public final void keyReleased(int keyCode) {
        int action = GameCanvas.mapGameKey(keyCode);
        if (action == 1 || action == 4) {
            jumpHeld = false;
        }
    }
}
