/*
 * Runs a MIDP game's whole front end on one background thread: a timed splash and loading
 * sequence, a set of menu forms, and a play loop that hands control to GameProgress. gameLoop is a
 * state machine on state (0 start, 1 load, 2 menu, 4 play, 5 stop), while screenState tells paint
 * what to draw (loading phases, the current ItemForm, or the game itself). Key events arrive on
 * the UI thread and either go straight to the game or are queued in pendingKey for the loop to
 * consume. Drawing uses a handshake: repaintAndWait sets repaintPending and blocks until paint
 * clears it. Options and progress are kept in two RecordStores, and localized texts are loaded
 * from per-language resource files picked from the /lang list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor; static helpers such as loadImage and repaintAndWait reach the canvas
     * through it, so a GameCanvas must be built before they are called.
     */
    public static GameCanvas instance = null;

    /**
     * Drives gameLoop: 0 moves straight to 1, 1 loads everything and builds the menus, 2 runs the
     * menu loop, 4 runs the play loop, and 5 (set by stopGame) ends the loop so run can destroy
     * the MIDlet.
     */
    public int state = 0;
    /**
     * Chooses what paint draws: 1 loading bar, 2 menu background, 3 intro picture with bar, 4
     * outro picture, 5 the current form, 7 the running game. loadStep walks 0, 3, 2, 4 and then 1,
     * and setScreen switches between 5 and 7.
     */
    public static int screenState = 0;

    private static Thread gameThread;

    public static GameProgress game;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Written by keyPressed on the UI thread and read then zeroed by gameLoop; 0 means no key, and
     * a second press before the loop reads it overwrites the first.
     */
    public static int pendingKey;

    /**
     * True when loadLanguages had to choose the language from the locale because no saved index
     * was in range; only then is the language picker offered.
     */
    private boolean askLanguage;

    /**
     * Both stay -1 until loadLanguages runs; languageIndex may already hold the saved value from
     * loadOptions, which the load sequence calls first, and loadLanguages keeps it only if it is
     * in range.
     */
    public static int languageCount = -1;
    public static int languageIndex = -1;
    /**
     * After loadLanguages only the first languageCount entries are meaningful; later slots may be
     * null or hold copies left behind by the compaction.
     */
    public static String[] languageCodes;
    public static String[] texts;

    public static String portalUrl;
    /**
     * Set when /lang contains a "demo" key; afterLevel then shows a per-language message instead
     * of saving progress.
     */
    public static boolean demoMode;
    /**
     * Both arrays are indexed by language index and sized to languageCount; an entry stays null
     * when /lang has no matching key.
     */
    public static String[] demoMessages;
    public static String[] demoUrls;

    /**
     * Holds up to four typed digits, one per byte, with the latest digit in the low byte.
     */
    private int cheatCode;
    /**
     * Number of digits packed into cheatCode, at most 4 because an int has four bytes.
     */
    private int cheatLength;
    /**
     * Once true, '#' can start entry at any time, '*' runs handleCommand, key 0 toggles
     * overlayEnabled and paint draws the entry overlay.
     */
    private boolean cheatUnlocked = false;
    /**
     * True between a '#' press and the next '*' or non-digit key; while set, keys are consumed by
     * the entry logic and never reach the game or menus.
     */
    private boolean cheatEntering;
    public static boolean overlayEnabled = false;

    public ItemForm currentScreen;
    public ItemForm mainScreen;
    public ItemForm splashScreen;
    public ItemForm gameScreen;

    /**
     * Taken by loadTexts around readTexts and by paintScreen for forms flagged 0x40, so a language
     * switch from the options screen cannot replace the text arrays in the middle of painting that
     * form.
     */
    private final Object screenLock = new Object();

    /**
     * Set by showNotify and cleared by hideNotify; checkResume polls it to wait until the canvas
     * is visible again.
     */
    private boolean focused;
    /**
     * Set on hide and consumed by checkResume, so each hide is reported to the loop once.
     */
    private boolean paused;
    /**
     * Set on resume outside gameplay; the next key in the menu loop replays sound 0 before it is
     * handled, and setScreen(null) clears it.
     */
    private static boolean resumePending;

    /**
     * Start time of the current splash phase; loadStep compares against it to end each phase after
     * 2000 ms.
     */
    private static int lastTickTime;
    /**
     * Counts loadStep calls; drawLoadingBar turns it into bar progress between 10 and 30 calls.
     */
    private static int frameCount;

    private Image menuBackground;
    private Image menuTile;
    private Image introImage;
    private Image outroImage;

    /**
     * Color stops for the loading bar outline and fill; barColor blends between neighbouring
     * entries as progress grows.
     */
    private static final int[] frameColors = {
            8323072, 8355584, 32512
    };
    private static final int[] fillColors = {
            16711680, 16776960, 65280
    };

    /**
     * Volatile because the game thread sets it and spins on it while paint, on the UI thread,
     * clears it; paint skips drawing when it is false.
     */
    private static volatile boolean repaintPending;

    private int[] soundChoices = {8, 7};
    /**
     * Entry 0 is unused because the skin selector is set to GameProgress.skin + 1, so skins 0 to 2
     * map to entries 1 to 3.
     */
    private String[] skinLabels = {null, "//", "////", "//////"};
    private ScreenItem exitButton;
    private ScreenItem playButton;
    private ScreenItem helpButton;
    private ScreenItem aboutButton;
    private ScreenItem backItem;
    private ScreenItem gameBackItem;
    private ScreenItem quitButton;
    private ScreenItem resumeButton;
    private ScreenItem quitYesButton;
    private ScreenItem exitYesButton;
    private ScreenItem optionsButton;
    private ScreenItem optionsBackItem;
    private ScreenItem soundButton;
    private ScreenItem infoButton;
    private ScreenItem languageButton;
    private ScreenItem skinButton;

    private ItemForm slotScreen;
    private ScreenItem slotContinueButton;
    private ScreenItem slotSelectButton;
    private ScreenItem highScoresButton;
    private ScreenItem loadGameButton;

    private ItemForm highScoreScreen;
    private ItemForm initialsScreen;
    private ItemForm cupScreen;
    private ItemForm levelScreen;
    private ScreenItem initialsButton;
    private ScreenItem levelNextButton;
    private ScreenItem pictureBackButton;
    private ScreenItem menuReturnButton;
    private ScreenItem cupContinueButton;
    private ItemForm pictureScreen;
    private ScreenItem playLevelButton;

    private ScreenItem portalButton;
    private ScreenItem demoLinkButton;
    private ItemForm confirmScreen;

    public static String[] helpTexts;
    public static String[] labels;
    /**
     * Restored from the options record; when sound is turned on from the sound screen it is raised
     * to at least 1.
     */
    private int soundLevel = 1;
    private Image titleLogo;
    private int titleX;
    private String pendingUrl;
    /**
     * Arrow direction to draw highlighted on the next paint; drawArrow resets it to -1 after
     * drawing that arrow, so the highlight lasts one frame per key press.
     */
    public static int focusDirection = -1;
    private SpriteSet menuSprite;
    private int menuSpriteX;
    private int menuSpriteY;
    /**
     * Index 0 to 3 into GameProgress.saveSlots, wrapping in handleSlotKey.
     */
    private int selectedSlot;
    /**
     * When true the slot screen writes the chosen slot and its right item continues; when false it
     * loads and its right item goes back.
     */
    private boolean saveMode;
    /**
     * Cursor over the three initials, clamped to 0..2; letterValue is the current letter as 0..25
     * from 'A'.
     */
    private int initialIndex;
    private int letterValue;
    private char[] initials;
    private ScrollText cupPanel = null;
    private String cupTitle;
    private Image cupImage;
    /**
     * One of six high-score tables, 0..5.
     */
    private int scoreTable;
    /**
     * Level-screen entry 0..8; selectedLevel % 3 picks the city and selectedLevel / 3 the cup.
     */
    private int selectedLevel;
    private ScrollText levelPanel = null;
    private Image levelPreview = null;
    /**
     * Resource names for the level preview pictures, indexed by city; updateCupScreen also uses
     * the first two.
     */
    private String[] cityNames = new String[]{
            "sanfran", "london", "cairo"
    };
    /**
     * Sub-level within a city, 0 or 1; isLocked adds it to the city and cup offsets.
     */
    private int pictureIndex;
    private Image picture = null;
    private ScrollText picturePanel = null;
    /**
     * Label index for each picture number pictureIndex + 2 * city, which runs 0..5 for three
     * cities with two pictures each.
     */
    private int[] pictureTextIds = {
            15, 16, 17, 18, 19,
            19
    };
    private int lastState;

    public GameCanvas() {
        instance = this;
        // Sound stays off until setSoundLevel switches it on from the sound screen or options.
        SoundManager.enabled = false;
    }

    public static final int timeMillis() {
        // Truncated to int; differences between two readings still come out right across a wrap
        // because subtraction is two's complement, as long as the interval is short.
        return (int) System.currentTimeMillis();
    }

    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void stopGame() {
        // gameLoop checks this at the top of each pass and returns, after which run destroys the
        // MIDlet.
        state = 5;
        SoundManager.stopSound();
    }

    public final void showNotify() {
        focused = true;
        timeMillis();
    }

    public final void hideNotify() {
        // Marks the pause so the game thread can wait for focus in checkResume, and pauses any
        // running game so it does not advance while hidden.
        paused = true;
        focused = false;
        timeMillis();
        SoundManager.stopSound();
        if (game != null) {
            game.pause();
        }
    }

    /**
     * Called by both loops each pass; after a hide it flags resumePending (unless the game is on
     * screen or the pause menu is showing), blocks in 100 ms steps until showNotify sets focused,
     * and returns true once.
     */
    private boolean checkResume() {
        if (paused) {
            paused = false;
            if ((screenState != 7) && (currentScreen != gameScreen)) {
                resumePending = true;
            }

            try {
                while (!focused) {
                    Thread.sleep(100L);
                }
            } catch (Exception _ex) {
            }

            return true;
        }
        return false;
    }

    public final void keyPressed(int keyCode) {
        if (cheatEntering) {
            if (keyCode == KEY_STAR) {
                // '*' ends entry: with cheats unlocked the packed digits run as a command,
                // otherwise the code is compared with the unlock value.
                if (cheatUnlocked) {
                    handleCommand(cheatCode, cheatLength);
                } else if (cheatCode == 1286) {
                    cheatUnlocked = true;
                }
                
                cheatEntering = false;
                return;
            }

            // each digit is packed into its own byte of the code
            if ((cheatLength != 4) && (keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
                // Example: typing 1 then 2 gives (0 << 8 | 1) = 1, then (1 << 8 | 2) = 258, and
                // cheatLength becomes 2.
                cheatCode = cheatCode << 8 | keyCode - KEY_NUM0;
                cheatLength += 1;
                return;
            }
            
            // Any other key, or a fifth digit, cancels entry and is swallowed.
            cheatEntering = false;
            return;
        }

        if (keyCode == KEY_POUND) {
            // '#' only starts entry when cheats are unlocked or no game exists; otherwise it is
            // swallowed.
            if ((cheatUnlocked) || (game == null)) {
                cheatCode = 0;
                cheatLength = 0;
                cheatEntering = true;
            }
            return;
        }
        
        if ((keyCode == KEY_NUM0) && (cheatUnlocked)) {
            // Only flips the flag; the toggle key still falls through to normal handling below.
            overlayEnabled = !overlayEnabled;
        }

        // During play every key except the pause key goes straight to the game; the pause key
        // falls through to pendingKey so the play loop sees it and opens the pause menu.
        if ((screenState == 7) && (keyCode != GMIDlet.keyMap[11])) {
            game.keyPressed(keyCode);
            return;
        }
        
        // While GameProgress.state is 2 and the pause menu is not shown, keys go directly to the
        // game when one exists; otherwise they are queued for the menu loop.
        if ((GameProgress.state == 2) && (currentScreen != gameScreen)) {
            if (game != null) {
                game.keyPressed(keyCode);
                return;
            }
        } else {
            pendingKey = keyCode;
        }
    }

    public final void keyReleased(int keyCode) {
        // Releases matter only while the game is on screen; menus act on presses alone.
        if (screenState == 7) {
            game.keyReleased(keyCode);
        }
    }

    public final void run() {
        try {
            // Any exception escaping the loop ends the application through the notifyDestroyed
            // call below.
            gameLoop();
        } catch (Exception _ex) {
        }

        GMIDlet.instance.notifyDestroyed();
    }

    private void gameLoop() {
        // Shows the canvas first so getWidth and getHeight report its real size.
        if (GMIDlet.display.getCurrent() != this) {
            GMIDlet.display.setCurrent(this);
        }
        
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // ItemForm draws through this canvas, so it must be set before any form is built.
        ItemForm.display = this;

        while (state != 5) {
            switch (state) {
                case 0:
                    state = 1;
                    break;
                case 1:
                    // Each loadStep call advances the splash phases and the loading bar, so they
                    // are spread between the resource loads; readResources also calls it between
                    // image groups.
                    loadStep();
                    readResources();
                    loadStep();
                    loadSprites();
                    // loadOptions runs before loadLanguages so the saved language index can be
                    // checked there.
                    loadOptions();
                    
                    loadStep();
                    askLanguage = loadLanguages();
                    loadStep();
                    loadSettings();
                    
                    loadStep();
                    loadTexts();
                    
                    loadStep();
                    boolean ready;
                    // Keeps stepping the splash sequence, 200 ms apart, until loadStep reports it
                    // finished, so each 2 s phase plays fully even if loading was fast.
                    do {
                        ready = loadStep();
                        if (ready) {
                            continue;
                        }
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException _ex) {
                        }
                    } while (!ready);

                    // Built before the first screen is chosen, because buildSoundScreen points its
                    // buttons at mainScreen.
                    mainScreen = buildMainMenu();
                    // The language picker is shown only when the language came from the locale and
                    // there is a real choice.
                    if ((askLanguage) && (languageCount > 1)) {
                        setScreen(buildLanguageScreen());
                    } else {
                        setScreen(buildSoundScreen());
                    }
                    
                    // Switches to the menu loop with form painting and drops any key pressed
                    // during loading.
                    state = 2;
                    screenState = 5;
                    pendingKey = 0;
                    break;
                case 2:
                    while (state == 2) {
                        boolean resumed = checkResume();
                        // After a resume outside play, sound 0 is restarted here only when a game
                        // has ended before and no resumePending was set; in the other case it
                        // waits for the next key.
                        if ((resumed) && (currentScreen != gameScreen) && (GameProgress.endReason != 0) && (!resumePending)) {
                            SoundManager.playSound(0);
                        }
                        
                        int key = pendingKey;
                        pendingKey = 0;
                        
                        // With no key the loop just redraws and sleeps 100 ms, so menus refresh
                        // about ten times a second.
                        if (key == 0) {
                            idleFrame();
                            continue;
                        }
                        
                        // The first key after a resume restarts sound 0 before being handled,
                        // unless the pause menu is showing.
                        if (resumePending) {
                            resumePending = false;
                            if (currentScreen != gameScreen) {
                                SoundManager.playSound(0);
                            }
                        }
                            
                        handleItemKey(currentScreen, key);
                        idleFrame();
                    }
                    break;
                case 4:
                    // The play loop has no sleep of its own; pacing is up to game.update.
                    while (state == 4) {
                        int key = pendingKey;
                        pendingKey = 0;
                        
                        boolean resumed = checkResume();
                        boolean pause = key == GMIDlet.keyMap[11];
                        // A resume from hiding and the pause key both land on the pause menu;
                        // sound is stopped here only for the pause key, since hideNotify already
                        // stopped it otherwise.
                        if ((resumed) || (pause)) {
                            if (pause) {
                                game.pause();
                            }
                            
                            GameProgress.paused = true;
                            GameProgress.redraw = true;
                            state = 2;
                            // Refreshes the pause menu's selection before it is shown again, then
                            // setScreen moves screenState from 7 back to 5.
                            gameScreen.updateSelection();
                            setScreen(gameScreen);
                            if (!resumed) {
                                SoundManager.stopSound();
                            }
                            break;
                        }
                        
                        // A true result ends the level; afterLevel tears the game down and picks
                        // the next screen.
                        if (game.update()) {
                            afterLevel();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void idleFrame() {
        // Blocks until paint has handled the request, then sleeps 100 ms to cap the frame rate.
        GameCanvas.repaintAndWait();

        try {
            Thread.sleep(100L);
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Splash state machine that returns true when loading may go on: 0 loads the intro picture and
     * enters 3; 3, 2 and 4 each last over 2000 ms from lastTickTime, moving to 2, 4 and then 1,
     * where it returns true. Phase 2 repaints only at its transition, so its background is drawn
     * once. In any other screenState it repaints and returns true at once.
     */
    public final boolean loadStep() {
        frameCount += 1;
        int elapsed = timeMillis() - lastTickTime;
        
        switch (GameCanvas.screenState) {
            case 0:
                loadIntroPicture();
                GameCanvas.screenState = 3;
                lastTickTime = timeMillis();
                return false;
            case 2:
                if (elapsed > 2000) {
                    // Each picture is dropped before the next is loaded, so at most one splash
                    // image is held at a time.
                    unloadMenuImages();
                    loadOutroPicture();
                    screenState = 4;
                    GameCanvas.repaintAndWait();
                    lastTickTime = timeMillis();
                }
                return false;
            case 3:
                GameCanvas.repaintAndWait();
                if (elapsed > 2000) {
                    unloadIntroPicture();
                    loadMenuImages();
                    GameCanvas.screenState = 2;
                    GameCanvas.repaintAndWait();
                    lastTickTime = timeMillis();
                }
                return false;
            case 4:
                GameCanvas.repaintAndWait();
                if (elapsed > 2000) {
                    unloadOutroPicture();
                    GameCanvas.screenState = 1;
                    return true;
                }
                return false;
        }
        
        GameCanvas.repaintAndWait();
        return true;
    }

    public final void loadSettings() {
        // The settings resource is optional; without it the settings read is skipped.
        if (!GMIDlet.hasSettings()) {
            return;
        }
        InputStream stream = this.getClass()
                .getResourceAsStream(GMIDlet.settingsResource);
        try {
            GMIDlet.readSettings(new DataInputStream(stream));
        } catch (Exception _ex) {
        } finally {
            try {
                stream.close();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Reads the language codes from /lang, keeps those whose text file exists, then reads UTF
     * key/value pairs for the portal and demo data until the stream runs out. Finally picks
     * languageIndex and returns true only when it had to choose one here. Without /lang there are
     * no languages and the default text file is used.
     */
    private boolean loadLanguages() {
        InputStream stream = this.getClass().getResourceAsStream("/lang");
        if (stream == null) {
            languageCount = 0;
            languageCodes = null;
            return false;
        }

        DataInputStream dataStream;
        try {
            languageCodes = GameMenu.readStringArray(dataStream = new DataInputStream(stream));
            languageCount = 0;
            // Compaction example: codes [en, de, fr] with no German file give en kept (count 1),
            // de nulled, fr copied into slot 1 (count 2), leaving [en, fr, fr] with languageCount
            // 2.
            for (int i = 0; i < languageCodes.length; i++) {
                String path = "/text__" + languageCodes[i] + ".txt";
                InputStream textStream = this.getClass()
                        .getResourceAsStream(path);
                if (textStream == null) {
                    languageCodes[i] = null;
                } else {
                    try {
                        textStream.close();
                    } catch (Exception _ex) {
                    }
                    languageCodes[languageCount] = languageCodes[i];
                    languageCount += 1;
                }
            }
            // Sized after compaction so the demo arrays share indices with the kept languages.
            demoUrls = new String[languageCount];
            demoMessages = new String[languageCount];

            int length;
            String key;   
            String value;
            // the key/value list ends with the end of the stream
            while (true) {
                // The readUTF that finds no more data throws EOFException, which the catch below
                // absorbs, ending the loop.
                key = dataStream.readUTF();
                // "demo" is a flag with no value, so no value string is read for it.
                if ("demo".equals(key)) {
                    demoMode = true;
                    continue;
                }
                
                value = dataStream.readUTF();
                length = key.length();
                if ("portalURL".equals(key)) {
                    portalUrl = value;
                }
                if (key.startsWith("demoURL__")) {
                    // Only a two-character suffix is accepted: "demoURL__de" has length 11 = 9 +
                    // 2, and the code is then matched at offset 9.
                    if (length == "demoURL__".length() + 2) {
                        for (int i = 0; i < languageCount; i++) {
                            if (key.startsWith(languageCodes[i], length - 2)) {
                                demoUrls[i] = value;
                            }
                        }
                    }          
                }
                if (key.startsWith("demoMsg__")) {
                    if (length == "demoMsg__".length() + 2) {
                        for (int i = 0; i < languageCount; i++) {
                            if (key.startsWith(languageCodes[i], length - 2)) {
                                demoMessages[i] = value;
                            }
                        }
                    }
                }
            }
        } catch (Exception _ex) {
        } finally {
            try {
                stream.close();
            } catch (Exception _ex) {
            }
        }

        // A saved index in range is kept; otherwise the locale is matched by prefix, so "de-DE"
        // picks "de", and no match or no locale falls back to 0.
        if ((languageIndex < 0) || (languageIndex >= languageCount)) {
            String locale = System.getProperty("microedition.locale");
            if (locale == null) {
                languageIndex = 0;
            } else {
                languageIndex = 0;
                while ((languageIndex < languageCount) && (!locale.startsWith(languageCodes[languageIndex])))
                    languageIndex += 1;
                if (languageIndex >= languageCount) {
                    languageIndex = 0;
                }
            }
            return true;
        }
        
        return false;
    }

    /**
     * Reads /l in a fixed order: a short that is skipped, the key map, one skipped byte, an image
     * count, the image groups and then the sounds; the reads must match that layout exactly. A
     * failure anywhere leaves the remaining parts unloaded.
     */
    private void readResources() {
        InputStream stream = this.getClass()
                .getResourceAsStream("/l");
        DataInputStream dataStream;
        try {
            dataStream = new DataInputStream(stream);
            dataStream.readShort();
            // readFully fills the whole keyMap array, so its length decides how many bytes are
            // read.
            dataStream.readFully(GMIDlet.keyMap);
            loadStep();
            dataStream.readByte();
            int count = dataStream.readByte() & 0xFF;
            
            GMIDlet.allocateImages(38);

            int i = 0;
            while (i < count) {
                GMIDlet.readImages(dataStream, GMIDlet.images, GMIDlet.imageGroupSizes, i, -1);
                // Steps past a whole group at once, and by at least one so a group size of 0
                // cannot stall the loop.
                i += Math.max(1, GMIDlet.imageGroupSizes[i]);
                loadStep();
            }

            SoundManager.loadSounds(dataStream);
        } catch (Exception _ex) {
        } finally {
            try {
                stream.close();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Reads /spr: a header byte passed to SpriteSet.setup, shared data, a sprite count, each
     * sprite's data, then prepare for every index. Preparation runs only after all sprites are
     * read.
     */
    public final void loadSprites() {
        InputStream stream = this.getClass()
                .getResourceAsStream("/spr");
        DataInputStream dataStream;
        try {
            dataStream = new DataInputStream(stream);
            SpriteSet.setup(dataStream.readByte() & 0xFF);
            SpriteSet.readShared(dataStream);
            short count = dataStream.readShort();
            SpriteSet.allocate(count);

            for (int i = 0; i < count; i++) {
                SpriteSet sprite;
                (sprite = new SpriteSet()).read(dataStream);
                SpriteSet.sprites[i] = sprite;
            }

            for (int i = 0; i < count; i++) {
                SpriteSet.prepare(i);
            }

            SpriteSet.finishLoading();
        } catch (Exception _ex) {
        } finally {
            try {
                stream.close();
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Shows the splash form and forces a paint before the slow game load so the loading text is
     * visible, then switches to the play loop; setScreen(null) sets screenState to 7 so paint
     * draws the game.
     */
    public final void startGame() {
        SoundManager.stopSound();
        if (splashScreen == null) {
            splashScreen = createFullScreen();
        }
        setScreen(splashScreen);
        repaintAndWait();
        game = createGame();
        game.load();
        game.start();
        state = 4;
        setScreen(null);
    }

    /**
     * Stops sound, frees the game and returns to the menu loop on the main menu, which replays
     * sound 0 through setScreen.
     */
    public final void endGame() {
        SoundManager.stopSound();
        game.destroy();
        game = null;
        state = 2;
        setScreen(mainScreen);
    }

    /**
     * Leaves the pause menu: setScreen(null) hands painting to the game, and start resumes it
     * before the play loop takes over again.
     */
    public final void pauseGame() {
        setScreen(null);
        game.start();
        state = 4;
    }

    /**
     * Runs on the UI thread; it stores the Graphics for the static drawing helpers, ignores
     * repaints that repaintAndWait did not request, and clears repaintPending at the end even if
     * drawing throws, so the waiting game thread is released.
     */
    public final synchronized void paint(Graphics graphics) {
        GMIDlet.graphics = graphics;
        
        if (!repaintPending) {
            return;
        }

        try {
            Graphics gfx = GMIDlet.graphics;
            
            // Undoes any translation left from an earlier draw so all drawing below starts at the
            // canvas origin.
            gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
            
            switch (screenState) {
            case 1:
                drawLoadingBar();
                break;
            case 2:
                // Size is read again while the splash phases are showing, in case it changed after
                // gameLoop cached it.
                screenWidth = getWidth();
                screenHeight = getHeight();
                drawMenuBackground();
                break;
            case 3:
                screenWidth = getWidth();
                screenHeight = getHeight();
                drawIntroImage();
                drawLoadingBar();
                break;
            case 4:
                screenWidth = getWidth();
                screenHeight = getHeight();
                drawOutroBackground();
                break;
            case 5:
                paintItem(currentScreen);
                break;
            case 7:
                game.paint();
                break;
            }

            if (cheatUnlocked) {
                int count = 0;
                char[] text = new char[10];
                text[(count++)] = 'C';
                if (cheatEntering) {
                    text[(count++)] = '#';
                    // Starts at the highest used byte: with cheatLength 2 and cheatCode 258, shift
                    // 8 yields 1 and shift 0 yields 2, drawing "C#12". Ten chars leave room for
                    // 'C', '#' and four digits.
                    int shift = 8 * cheatLength - 8;
                    for (int i = 0; i < cheatLength; i++) {
                        int digit = cheatCode >> shift & 0xFF;
                        text[(count++)] = ((char) ('0' + digit));
                        shift -= 8;
                    }
                }
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(65280);
                gfx.drawChars(text, 0, count, 0, 0, 0);
            }
        } catch (Exception _ex) {
        }

        repaintPending = false;
    }

    /**
     * /lm holds two images in order: the centered background and the tile for the top and bottom
     * rows.
     */
    private void loadMenuImages() {
        InputStream stream = this.getClass()
                .getResourceAsStream("/lm");
        try {
            DataInputStream dataStream = new DataInputStream(stream);
            menuBackground = GMIDlet.readImage(dataStream, -1);
            menuTile = GMIDlet.readImage(dataStream, -1);
        } catch (Exception _ex) {
        } finally {
            try {
                stream.close();
            } catch (Exception _ex) {
            }
        }
    }

    private void unloadMenuImages() {
        menuBackground = null;
        menuTile = null;
    }

    private void drawMenuBackground() {
        if (menuBackground == null) {
            return;
        }
        
        Graphics gfx = GMIDlet.graphics;
        gfx.setColor(255, 255, 255);
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        
        GMIDlet.drawImage(menuBackground, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        
        int width = menuTile.getWidth();
        int height = menuTile.getHeight();

        // Tiles from x = 0 in steps of the tile width; the last tile may run past the right edge
        // and is cut by the clip.
        for (int i = 0; i < screenWidth; i += width) {
            gfx.drawImage(menuTile, i, 0, 0);
        }
        
        int y = screenHeight - height;
        for (int i = 0; i < screenWidth; i += width) {
            gfx.drawImage(menuTile, i, y, 0);
        }
    }

    private void drawIntroImage() {
        if (introImage == null) {
            return;
        }
        
        Graphics gfx = GMIDlet.graphics;
        gfx.setColor(16777215);
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        gfx.drawImage(introImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void loadIntroPicture() {
        introImage = loadImage("/br");
    }

    private void unloadIntroPicture() {
        introImage = null;
    }

    private void drawOutroBackground() {
        if (outroImage == null) {
            return;
        }
        
        Graphics gfx = GMIDlet.graphics;
        gfx.setColor(0);
        gfx.setClip(0, 0, screenWidth, screenHeight);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        gfx.drawImage(outroImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void loadOutroPicture() {
        outroImage = loadImage("/sp");
    }

    private void unloadOutroPicture() {
        outroImage = null;
    }

    private void drawLoadingBar() {
        Graphics gfx = GMIDlet.graphics;
        
        gfx.setClip(0, 0, screenWidth, screenHeight);
        
        int centerX = screenWidth / 2;
        // Bar sits 90% of the way down and is 60% of the screen wide, centered.
        int y = screenHeight - 10 * screenHeight / 100;
        int width = screenWidth * 60 / 100;
        // Progress runs 0..256: frameCount 10 or less gives 0, 20 gives 128, 30 or more gives 256.
        int progress = 256 * (clamp(frameCount, 10, 30) - 10) / 20;
        int left = centerX - width / 2;

        gfx.setColor(barColor(frameColors, progress));
        gfx.drawRect(left - 1, y - 1, width + 2, 2);
        gfx.setColor(barColor(fillColors, progress));
        gfx.drawLine(left, y, left + width * progress / 256 - 1, y);
    }

    /**
     * Blends per channel between neighbouring stops. With three colors count is 2: position 128
     * gives scaled 256, index 1, frac 0, so exactly colors[1]; position 192 gives index 1, frac
     * 128, halfway to colors[2]; position 256 gives index 2 and frac 0.
     */
    private static int barColor(int[] colors, int position) {
        int count = colors.length - 1;
        int scaled = position * count;
        int index = Math.min(count, scaled / 256);
        int nextIndex = Math.min(count, index + 1);
        
        int colorA = colors[index];
        int colorB = colors[nextIndex];
        int frac = scaled - 256 * index;
        
        return lerp(colorA & 0xFF, colorB & 0xFF, frac) | lerp(colorA >> 8 & 0xFF, colorB >> 8 & 0xFF, frac) << 8
                | lerp(colorA >> 16 & 0xFF, colorB >> 16 & 0xFF, frac) << 16;
    }

    /**
     * t is in 1/256ths and integer division truncates: lerp(0, 255, 128) = 32640 / 256 = 127.
     */
    public static final int lerp(int from, int to, int t) {
        return from + t * (to - from) / 256;
    }

    /**
     * Returns null when the resource is missing or cannot be decoded.
     */
    public static final Image loadImage(String path) {
        InputStream stream = instance.getClass().getResourceAsStream(path);
        if (stream == null) {
            return null;
        }
        
        return readImage(stream);
    }

    private static Image readImage(InputStream stream) {
        Image image;
        try {
            image = Image.createImage(stream);
            try {
                // Pauses 50 ms after each decode before the stream is closed.
                Thread.sleep(50L);
            } catch (InterruptedException _ex) {
            }
        } catch (Exception _ex1) {
            image = null;
        } finally {
            try {
                stream.close();
            } catch (Exception _ex) {
            }
        }
        
        return image;
    }

    /**
     * Same screen is a no-op. Otherwise it clears ItemForm.thread and polls ItemForm.running every
     * 10 ms until it is false before switching. A null screen hands painting to the game
     * (screenState 7); a form moves 7 back to 5, refreshes its labels, and the main menu also
     * starts sound 0.
     */
    public final void setScreen(ItemForm newScreen) {
        if (currentScreen == newScreen) {
            return;
        }
        
        ItemForm.thread = null;
        try {
            while (ItemForm.running) {
                Thread.sleep(10L);
            }
        } catch (Exception _ex) {
        }
        
        currentScreen = null;
        
        if (newScreen != null) {
            currentScreen = newScreen;
            if (GameCanvas.screenState == 7) {
                GameCanvas.screenState = 5;
            }
            currentScreen.updateLabels();
            if (newScreen == mainScreen) {
                SoundManager.playSound(0);
            }
        } else {
            currentScreen = null;
            GameCanvas.screenState = 7;
            resumePending = false;
        }
    }

    /**
     * Builds the yes/no sound prompt: texts[25] wrapped into centered lines, a left item with
     * value 1 and a right item, both leading to target. Flag 0x2000 makes onItemSelected turn
     * sound on for a value above 0 and off otherwise.
     */
    public final ItemForm createSoundScreen(ItemForm target, int font) {
        ItemForm form = new ItemForm(screenWidth - 4, screenHeight, -1, -1);
        form.contentX = screenWidth / 2;
        form.alignment = 17;
        form.flags |= 0x2001;
        String[] lines = ItemForm.wrapText(texts[25], screenWidth - 4, font);
        for (int i = 0; i < lines.length; i++) {
            ScreenItem line = new ScreenItem(1, null, lines[i]);
            line.font = (byte) font;
            line.style = 2;
            form.append(line);
        }
        ScreenItem yesItem = new ScreenItem(3, 9, target);
        yesItem.value = 1;
        form.leftItem = yesItem;
        form.rightItem = new ScreenItem(3, 10, target);
        form.changeListener = this;
        form.updateSelection();
        return form;
    }

    /**
     * Help text comes from the given stream, or from the language text file after skipping three
     * sections; either way it is split into two pages.
     */
    public final ItemForm createHelpScreen(DataInputStream stream, ScreenItem back) {
        ItemForm form = new ItemForm(screenWidth - 12, screenHeight, -1, -1);
        form.rightItem = back;
        form.flags = 280;
        form.alignment = 20;
        form.contentX = 6;
        if (stream != null) {
            readTextPages(form, stream, 2);
        } else {
            loadTextSection(form, 3, 2);
        }
        return form;
    }

    /**
     * Lists the MIDlet name in upper case, "DEMO" in demo mode, one text section (the sixth of the
     * language file when no stream is given) and a version line from texts[15].
     */
    public final ItemForm createAboutScreen(DataInputStream stream, ScreenItem back) {
        ItemForm form = new ItemForm(screenWidth - 12, screenHeight, -1, -1);
        form.rightItem = back;
        form.flags = 280;
        form.alignment = 17;
        form.contentX = centerX;
        form.addItem(2, GMIDlet.instance.getAppProperty("MIDlet-Name").toUpperCase());
        if (demoMode) {
            form.addItem(1, "DEMO");
        }
        if (stream != null) {
            readTextPages(form, stream, 1);
        } else {
            loadTextSection(form, 5, 1);
        }
        form.addItem(2, new StringBuffer().append(texts[15]).append(": ")
                .append(GMIDlet.instance.getAppProperty("MIDlet-Version")).toString());
        return form;
    }

    /**
     * The language text file is a run of sections, each a short count followed by that many UTF
     * strings; skipSections whole sections are read past before the pages are read.
     */
    public final ItemForm loadTextSection(ItemForm form, int skipSections, int pageCount) {
        String path = "/text.txt";
        if (languageCodes != null) {
            path = "/text__" + languageCodes[languageIndex] + ".txt";
        }
        InputStream stream = this.getClass().getResourceAsStream(path);
        try {
            DataInputStream dataStream = new DataInputStream(stream);
            for (int i = 0; i < skipSections; i++) {
                short count = dataStream.readShort();
                for (int j = 0; j < count; j++) {
                    dataStream.readUTF();
                }
            }
            readTextPages(form, dataStream, pageCount);
        } catch (Exception _ex) {
        } finally {
            try {
                stream.close();
            } catch (Exception _ex) {
            }
        }
        return form;
    }

    public final ItemForm readTextPages(ItemForm form, DataInputStream stream, int pageCount) {
        try {
            // A single page appends straight to the form's current items.
            if (pageCount == 1) {
                int count = stream.readShort();
                while (count-- > 0) {
                    addTextLine(form, stream.readUTF());
                }
            } else {
                Vector[] pages = new Vector[pageCount];
                for (int i = 0; i < pageCount; i++) {
                    int count = stream.readShort();
                    while (count-- > 0) {
                        addTextLine(form, stream.readUTF());
                    }
                    // Each section's items become one page; a fresh vector is started for the
                    // next, and the form opens on page 0 with only forward paging allowed.
                    pages[i] = form.items;
                    if (i + 1 < pageCount) {
                        form.items = new Vector();
                    }
                }
                form.pages = pages;
                form.page = 0;
                form.hasPrevPage = false;
                form.hasNextPage = true;
                form.items = pages[0];
            }
        } catch (Exception _ex) {
        }
        form.updateSelection();
        return form;
    }

    public final void addTextLine(ItemForm form, String line) {
        // lines starting with "@I" and a one- or two-digit number carry an icon
        if (line.startsWith("@I")) {
            int pos = 2;
            int length = line.length();
            if (2 >= length) {
                return;
            }
            int icon;
            if ((icon = line.charAt(2) - '0') >= 0 && icon <= 9) {
                pos++;
                if (3 < length) {
                    char ch;
                    if ((ch = line.charAt(3)) == ' ') {
                        pos++;
                    } else if (ch >= '0' && ch <= '9') {
                        icon = 10 * icon + ch - '0';
                        pos++;
                    }
                }
                ScreenItem item;
                if (pos < length) {
                    String text = line.substring(pos);
                    item = form.addItem(9, new ScreenItem[]{createIconItem(form, icon), new ScreenItem(1, -1, text)});
                } else {
                    item = createIconItem(form, icon);
                    form.append(item);
                }
                item.selectable = false;
                return;
            }
            return;
        }
        form.addItem(2, line);
    }

    public final ScreenItem createIconItem(ItemForm form, int icon) {
        // The icon number is an index into GMIDlet.images.
        return new ScreenItem(1, null, GMIDlet.images[icon]);
    }

    /**
     * A negative viewHeight means the form has not been laid out yet; on its first paint the top
     * offset from measureItem (logo height and margin) is added to contentY and the rest of the
     * screen becomes the view. Forms flagged 0x10 without flag 1 start at a fixed 5 and get no
     * bottom margin. Later paints skip the layout because viewHeight is then set.
     */
    public final void paintScreen(ItemForm form) {
        if (form == null) {
            return;
        }
        Graphics gfx = GMIDlet.graphics;
        int top = measureItem(form, false);
        if ((form.flags & 0x10) != 0) {
            if (form.viewHeight < 0) {
                if ((form.flags & 1) != 0) {
                    form.contentY += top;
                } else {
                    form.contentY = 5;
                }
                form.viewHeight = screenHeight - form.contentY;
                form.updateSelection();
            }
        } else {
            if (form.viewHeight < 0) {
                form.contentY += top;
                form.viewHeight = screenHeight - form.contentY - 4;
                form.updateSelection();
            }
        }
        // Forms flagged 0x40 are painted under screenLock so loadTexts cannot swap their text
        // arrays mid-paint.
        if ((form.flags & 0x40) != 0) {
            synchronized (screenLock) {
                form.paint(gfx);
            }
        } else {
            form.paint(gfx);
        }
        gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
    }

    public final void deleteRecords(boolean options, boolean levels) {
        if (options) {
            deleteRecord("Jump_op");
        }
        if (levels) {
            deleteRecord("Jump_le");
        }
    }

    private void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException _ex) {
        }
    }

    /**
     * Reads record 1 of the named store without creating it; any failure, including a missing
     * store, deletes the store and returns null.
     */
    private byte[] readRecord(String name) {
        RecordStore store = null;
        boolean error = false;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(1);
        } catch (Exception _ex1) {
            error = true;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException _ex) {
                }
            }
            if (error) {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (RecordStoreException _ex) {
                }
            }
        }
        return null;
    }

    /**
     * The first write adds the record, which becomes record 1 in a new store; later writes
     * overwrite record 1. A failed write deletes the whole store.
     */
    private void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean error = false;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception _ex1) {
            error = true;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                if (error) {
                    RecordStore.deleteRecordStore(name);
                }
            } catch (RecordStoreException _ex) {
            }
        }
    }

    public final void loadOptions() {
        byte[] data;
        // Unreadable option data deletes the store, so the next start uses defaults.
        if ((data = readRecord("Jump_op")) != null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

            try {
                readOptions(stream);
            } catch (Exception _ex) {
                deleteRecord("Jump_op");
            }
        }
    }

    public final void saveOptions() {
        ByteArrayOutputStream stream;
        // 150 is only the initial buffer size; the stream grows as needed.
        DataOutputStream dataObj = new DataOutputStream(stream = new ByteArrayOutputStream(150));
        try {
            writeOptions(dataObj);
            writeRecord("Jump_op", stream.toByteArray());
        } catch (Exception _ex) {
        }
    }

    public final void loadProgress() {
        byte[] data;
        if ((data = readRecord("Jump_le")) != null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

            try {
                // A failed read keeps whatever fields were read before the failure and leaves the
                // store in place.
                readProgress(stream);
            } catch (Exception _ex) {
            }
        }
    }

    public final void saveProgress() {
        ByteArrayOutputStream stream;
        DataOutputStream dataObj = new DataOutputStream(stream = new ByteArrayOutputStream(150));

        try {
            writeProgress(dataObj);
            writeRecord("Jump_le", stream.toByteArray());
        } catch (Exception _ex) {
        }
    }

    public final void loadTexts() {
        String path = "/text.txt";
        if (languageCodes != null) {
            path = "/text__" + languageCodes[languageIndex] + ".txt";
        }

        // Loaded under screenLock, then the current form refreshes its labels to show the new
        // language.
        InputStream inputStream = this.getClass().getResourceAsStream(path);
        try {
            synchronized (screenLock) {
                readTexts(new DataInputStream(inputStream));
            }
        } catch (Exception _ex) {
        } finally {
            try {
                inputStream.close();
            } catch (Exception _ex) {
            }
        }
        ItemForm form;
        if ((form = currentScreen) != null) {
            form.updateLabels();
        }
    }

    /**
     * The flag is cleared only by paint, so the caller returns only after a requested paint has
     * finished; serviceRepaints pushes the repaint out and the loop polls every 10 ms.
     */
    public static final void repaintAndWait() {
        GameCanvas.repaintPending = true;
        GameCanvas canvas = instance;

        canvas.repaint();
        canvas.serviceRepaints();

        try {
            while (GameCanvas.repaintPending) {
                Thread.sleep(10L);
            }
        } catch (Exception _ex) {
        }
    }

    public final void handleScreenKey(ItemForm form, int keyCode) {
        if (form == null) {
            return;
        }
        // Paged forms use keyMap[10] or 6 for the next page and keyMap[9] or 4 for the previous;
        // every other key goes to the form. With three pages at page 0, next gives page 1 with
        // hasNextPage true, next again gives page 2 with hasNextPage false, and further presses
        // keep page 2.
        if (form.pages != null) {
            if (keyCode != GMIDlet.keyMap[10] && keyCode != GMIDlet.keyMap[9] && keyCode != KEY_NUM4 && keyCode != KEY_NUM6) {
                form.handleKey(keyCode);
                return;
            }
            if (keyCode != GMIDlet.keyMap[10] && keyCode != KEY_NUM6) {
                if (form.hasPrevPage) {
                    form.hasNextPage = true;
                    form.hasPrevPage = --form.page != 0;
                }
            } else if (form.hasNextPage) {
                form.hasPrevPage = true;
                form.hasNextPage = ++form.page != form.pages.length - 1;
            }
            form.items = form.pages[form.page];
            form.updateSelection();
            return;
        }
        form.handleKey(keyCode);
    }

    /**
     * Maps raw key codes to small indices; mapGameKey uses indices 3 and 7 to 10, and any unlisted
     * code gives -1.
     */
    public static final int mapSoftKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return 1;
            case -6:
                return 0;
            case -5:
                return 3;
            case -4:
                return 10;
            case -3:
                return 9;
            case -2:
                return 8;
            case -1:
                return 7;
            case KEY_NUM0:
                return 14;
            default:
                return -1;
        }
    }

    /**
     * Maps keys to actions used by the screen handlers: 2 and 3 step a selection back and forward,
     * 4 and 5 step the other way, 1 is the center key. Digit keys are checked first, then soft-key
     * indices; anything else gives 0.
     */
    public static final int mapGameKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return 4;
            case KEY_NUM4:
                return 2;
            case KEY_NUM5:
                return 1;
            case KEY_NUM6:
                return 3;
            case KEY_NUM8:
                return 5;
            default:
                switch (mapSoftKey(keyCode)) {
                    case 3:
                        return 1;
                    case 7:
                        return 4;
                    case 8:
                        return 5;
                    case 9:
                        return 2;
                    case 10:
                        return 3;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Used only for the splash form, which paintItem draws with paintLoading.
     */
    public final ItemForm createFullScreen() {
        return new ItemForm(screenWidth, screenHeight, -1, -1);
    }

    public static final int clamp(int value, int min, int max) {
        // Example: clamp(35, 10, 30) = 30 and clamp(5, 10, 30) = 10.
        return Math.max(min, Math.min(max, value));
    }

    private void initTitle() {
        // Defaults are reset first so that the saved progress loaded next overrides them.
        GameProgress.resetProgress();
        loadProgress();
        setLastState(1, true);
        titleLogo = GMIDlet.images[0];
        int width = titleLogo.getWidth();
        // Left edge for menu items: a logo 120 wide with centerX 88 gives 88 - 30 - 3 = 55.
        titleX = centerX - (width >> 2);
        titleX -= 3;
    }

    /**
     * Runs a cheat command packed two digits to a code as in keyPressed, e.g. digits d1 then d2
     * give d1 << 8 | d2. Any other length returns false; every two-digit code returns true whether
     * or not it matches a case.
     */
    public final boolean handleCommand(int code, int length) {
        if (length != 2) {
            return false;
        }
        switch (code) {
            case 257:
                if (initialsScreen != null) {
                    resetInitials();
                    setScreen(initialsScreen);
                }
                break;
            case 258:
                cupScreen = buildCupScreen();
                updateCupScreen();
                setScreen(cupScreen);
                break;
            case 259:
                if (slotScreen != null) {
                    setSaveMode(true);
                    setScreen(slotScreen);
                }
                break;
            case 260:
                if (slotScreen != null) {
                    setSaveMode(false);
                    setScreen(slotScreen);
                }
                break;
            case 513:
                if (GameProgress.current != null) {
                    GameProgress.state = 2;
                    GameProgress.current.completeLevels();
                    System.out.println(new StringBuffer().append("levelsCompleted=").append(GameProgress.levelsCompleted).toString());
                }
                break;
            case 514:
                if (GameProgress.current != null) {
                    GameProgress.state = 2;
                    GameProgress.completeAll = true;
                    GameProgress.current.completeLevels();
                    System.out.println(new StringBuffer().append("levelsCompleted=").append(GameProgress.levelsCompleted).toString());
                }
                break;
            case 768:
                GameProgress.levelsCompleted = 17;
                break;
            case 1285:
                deleteRecords(true, true);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Dispatches in order: the language form (flag 0x1000), the sound form (flag 0x2000), then the
     * selected item by identity. An item matching nothing does nothing here.
     */
    public final void onItemSelected(ScreenItem item, ItemForm form) {
        if (item == null) {
            return;
        }
        if ((form.flags & 0x1000) != 0) {
            // item.value was set to the language index when the picker was built; the choice is
            // saved, texts and settings reload, and the sound prompt follows.
            languageIndex = item.value;
            saveOptions();
            loadTexts();
            loadSettings();
            setScreen(buildSoundScreen());
            return;
        }
        if ((form.flags & 0x2000) != 0) {
            if (item.value > 0) {
                soundLevel = Math.max(1, soundLevel);
                setSoundLevel(soundLevel);
                return;
            }
            setSoundLevel(0);
            return;
        }
        if (item == portalButton) {
            pendingUrl = portalUrl;
            // The portal confirmation uses texts[27] with a right item back to the main menu;
            // pendingUrl is what the confirm item opens.
            confirmScreen = createPanelScreen(new ScreenItem(0, 29, mainScreen), mainScreen, texts[27]);
            setScreen(confirmScreen);
            return;
        }
        // Confirming any confirm dialog opens pendingUrl, set by the portal button or afterLevel's
        // demo dialog, and then ends the app.
        if (form == confirmScreen && item == confirmScreen.leftItem) {
            SoundManager.stopSound();
            try {
                GMIDlet.instance.platformRequest(pendingUrl);
            } catch (Exception _ex) {
            }
            GMIDlet.instance.destroyApp(true);
            return;
        }
        if (item == highScoresButton) {
            setScreen(highScoreScreen);
            return;
        }
        if (item == playButton) {
            // Opens the level screen on the first entry.
            showLevel(0);
            setScreen(levelScreen);
            return;
        }
        if (item == loadGameButton) {
            setSaveMode(false);
            setScreen(slotScreen);
            return;
        }
        // slotSelectButton has no target form, so its action is handled entirely here.
        if (item == slotSelectButton) {
            // In save mode the current progress is saved into the chosen slot. Otherwise progress
            // is loaded from it.
            if (saveMode) {
                saveSlot(selectedSlot);
                showContinue();
                return;
            }
            loadSlot(selectedSlot);
            showContinue();
            return;
        }
        if (item == slotContinueButton) {
            showContinue();
            return;
        }
        if (item == pictureBackButton) {
            clearPicture();
            // showLevel halves its argument, so selectedLevel << 1 returns to the same entry: 4
            // gives 8 and back to 4.
            showLevel(selectedLevel << 1);
            return;
        }
        if (item == levelNextButton) {
            clearLevel();
            // showLevel has reset pictureIndex to 0, so this opens the first picture of the
            // selected entry.
            showPicture((selectedLevel << 1) + pictureIndex);
            return;
        }
        if (item == cupContinueButton) {
            showLevel(GameProgress.levelsCompleted);
            return;
        }
        if (item == initialsButton) {
            // The three letters become the player name, the final score is submitted, then the
            // slot screen opens in save mode.
            GameProgress.playerName = String.valueOf(initials);
            GameProgress.submitScore(GameProgress.finalScore, false);
            setSaveMode(true);
            setScreen(slotScreen);
            return;
        }
        if (item == playLevelButton) {
            clearPicture();
            startGame();
            return;
        }
        if (item == resumeButton) {
            pauseGame();
            return;
        }
        if (item == aboutButton) {
            setScreen(createAboutScreen(null, form != gameScreen ? backItem : gameBackItem));
            return;
        }
        if (item == helpButton) {
            setScreen(createHelpScreen(null, form != gameScreen ? backItem : gameBackItem));
            return;
        }
        if (item == exitButton) {
            setScreen(createTitledScreen(exitYesButton, mainScreen, texts[28]));
            return;
        }
        if (item == exitYesButton) {
            saveProgress();
            saveOptions();
            stopGame();
            return;
        }
        if (item == quitButton) {
            setScreen(createTitledScreen(quitYesButton, gameScreen, texts[11]));
            return;
        }
        if (item == quitYesButton) {
            GameProgress.endReason = 1;
            afterLevel();
            return;
        }
        if (item == optionsButton) {
            setScreen(buildOptionsScreen());
            return;
        }
        if (item == soundButton) {
            setSoundLevel(soundButton.choice);
            return;
        }
        if (item == infoButton) {
            GMIDlet.setOption(4, infoButton.choice);
            return;
        }
        if (item == languageButton) {
            // The selector's choice is the new language index; texts and settings are reloaded at
            // once, and the choice is saved when leaving the options.
            languageIndex = (byte) languageButton.choice;
            loadTexts();
            loadSettings();
            return;
        }
        if (item == skinButton) {
            // Cycles 0, 1, 2, then back to 0; the selector shows skin + 1 because skinLabels[0] is
            // unused.
            if (++GameProgress.skin >= 3) {
                GameProgress.skin = 0;
            }
            skinButton.setSelectedIndex(GameProgress.skin + 1);
            return;
        }
        if (item == optionsBackItem) {
            // Rebuilt each time buildOptionsScreen runs; saving options on leaving stores the
            // language and sound choices.
            optionsBackItem = null;
            if (languageButton != null) {
                languageButton.style = 0;
            }
            saveOptions();
        }
    }

    public final void onFocusChanged(ItemForm form, ScreenItem previous, ScreenItem next) {
        // Only forms with bit 0x200 do this, which includes the main menu (16897) and the pause
        // menu (513): the focused item is nudged 4 pixels left and the previous one moved back.
        if ((form.flags & 0x200) != 0) {
            if (previous != null) {
                previous.offsetX += 4;
            }
            if (next != null) {
                next.offsetX -= 4;
            }
        }
    }

    public static final void drawArrows(ItemForm form, boolean bottom, boolean top, boolean left, boolean right) {
        if (!bottom && !top && !left && !right) {
            return;
        }
        // Arrows use half of glyph 1's size: down at bottom center 2 px from the edge, up just
        // above it, left and right at mid-height on the screen edges.
        int width = GMIDlet.glyphSize(1) >> 1;
        int height = GMIDlet.glyphSize(1) >> 1;
        int x = (screenWidth - width) / 2;
        int y = screenHeight - 2 - height;
        if (bottom) {
            GMIDlet.drawGlyph(1, x, y, 1, 2, 0, 1);
        }
        int topY = y - (2 + height);
        if (top) {
            GMIDlet.drawGlyph(1, x, topY, 1, 2, 0, 0);
        }
        int sideY = (screenHeight - height) / 2;
        if (left) {
            GMIDlet.drawGlyph(1, 0, sideY, 2, 1, 0, 0);
        }
        int rightX = screenWidth - width;
        if (right) {
            GMIDlet.drawGlyph(1, rightX, sideY, 2, 1, 1, 0);
        }
    }

    private void setSoundLevel(int level) {
        boolean wasEnabled = SoundManager.enabled;
        SoundManager.setSoundEnabled(level);
        // Sound 0 starts only when sound goes from off to on with no game running.
        if (!wasEnabled && SoundManager.enabled && game == null) {
            SoundManager.playSound(0);
        }
    }

    public final ItemForm buildSoundScreen() {
        // Both answers of the prompt lead to the main menu, so mainScreen must already exist.
        return createSoundScreen(mainScreen, 0);
    }

    /**
     * Order matters. initTitle sets titleX, which createBaseScreen uses. slotSelectButton and
     * backItem must exist before buildSlotScreen, and initialsButton before buildInitialsScreen,
     * because those builders copy them.
     */
    public final ItemForm buildMainMenu() {
        initTitle();
        ItemForm menu = createBaseScreen();
        // Adds bits 0x4201: bit 1 makes measureItem draw the title logo above the items, and bit
        // 0x200 enables the focus nudge in onFocusChanged.
        menu.flags |= 16897;

        playButton = createButton(36);
        optionsButton = createButton(18);
        loadGameButton = createButton(40);

        highScoresButton = createButton(30);
        helpButton = createButton(2);
        aboutButton = createButton(3);
        exitButton = createButton(1);

        // A choice selector; onItemSelected passes its choice to setSoundLevel.
        soundButton = new ScreenItem(0, soundChoices, null);
        soundButton.labelId = 21;
        
        if (languageCount > 1) {
            // Created only when there is more than one language; its selected index is used as the
            // language index.
            int[] indices = new int[languageCount];
            languageButton = new ScreenItem(0, indices, null);
            languageButton.labelId = 19;
        }

        skinButton = new ScreenItem(0, -1, skinLabels);
        skinButton.labelId = 31;

        resumeButton = new ScreenItem(0, 14);
        quitButton = new ScreenItem(0, 4);

        // Both confirmation items lead to the main menu; onItemSelected adds the quit or exit
        // work.
        quitYesButton = new ScreenItem(0, 9, menu);
        exitYesButton = new ScreenItem(0, 9, menu);

        backItem = new ScreenItem(3, 5, menu);
        menu.append(playButton);
        menu.append(loadGameButton);
        menu.append(highScoresButton);
        menu.append(optionsButton);
        menu.append(helpButton);
        menu.append(aboutButton);
        if (portalUrl != null) {
            portalButton = createButton(26);
            menu.append(portalButton);
        }
        
        menu.append(exitButton);
        menu.updateSelection();
        // The pause menu shown during play; it shares the options and help buttons with the main
        // menu.
        gameScreen = createBaseScreen();
        gameScreen.flags |= 513;
        gameScreen.append(resumeButton);
        gameScreen.append(optionsButton);
        gameScreen.append(helpButton);
        gameScreen.append(quitButton);
        gameScreen.updateSelection();

        gameBackItem = new ScreenItem(3, 5, gameScreen);
        // Created before buildSlotScreen, which copies it into the slot form's left item.
        slotSelectButton = new ScreenItem(3, 12, null);
        slotScreen = buildSlotScreen();
        highScoreScreen = buildHighScoreScreen();
        // Created after slotScreen because it leads there, and before buildInitialsScreen, which
        // copies it.
        initialsButton = new ScreenItem(3, 20, slotScreen);
        initialsScreen = buildInitialsScreen();
        cupScreen = buildCupScreen();
        levelScreen = buildLevelScreen();
        pictureScreen = buildPictureScreen();

        playLevelButton = new ScreenItem(3, 12);
        pictureBackButton = new ScreenItem(3, 5, levelScreen);
        levelNextButton = new ScreenItem(3, 12, pictureScreen);

        slotContinueButton = new ScreenItem(3, 29, null);

        menuReturnButton = new ScreenItem(3, 6, menu);

        cupContinueButton = new ScreenItem(3, 29, levelScreen);
        // The level and picture forms were built before these buttons existed, so their soft items
        // are set again here.
        pictureScreen.leftItem = playLevelButton;
        pictureScreen.rightItem = pictureBackButton;
        levelScreen.leftItem = levelNextButton;
        levelScreen.rightItem = backItem;
        return menu;
    }

    /**
     * Items start at titleX so they line up relative to the logo; flags are replaced with 32
     * rather than combined.
     */
    private ItemForm createBaseScreen() {
        ItemForm form = new ItemForm(screenWidth, screenHeight, -1, -1);
        form.contentX = titleX;
        form.alignment = 20;
        form.flags = 32;
        form.changeListener = this;
        return form;
    }

    private static ScreenItem createButton(int type) {
        ScreenItem item = new ScreenItem(0, type);
        item.paddingX = 2;
        item.paddingY = 1;
        return item;
    }

    public final ItemForm buildLanguageScreen() {
        ItemForm form = new ItemForm(screenWidth - 4, screenHeight, -1, -1);
        // Bits 0x1220 include 0x1000, which makes onItemSelected treat any choice here as a
        // language pick.
        form.flags |= 4640;
        form.alignment = 20;
        form.contentY = 8;
        form.contentX = (screenWidth / 8);
        int maxHeight = 0;
        for (int i = 0; i < languageCount; i++) {
            try {
                // One flag image per language from "/lp__" plus its code; a missing image throws
                // on getHeight and that language is left out of the picker.
                Image image = loadImage("/lp__" + languageCodes[i]);
                maxHeight = Math.max(maxHeight, image.getHeight());
                form.addAligned(0, image, 0).value = i;
            } catch (Exception _ex) {
            }
        }
        form.leftItem = new ScreenItem(4, null, loadImage("lpok"));
        form.changeListener = this;
        form.updateSelection();
        return form;
    }

    /**
     * Yes/no dialog: the given item on the left and a right item leading back to form; bit 1 adds
     * the title logo.
     */
    private ItemForm createTitledScreen(ScreenItem item, ItemForm form, String title) {
        ScreenItem other = null;
        if (form != null) {
            other = new ScreenItem(3, 10, form);
        }
        ItemForm result = createDialog(title, item, other);
        result.flags |= 1;
        return result;
    }

    /**
     * Same as createTitledScreen but the right item uses id 5 like the other back items.
     */
    private ItemForm createPanelScreen(ScreenItem item, ItemForm form, String text) {
        ScreenItem other = null;
        if (form != null) {
            other = new ScreenItem(3, 5, form);
        }
        ItemForm result = createDialog(text, item, other);
        result.flags |= 1;
        return result;
    }

    /**
     * Centered single-text dialog; either soft item may be null to leave that side empty.
     */
    private ItemForm createDialog(String title, ScreenItem item, ScreenItem rightButton) {
        ItemForm form = new ItemForm(screenWidth - 4, screenHeight, -1, -1);
        form.contentX = (screenWidth >> 1);
        form.alignment = 17;
        form.addAligned(2, title, 0);
        form.leftItem = item;
        form.rightItem = rightButton;
        form.updateSelection();
        form.changeListener = this;
        return form;
    }

    /**
     * Built fresh on each visit. The language selector appears only from the main menu when there
     * is a choice, and then bit 0x40 makes painting wait on screenLock while loadTexts runs. The
     * back item returns to whichever menu opened the options.
     */
    private ItemForm buildOptionsScreen() {
        ItemForm form = createBaseScreen();
        form.flags |= 1;
        soundButton.setSelectedIndex(SoundManager.getLevel());
        form.append(soundButton);
        if ((game == null) && (languageCount > 1)) {
            languageButton.setSelectedIndex(languageIndex);
            form.append(languageButton);
            form.flags |= 64;
        }
        skinButton.setSelectedIndex(GameProgress.skin + 1);
        form.append(skinButton);

        if (game == null) {
            optionsBackItem = new ScreenItem(3, 5, mainScreen);
        } else {
            optionsBackItem = new ScreenItem(3, 5, gameScreen);
        }
        form.rightItem = optionsBackItem;
        form.changeListener = this;
        form.updateSelection();
        return form;
    }

    /**
     * Settings record: option byte, language index, sound level, each one byte in this order. It
     * must match writeOptions.
     */
    public final void readOptions(DataInputStream stream) throws Exception {
        GMIDlet.optionByte = stream.readByte();
        // Read as a signed byte; loadLanguages later falls back to the locale if it is out of
        // range.
        languageIndex = stream.readByte();
        soundLevel = stream.readByte();
        SoundManager.offset = 0;
    }

    public final void writeOptions(DataOutputStream stream) throws Exception {
        stream.writeByte(GMIDlet.optionByte);
        stream.writeByte(languageIndex);
        // Stores the sound level currently in effect rather than the soundLevel field.
        stream.writeByte(SoundManager.getLevel());
    }

    /**
     * Progress record layout: six tables of three entries (UTF name then int score), four short
     * save slots, then skin, progress value and levels completed as ints. It must match
     * writeProgress field for field.
     */
    public final void readProgress(DataInputStream stream) throws Exception {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 3; j++) {
                GameProgress.highScoreNames[i][j] = stream.readUTF();
                GameProgress.highScores[i][j] = stream.readInt();
            }
        }
        for (int i = 0; i < 4; i++) {
            GameProgress.saveSlots[i] = stream.readShort();
        }
        GameProgress.skin = stream.readInt();
        GameProgress.progressValue = stream.readInt();
        GameProgress.levelsCompleted = stream.readInt();
        if (demoMode) {
            return;
        }
    }

    public final void writeProgress(DataOutputStream stream) throws Exception {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 3; j++) {
                stream.writeUTF(GameProgress.highScoreNames[i][j]);
                stream.writeInt(GameProgress.highScores[i][j]);
            }
        }
        for (int i = 0; i < 4; i++) {
            stream.writeShort(GameProgress.saveSlots[i]);
        }
        stream.writeInt(GameProgress.skin);
        stream.writeInt(GameProgress.progressValue);
        stream.writeInt(GameProgress.levelsCompleted);
    }

    public final void readTexts(DataInputStream stream) throws Exception {
        texts = GameMenu.mergeStringArray(texts, stream);
        helpTexts = GameMenu.mergeStringArray(helpTexts, stream);
        // Each array is merged in file order, so these three calls read the first three sections
        // of the text file.
        labels = GameMenu.mergeStringArray(labels, stream);
        // A confirm dialog built with the old texts is dropped, so it no longer matches in
        // onItemSelected.
        confirmScreen = null;
    }

    public final void clearScreen(ItemForm form) {
        GMIDlet.graphics.setColor(39642);
        GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Clears the background and returns where items may start: 0 for the splash form, 4 for forms
     * with bit 0x8, otherwise 5, plus the logo height when bit 1 is set, drawing the logo centered
     * at the top; a logo 40 high gives 45.
     */
    public final int measureItem(ItemForm form, boolean layout) {
        if (form == splashScreen) {
            return 0;
        }
        clearScreen(form);
        int flags;
        if (((flags = form.flags) & 0x8) != 0) {
            return 4;
        }
        int top = 5;
        if ((flags & 0x1) != 0) {
            int width = titleLogo.getWidth();
            top = 5 + titleLogo.getHeight();
            Graphics g;
            (g = GMIDlet.graphics).setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(titleLogo, (screenWidth - width) / 2, 0, 0);
        }
        return top;
    }

    /**
     * Generic form painting happens first; screens with custom content then draw over it, and the
     * main and slot screens also animate the menu sprite.
     */
    public final void paintItem(ItemForm form) {
        if (form == splashScreen) {
            paintLoading();
            return;
        }
        paintScreen(form);
        if (form == slotScreen)
            paintSlotScreen();
        if (form == initialsScreen)
            paintInitials();
        if (form == highScoreScreen)
            paintHighScores();
        if (form == cupScreen) {
            paintCupScreen();
        }
        if (form == levelScreen) {
            paintLevel();
        }
        if (form == pictureScreen) {
            paintPicture();
        }
        if ((form == mainScreen) || (form == slotScreen)) {
            updateMenuSprite();
        }
    }

    private void paintLoading() {
        Graphics g;
        (g = GMIDlet.graphics).setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        String title = texts[16];
        // The loading caption texts[16] sits at the bottom-left edge.
        GMIDlet.drawString(0, title, 0, screenHeight - GMIDlet.fontHeight(0), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Screen handlers run first and return true when they consumed the key; on false the key also
     * goes to the generic form handling, which is how soft keys still work on those screens.
     */
    public final void handleItemKey(ItemForm form, int keyCode) {
        if ((form == slotScreen) && (handleSlotKey(keyCode))) {
            return;
        }
        if ((form == initialsScreen) && (handleInitialsKey(keyCode))) {
            return;
        }
        if ((form == highScoreScreen) && (handleHighScoreKey(keyCode))) {
            return;
        }
        if ((form == levelScreen) && (handleLevelKey(keyCode))) {
            return;
        }
        if ((form == pictureScreen) && (handlePictureKey(keyCode))) {
            return;
        }
        handleScreenKey(form, keyCode);
    }

    /**
     * Draws a three-line arrowhead with its tip at (x, y): direction 0 widens to the right so it
     * points left, 1 points right, 2 points up and 3 points down, shifted 2 pixels lower. Line
     * lengths are 1, 3 and 5 pixels. The arrow matching focusDirection is drawn highlighted.
     */
    public static final void drawArrow(int x, int y, int direction) {
        int dx = 0;
        int dy = 0;
        switch (direction) {
            case 0:
                dx = 1;
                break;
            case 1:
                dx = -1;
                break;
            case 2:
                dy = 1;
                break;
            case 3:
                dy = -1;
                break;
            default:
                break;
        }
        if (direction == 3) {
            y += 2;
        }
        boolean highlighted = focusDirection == direction;
        int color = highlighted ? 16711680 : 16777215;
        int growX = Math.abs(dy);
        int growY = Math.abs(dx);
        int spanX = growX;
        int spanY = growY;
        // three lines widening away from the tip
        for (int i = 0; i < 3; i++) {
            GMIDlet.graphics.setColor(color);
            GMIDlet.graphics.drawLine(x - (spanX >> 1), y - (spanY >> 1), x + (spanX >> 1), y + (spanY >> 1));
            x += dx;
            y += dy;
            spanX += growX << 1;
            spanY += growY << 1;
        }
        if (highlighted) {
            focusDirection = -1;
        }
    }

    /**
     * Returns the y below what was drawn; the title is centered vertically on that y.
     */
    private int drawTitle(boolean withLogo, String title) {
        int y = 0;
        if (withLogo) {
            GMIDlet.graphics.drawImage(titleLogo, (screenWidth - titleLogo.getWidth()) / 2, 0, 0);
            y = titleLogo.getHeight();
        }
        if (title != null) {
            y += GMIDlet.fontHeight(2);
            GMIDlet.drawString(2, title, centerX, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        return y;
    }

    /**
     * The sprite is built lazily and its animation restarts once the frame reaches 8.
     * createGame clears it so it is rebuilt afterwards.
     */
    private void updateMenuSprite() {
        if (menuSprite == null) {
            menuSprite = GameProgress.createSprite(0);
            menuSprite.setAnimation(0, false);
            menuSprite.setFrame(0, 0);
            // Placed 8 pixels from the left edge at mid-height.
            menuSpriteX = 8;
            menuSpriteY = centerY;
        }
        if (menuSprite.frame >= 8) {
            menuSprite.setAnimation(0, false);
            menuSprite.setFrame(0, 0);
        }
        menuSprite.update();

        menuSprite.draw(menuSpriteX, menuSpriteY);
    }

    private ItemForm buildSlotScreen() {
        ItemForm form = new ItemForm(screenWidth - 4, screenHeight, -1, -1);
        // Bit 0x10 selects the layout in paintScreen that starts items at a fixed 5 without the
        // logo offset.
        form.flags |= 16400;
        form.contentX = 0;
        form.contentY = 4;
        form.alignment = 17;
        form.changeListener = this;
        form.leftItem = slotSelectButton;
        form.rightItem = backItem;
        selectedSlot = 0;
        saveMode = false;
        return form;
    }

    /**
     * In save mode the right item continues the game instead of going back.
     */
    private void setSaveMode(boolean enabled) {
        saveMode = enabled;
        if (enabled) {
            slotScreen.rightItem = slotContinueButton;
        } else {
            slotScreen.rightItem = backItem;
        }
        updateSlotScreen();
    }

    private void saveSlot(int index) {
        if ((index < 0) || (index >= 4)) {
            return;
        }
        // The slot stores levelsCompleted as a short, and the whole progress record is rewritten.
        GameProgress.saveSlots[index] = ((short) GameProgress.levelsCompleted);
        saveProgress();
    }

    private void loadSlot(int index) {
        if ((index < 0) || (index >= 4)) {
            return;
        }
        // Restores progress and derives the cup at six levels per cup: 14 completed gives cup 2.
        GameProgress.levelsCompleted = GameProgress.saveSlots[index];
        GameProgress.currentLevel = GameProgress.levelsCompleted;
        GameProgress.cup = (GameProgress.levelsCompleted / 6);
    }

    private void updateSlotScreen() {
        // An empty slot (-1) has nothing to load, so the select button is hidden unless saving.
        if (GameProgress.saveSlots[selectedSlot] == -1) {
            if (!saveMode) {
                slotScreen.leftItem = null;
            } else {
                slotScreen.leftItem = slotSelectButton;
            }
        } else {
            slotScreen.leftItem = slotSelectButton;
        }
        slotScreen.updateSelection();
    }

    private boolean handleSlotKey(int keyCode) {
        // Actions 4 and 5 move through the four slots with wrap-around: 0 minus one gives 3 and 3
        // plus one gives 0.
        int action = mapGameKey(keyCode);
        switch (action) {
            case 4:
                selectedSlot -= 1;
                if (selectedSlot < 0) {
                    selectedSlot = 3;
                }
                updateSlotScreen();
                return true;
            case 5:
                selectedSlot += 1;
                if (selectedSlot >= 4) {
                    selectedSlot = 0;
                }
                updateSlotScreen();
                return true;
            default:
                return false;
        }
    }

    private void paintSlotScreen() {
        StringBuffer buffer = new StringBuffer();
        int font = 2;
        int lineHeight = GMIDlet.fontHeight(font);
        GMIDlet.drawString(1, saveMode ? texts[39] : texts[40], centerX, 15, Graphics.HCENTER | Graphics.VCENTER);
        int y = 15 + 2 * lineHeight;
        for (int i = 0; i < 4; i++) {
            buffer.setLength(0);
            String label;
            if (GameProgress.saveSlots[i] == -1) {
                label = texts[37];
                buffer.append("-----");
            } else {
                // Level, city and cup are derived from the low byte of the saved value.
                int level = GameProgress.levelOf(GameProgress.saveSlots[i] & 0xFF);
                int city = GameProgress.cityOf(GameProgress.saveSlots[i] & 0xFF);
                int cup = GameProgress.cupOf(GameProgress.saveSlots[i] & 0xFF);
                label = labels[(6 + city)];
                buffer.append(labels[14]);
                buffer.append(":");
                buffer.append(cup + 1);
                buffer.append(", ");
                buffer.append(texts[38]);
                buffer.append(":");
                buffer.append(level + 1);
            }

            // The selected slot gets a striped band behind its two lines and is drawn in font 1.
            if (selectedSlot == i) {
                GMIDlet.prepareString(font, label);
                GMIDlet.prepareString(font, buffer.toString());
                drawStripes(0, y - (lineHeight >> 1), screenWidth, lineHeight << 1);
                font = 1;
            } else {
                font = 2;
            }

            GMIDlet.drawString(font, label, centerX, y, Graphics.HCENTER | Graphics.VCENTER);
            y += lineHeight;
            GMIDlet.drawString(font, buffer.toString(), centerX, y, Graphics.HCENTER | Graphics.VCENTER);
            y += lineHeight;
        }
    }

    private ItemForm buildInitialsScreen() {
        ItemForm form = new ItemForm(screenWidth - 4, screenHeight, -1, -1);
        form.flags |= 16400;
        form.contentX = 0;
        form.contentY = 4;
        form.alignment = 17;
        form.changeListener = this;
        form.leftItem = initialsButton;
        resetInitials();

        return form;
    }

    private void resetInitials() {
        letterValue = 0;
        initialIndex = 0;
        // Starts every entry as "AAA" with the cursor on the first letter.
        initials = new char[3];
        initials[0] = 'A';
        initials[1] = 'A';
        initials[2] = 'A';
    }

    private boolean handleInitialsKey(int keyCode) {
        int action = mapGameKey(keyCode);
        switch (action) {
            // Moving the cursor clamps at the ends and reloads letterValue from the letter under
            // it, so later steps continue from that letter.
            case 2:
                focusDirection = 0;
                initialIndex -= 1;
                if (initialIndex < 0) {
                    initialIndex = 0;
                }
                letterValue = (initials[initialIndex] - 'A');
                return true;
            case 3:
                focusDirection = 1;
                initialIndex += 1;
                if (initialIndex >= 3) {
                    initialIndex = 2;
                }
                letterValue = (initials[initialIndex] - 'A');
                return true;
            case 4:
                focusDirection = 2;
                // Letters wrap: stepping back from 'A' gives 'Z' and forward from 'Z' gives 'A'.
                letterValue -= 1;
                if (letterValue < 0) {
                    letterValue = 25;
                }
                initials[initialIndex] = ((char) ('A' + letterValue));
                return true;
            case 5:
                focusDirection = 3;
                letterValue += 1;
                if (letterValue >= 26) {
                    letterValue = 0;
                }
                initials[initialIndex] = ((char) ('A' + letterValue));
                return true;
        }
        return false;
    }

    private void paintInitials() {
        int cx = centerX;
        int cy = centerY;
        // Letters sit 16 px apart starting 16 px left of center, so the middle letter is centered;
        // the side arrows frame the row and the current letter gets bars and up/down arrows.
        cx -= 16;
        drawTitle(true, labels[20]);
        
        drawArrow(cx - 6 - 8, cy - 5, 0);
        drawArrow(cx + 6 - 8 + 48, cy - 5, 1);
        
        for (int i = 0; i < 3; i++) {
            GMIDlet.drawString(1, String.valueOf(initials[i]), cx, cy - 2, Graphics.HCENTER | Graphics.VCENTER);
            if (i == initialIndex) {
                GMIDlet.graphics.setColor(16711680);
                GMIDlet.graphics.drawLine(cx - 6, cy - 15 + 4, cx + 6, cy - 15 + 4);
                GMIDlet.graphics.setColor(16711680);
                GMIDlet.graphics.drawLine(cx - 6, cy + 15 - 12, cx + 6, cy + 15 - 12);
                drawArrow(cx, cy - 15, 2);
                drawArrow(cx, cy + 15 - 8, 3);
            }
            cx += 16;
        }
    }

    private int adjustForHeight(int value) {
        // Screens under 200 pixels tall lose 10 pixels from the panel height.
        int result = value;
        if (screenHeight < 200) {
            result -= 10;
        }
        return result;
    }

    private ItemForm buildCupScreen() {
        ItemForm form = new ItemForm(screenWidth - 4, screenHeight, -1, -1);
        form.flags |= 16400;
        form.contentX = 0;
        form.contentY = 4;
        form.alignment = 17;
        form.changeListener = this;
        return form;
    }

    /**
     * Picks the cup text and picture: after level 5 the first city's picture, after 11 the
     * second's, otherwise the "won" picture and title. After level 17 only a return-to-menu item
     * is offered; otherwise the continue item opens the level screen.
     */
    private void updateCupScreen() {
        String baseText = labels[22];
        String completionText;
        cupTitle = labels[21];
        String imageName;
        switch (GameProgress.currentLevel) {
            case 5:
                completionText = new StringBuffer().append(baseText).append(" ").append(labels[23]).toString();
                imageName = cityNames[0];
                break;
            case 11:
                completionText = new StringBuffer().append(baseText).append(" ").append(labels[24]).toString();
                imageName = cityNames[1];
                break;
            default:
                cupTitle = labels[25];
                completionText = new StringBuffer().append(baseText).append(" ").append(labels[26]).toString();
                imageName = "won";
                break;
        }
        cupImage = loadPicture(imageName);
        // The panel is created once, sized from the picture shown first; later pictures reuse that
        // size.
        if (cupPanel == null) {
            int lineHeight = GMIDlet.fontHeight(1);
            int y = imageHeight(cupImage) + lineHeight * 2 + 3;
            cupPanel = new ScrollText(0, y, screenWidth, adjustForHeight(screenHeight - y - lineHeight));
            cupPanel.visible = false;
        }
        cupPanel.reset();
        cupPanel.addLine(completionText, -1);
        cupPanel.start();
        if (GameProgress.currentLevel == 17) {
            cupScreen.leftItem = null;
            cupScreen.rightItem = menuReturnButton;
            return;
        }
        cupScreen.leftItem = cupContinueButton;
        cupScreen.rightItem = null;
    }

    private void paintCupScreen() {
        int titleY;
        int lineHeight = GMIDlet.fontHeight(1);
        if (cupImage != null) {
            GMIDlet.drawImage(cupImage, centerX, 0, Graphics.TOP | Graphics.HCENTER);
            // Without a picture the title moves up to one line from the top.
            titleY = cupImage.getHeight() + lineHeight;
        } else {
            titleY = lineHeight;
        }

        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        GMIDlet.drawString(1, cupTitle, centerX, titleY, Graphics.TOP | Graphics.HCENTER);

        cupPanel.paint(GMIDlet.graphics);
    }

    private ItemForm buildHighScoreScreen() {
        ItemForm form = new ItemForm(screenWidth - 4, screenHeight, -1, -1);
        form.flags |= 16400;
        form.contentX = 0;
        form.contentY = 4;
        form.alignment = 17;
        form.changeListener = this;
        form.rightItem = backItem;
        // Each table shows three names and scores.
        scoreTable = 0;
        return form;
    }

    /**
     * scoreTable picks one of six score tables and wraps 0 to 5.
     */
    private boolean handleHighScoreKey(int keyCode) {
        int action = mapGameKey(keyCode);
        switch (action) {
            case 2:
                focusDirection = 0;
                scoreTable -= 1;
                if (scoreTable < 0) {
                    scoreTable = 5;
                }
                return true;
            case 3:
                focusDirection = 1;
                scoreTable += 1;
                if (scoreTable >= 6) {
                    scoreTable = 0;
                }
                return true;
        }
        return false;
    }

    private void paintHighScores() {
        int labelHeight = GMIDlet.fontHeight(1);
        int y = drawTitle(true, texts[34]) + labelHeight;
        // scoreTable >> 1 selects the city label and (scoreTable & 1) + 1 the level. For example,
        // 3 gives labels[7] and level 2.
        GMIDlet.drawString(1, labels[(6 + (scoreTable >> 1))], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += labelHeight;
        GMIDlet.drawString(1, new StringBuffer().append(texts[38]).append(" ").append((scoreTable & 0x1) + 1).toString(), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += 24;
        int rowHeight = GMIDlet.fontHeight(2);
        for (int i = 0; i < 3; i++) {
            // Names are left-aligned 32 px from the left edge and scores right-aligned 32 px from
            // the right.
            GMIDlet.drawString(2, GameProgress.highScoreNames[scoreTable][i], 32, y, Graphics.TOP | Graphics.LEFT);

            GMIDlet.drawString(2, Integer.toString(GameProgress.highScores[scoreTable][i]), screenWidth - 32, y, Graphics.TOP | Graphics.RIGHT);

            y += rowHeight;
        }
        drawArrow(16, centerY, 0);
        drawArrow(screenWidth - 1 - 16, centerY, 1);
    }

    private ItemForm buildLevelScreen() {
        ItemForm form = new ItemForm(screenWidth - 4, screenHeight, -1, -1);
        form.flags |= 16400;
        form.contentX = 0;
        form.contentY = 4;
        form.alignment = 17;
        form.changeListener = this;
        form.leftItem = levelNextButton;
        form.rightItem = backItem;
        selectedLevel = 0;
        return form;
    }

    private void clearLevel() {
        levelPanel = null;
        levelPreview = null;
    }

    /**
     * continueIndex counts two per entry: 7 gives selectedLevel 3, which is city 0, cup 1.
     * pictureIndex is reset first because isLocked adds it, and an unlocked entry also becomes
     * GameProgress's city and cup.
     */
    private void showLevel(int continueIndex) {
        pictureIndex = 0;
        selectedLevel = toLevelIndex(continueIndex);
        levelPreview = loadPicture(cityNames[(selectedLevel % 3)]);

        // Created once, sized from the first preview shown; later previews keep that panel size.
        if (levelPanel == null) {
            int lineHeight = GMIDlet.fontHeight(1);
            int y = imageHeight(levelPreview) + 5 + lineHeight * 2 + 2;
            levelPanel = new ScrollText(0, y, screenWidth, adjustForHeight(screenHeight - y - lineHeight));
            levelPanel.visible = false;
        }

        levelPanel.reset();
        levelPanel.addLine(new StringBuffer().append(labels[(11 + selectedLevel % 3)]).append(".").toString(), -1);

        levelPanel.start();
        // showLevel can run before levelScreen exists, in which case only the panel and preview
        // are updated.
        if (levelScreen == null) {
            return;
        }
        if (isLocked()) {
            levelScreen.leftItem = null;
        } else {
            levelScreen.leftItem = levelNextButton;
            int city = selectedLevel % 3;
            int cup = selectedLevel / 3;

            GameProgress.city = city;
            GameProgress.cup = cup;
        }
        levelScreen.updateSelection();
    }

    private boolean handleLevelKey(int keyCode) {
        int action = mapGameKey(keyCode);
        switch (action) {
            case 2:
                focusDirection = 0;
                // Entries wrap over 0..8 (three cities times three cups); showLevel then halves
                // selectedLevel * 2 back to the same entry.
                selectedLevel -= 1;
                if (selectedLevel < 0) {
                    selectedLevel = 8;
                }
                showLevel(selectedLevel * 2);
                return true;
            case 3:
                focusDirection = 1;
                selectedLevel += 1;
                if (selectedLevel >= 9) {
                    selectedLevel = 0;
                }
                showLevel(selectedLevel * 2);
                return true;
            default:
                // Other actions scroll the description panel; returning false also lets the form
                // handle the key.
                levelPanel.handleKey(keyCode, action);
                return false;
        }
    }

    /**
     * Returns the height used so the caller can lay out below it; a locked entry is overlaid with
     * lines on every other row and the locked text.
     */
    private int drawPreview(Image image, int y) {
        if (image == null) {
            return 0;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int x = centerX - (width >> 1);

        GMIDlet.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        if (isLocked()) {
            GMIDlet.graphics.setColor(8421504);
            for (int i = 0; i < height; i += 2) {
                GMIDlet.graphics.drawLine(x, y + i, x + width, y + i);
            }

            GMIDlet.drawString(1, texts[35], centerX, y + (image.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        return image.getHeight();
    }

    private void paintLevel() {
        int lineHeight = GMIDlet.fontHeight(1);
        GMIDlet.drawString(1, labels[9], screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
        int y = 5 + lineHeight;

        y += drawPreview(levelPreview, y);
        
        drawArrow(0, y + (lineHeight >> 1), 0);
        drawArrow(screenWidth - 1, y + (lineHeight >> 1), 1);
        y += 4;
        
        GMIDlet.drawString(1, new StringBuffer().append(labels[(6 + selectedLevel % 3)]).append(" ").append(labels[14]).append(" ").append(selectedLevel / 3 + 1).toString(),
                screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        
        levelPanel.paint(GMIDlet.graphics);
        // With no preview picture the locked notice is drawn on a filled band instead.
        if ((levelPreview == null) && (isLocked())) {
            GMIDlet.graphics.setColor(16711680);
            y += 3 * lineHeight;
            GMIDlet.graphics.fillRect(0, y - 8, screenWidth, 30);
            GMIDlet.drawString(1, texts[35], centerX, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final boolean isLocked() {
        int city = selectedLevel % 3;
        int cup = selectedLevel / 3;
        
        // Two levels per city and six per cup: selectedLevel 4 (city 1, cup 1) with pictureIndex 0
        // gives 2 + 6 = 8, locked until levelsCompleted reaches 8.
        int levelNum = pictureIndex + (city << 1) + cup * 6;
        if (levelNum > GameProgress.levelsCompleted) {
            return true;
        }

        return false;
    }

    private void clearPicture() {
        picturePanel = null;
        picture = null;
    }

    private ItemForm buildPictureScreen() {
        ItemForm form = new ItemForm(screenWidth - 4, screenHeight, -1, -1);
        form.flags |= 16400;
        form.contentX = 0;
        form.contentY = 4;
        form.alignment = 17;
        form.changeListener = this;
        form.leftItem = playLevelButton;
        form.rightItem = pictureBackButton;
        pictureIndex = 0;
        return form;
    }

    /**
     * Loads picture "pict" + (pictureIndex + 2 * city) and its label from pictureTextIds; an
     * unlocked picture becomes the sub-level the game starts on.
     */
    private void showPicture(int levelIndex) {

        pictureIndex = GameProgress.levelOf(levelIndex);
        GameProgress.city = GameProgress.cityOf(levelIndex);

        int number = pictureIndex + GameProgress.city * 2;

        picture = loadPicture(new StringBuffer().append("pict").append(number).toString());

        if (picturePanel == null) {
            int lineHeight = GMIDlet.fontHeight(1);
            int y = imageHeight(picture) + 5 + lineHeight * 2 + 2;
            picturePanel = new ScrollText(0, y, screenWidth, adjustForHeight(screenHeight - y - lineHeight));
            picturePanel.visible = false;
        }
        picturePanel.reset();
        picturePanel.addLine(labels[pictureTextIds[number]], -1);
        picturePanel.start();
        if (pictureScreen == null) {
            return;
        }
        if (isLocked()) {
            pictureScreen.leftItem = null;
        } else {
            pictureScreen.leftItem = playLevelButton;
            GameProgress.subLevel = pictureIndex;
        }
        pictureScreen.updateSelection();
    }

    private boolean handlePictureKey(int keyCode) {
        int action = mapGameKey(keyCode);
        switch (action) {
            // Picture choices toggle between 0 and 1 within the current city.
            case 2:
                focusDirection = 0;
                pictureIndex -= 1;
                if (pictureIndex < 0) {
                    pictureIndex = 1;
                }
                showPicture((GameProgress.city << 1) + pictureIndex);
                return true;
            case 3:
                focusDirection = 1;
                pictureIndex += 1;
                if (pictureIndex >= 2) {
                    pictureIndex = 0;
                }
                showPicture((GameProgress.city << 1) + pictureIndex);
                return true;
        }
        // Other actions scroll the picture text; the false result passes the key on to the form as
        // well.
        picturePanel.handleKey(keyCode, action);
        return false;
    }

    private void paintPicture() {
        int lineHeight = GMIDlet.fontHeight(1);
        GMIDlet.drawString(1, labels[10], screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
        int y = 5 + lineHeight;
        
        y += drawPreview(picture, y);
        
        drawArrow(0, y + (lineHeight >> 1), 0);
        drawArrow(screenWidth - 1, y + (lineHeight >> 1), 1);
        GMIDlet.drawString(1, new StringBuffer().append(texts[38]).append(" ").append(pictureIndex + 1).toString(), screenWidth >> 1, y + 4, Graphics.TOP | Graphics.HCENTER);
        picturePanel.paint(GMIDlet.graphics);
        // Without a picture image the locked notice gets a filled band, as on the level screen.
        if ((picture == null) && (isLocked())) {
            GMIDlet.graphics.setColor(16711680);
            int y_saved = y + 3 * lineHeight;
            GMIDlet.graphics.fillRect(0, y_saved - 8, screenWidth, 30);
            GMIDlet.drawString(1, texts[35], centerX, y + 3 * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final GameProgress createGame() {
        // Dropping the menu sprite makes updateMenuSprite build a fresh one when a menu is shown
        // again.
        menuSprite = null;
        GameProgress created = new GameProgress();
        setLastState(2, true);
        return created;
    }

    public final void afterLevel() {
        // endGame runs first, so the main menu is current unless a later step picks another
        // screen.
        endGame();
        if (demoMode) {
            // Demo builds show the per-language message, with a link button when a URL exists, and
            // reset progress instead of saving it.
            String url = demoUrls[languageIndex];
            String message = demoMessages[languageIndex];
            if (url != null) {
                if (demoLinkButton == null) {
                    demoLinkButton = createButton(29);
                }

                pendingUrl = url;
                confirmScreen = createDialog(message, demoLinkButton, backItem);
                confirmScreen.flags |= 1;
                setScreen(confirmScreen);
            } else {
                setScreen(createDialog(message, null, backItem));
            }
            
            GameProgress.state = 0;
            GameProgress.levelsCompleted = 0;
            return;
        }

        saveProgress();
        saveOptions();
        GameProgress.state = 0;

        // A quit (endReason 1) stays on the main menu; otherwise a high score asks for initials,
        // or the next level or picture is offered.
        if (GameProgress.endReason == 1) {
            return;
        }
        if (GameProgress.isHighScore()) {
            resetInitials();
            setScreen(initialsScreen);
            return;
        }
        showContinue();
    }

    private void setLastState(int state, boolean saveScreen) {
        // Only records the value; a repeated state is ignored.
        if (state == lastState) {
            return;
        }
        lastState = state;
    }

    /**
     * Picture resources hold one skipped byte, a short length and that many bytes of image data; a
     * missing resource or bad data gives null.
     */
    public final Image loadPicture(String name) {
        Image result = null;
        DataInputStream stream;

        InputStream associatedStream = this.getClass().getResourceAsStream("/" + name);
        if (associatedStream == null) {
            return null;
        }

        try {
            (stream = new DataInputStream(associatedStream)).readByte();
            byte[] data = new byte[stream.readShort()];
            stream.readFully(data);
            result = Image.createImage(data, 0, data.length);
            stream.close();
        } catch (Exception _ex) {
        }

        return result;
    }

    public static final void drawStripes(int x, int y, int width, int height) {
        GMIDlet.graphics.setColor(11184895);
        // Draws every other row, leaving the background visible between the lines.
        for (int i = y; i < y + height; i += 2) {
            GMIDlet.graphics.drawLine(x, i, x + width, i);
        }
    }

    /**
     * Right after the last level of a cup (currentLevel % 6 == 5) the cup screen is shown.
     * Otherwise even levels open the level screen and odd ones the picture screen. justCompleted
     * is always cleared.
     */
    public final void showContinue() {
        // levelsCompleted 9 gives selectedLevel 4 and city 1.
        selectedLevel = toLevelIndex(GameProgress.levelsCompleted);
        GameProgress.city = (selectedLevel % 3);
        if ((GameProgress.currentLevel % 6 == 5) && (GameProgress.justCompleted)) {
            pictureIndex = 0;
            updateCupScreen();
            setScreen(cupScreen);
        } else {
            int levelIndex = GameProgress.levelOf(GameProgress.levelsCompleted);
            if (levelIndex % 2 == 0) {
                pictureIndex = 0;
                showLevel(GameProgress.levelsCompleted);
                setScreen(levelScreen);
            } else {
                showPicture(GameProgress.levelsCompleted);
                setScreen(pictureScreen);
            }
        }
        GameProgress.justCompleted = false;
    }

    public static final void collectGarbage() {
        // Asks for a collection and then pauses 50 ms.
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (InterruptedException _ex) {
        }
    }

    public static final int imageHeight(Image image) {
        // Null counts as zero height so panels can be laid out when a picture is missing.
        if (image == null) {
            return 0;
        }
        return image.getHeight();
    }

    private int toLevelIndex(int value) {
        // Two level numbers per entry: 7 gives 3.
        return value / 2;
    }
}
