/*
 * Runs the game's menu screens. Each frame, update turns the held keys into fresh presses and
 * passes them, by screenId (and by menuMode on list screens), to a handler; paint draws the same
 * screen. goTo switches screens: it records where back should lead through setTransition and calls
 * setMenu to set the title, items and soft-key labels. init must run first, because loadLanguage
 * supplies the language code that loadStrings needs to find the string tables every label comes
 * from. Name entry keeps its state in inputText and the fields below it, which initTextInput,
 * handleTextKey, setLetter, drawTextInput and commitText share.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameMenu
{
    private JumpMIDlet midlet;
    private GameState  game;
    /**
     * Place position picked on screens 6 and 7. isLocked packs it as slot + 2*group + 6*row, and
     * openLevelScreen unpacks game.currentLevel the same way.
     */
    public int slot, group, row;
    /**
     * Save-slot index chosen in handleSaveKeys; saveSlot writes into this index when screen 21
     * runs.
     */
    public int selected;
    /**
     * High-score table index, 0..5: menuSelection >> 1 picks the group label and (menuSelection &
     * 1) + 1 is the number shown, so 3 shows messages[6] and 2.
     */
    public int  menuSelection;
    private String title;
    private String[] items;
    /**
     * moveCursor puts the cursor back if it would land on an index marked true; goTo clears all 12
     * entries on every screen change.
     */
    private boolean[] visited = new boolean[12];
    public int screenId;
    private String  leftLabel;
    private String  rightLabel;
    /**
     * Number of items plus 2, because drawMenuItems numbers lines from 2 and moveCursor takes
     * itemCount - 3 as the last cursor index.
     */
    private int itemCount;
    private int cursor;
    /**
     * Anchor passed to every drawString call that uses it; init sets it to 0x03.
     */
    public int alignment;
    public int headerHeight;
    public int footerHeight;
    public int contentTop;
    public String[] pauseMenu = new String[5];
    public String[] titleMenu = new String[8];
    public String[] settingsMenu = new String[5];
    public String[] slotLabels = new String[4];
    public String[] placeLabels = new String[3];
    public String[] yesNoLabels = new String[2];
    public String[] levelLabels = new String[2];
    public String[] okOnly = new String[1];
    // pairs of values; the second of each pair indexes the help texts
    public int[] helpPages = {0, 3, 1, 4, 2, 5, 2, 6, 2, 7, 2, 8, 2, 9, 2, 10};
    /**
     * One blank entry, so the help screen's item list is not null and itemCount comes out as 3.
     */
    public String[] emptyMenu = new String[] {
        ""
    };
    /**
     * Always even; drawHelpPage reads the text index at helpPage + 1.
     */
    public int        helpPage;
    /**
     * Indexed by screen id 0..25. jumpTargets holds the screen that back opens, and -1 turns back
     * off; cursorMemory holds the cursor to restore there. Entries start at 0 until setTransition
     * writes them.
     */
    public byte[]     jumpTargets  = new byte[26];
    public byte[]     cursorMemory = new byte[26];
    /**
     * Set by loadLanguage and put into the string-table resource name by loadStrings.
     */
    public static String langCode = null;
    /**
     * String tables filled by loadStrings in the fixed order labels, hints, messages, commands,
     * menuItems; every screen text is an index into one of them.
     */
    public static String[] labels, menuItems, messages, hints, commands;
    /**
     * -1 means the menu bar image isn't loaded; ensureMenuBar loads it on the next update and
     * resetMenuBar drops it.
     */
    private int menuBarId = -1;
    /**
     * Mode given to setMenu. paint picks the item drawing style from it (0, 3, 6), update skips
     * cursor movement for 1, 3 and 4, and goTo sets 5 for name entry.
     */
    private int menuMode;
    /**
     * Right soft-key text that lets key 256 act as back in update; it is labels[7], set in
     * loadStrings.
     */
    private static String selectLabel;
    /**
     * Counts paints on screen 4; the list moves one line for every 2 counts.
     */
    private int scrollOffset;
    private int visibleRows;
    private int maxVisibleCount;
    /**
     * Key bits from the previous update, kept so a held key acts only once.
     */
    private int lastKeys = 0;

/**
 * 文字入力用(^^;)
 */

    public String  inputText = new String();
    /**
     * The three characters of inputText as one-character strings, refreshed by handleTextKey for
     * drawTextInput.
     */
    public String[] inputChars = new String[3];
    /**
     * Position being edited, clamped to 0..2.
     */
    public int letterIndex;
    /**
     * Updates since the last digit press; past 33 the pending multi-tap letter is accepted and the
     * position moves on.
     */
    public int pressTimer;
    public int blinkTick;
    public boolean multiTapPending;
    /**
     * Digit of the last key press, or -1 when the next digit starts a new letter instead of
     * cycling.
     */
    public int lastKeyGroup;
    /**
     * Index of the letter now chosen within keyLetters[lastKeyGroup].
     */
    public int letterOffset;
    /**
     * Previous key bits for name entry. It is separate from lastKeys because handleTextKey reads
     * game.keys itself.
     */
    public int lastKeyState;

    /**
     * Letters per keypad digit, each ending with the digit itself; filled by initTextInput.
     */
    public String[] keyLetters = new String[10];

    /**
     * Order matters: game comes from the static JumpMIDlet.game, and loadLanguage must set
     * langCode before loadStrings builds the resource name from it.
     */
    public final void init(JumpMIDlet mid_)
    {
        midlet = mid_;
        game = JumpMIDlet.game;
        alignment = 0x03;
        loadLanguage();
        loadStrings();
    }

    /**
     * Clears the screen and draws by screenId. List screens fall to the default branch, where
     * menuMode selects the style: mode 0 gives style 1 with the cursor highlighted, mode 3 gives
     * style 2, mode 6 gives style 0, and any other mode draws only the soft keys.
     */
    public final void paint()
    {
        game.beginPaint();
        clearScreen();
        switch (screenId) {
        default:
            switch (menuMode) {
            case 0:
                computeLayout();
                drawMenuItems(1);
                drawSoftKeys();
                break;
            case 3:
                computeLayout();
                drawMenuItems(2);
                drawSoftKeys();
                break;
            case 6:
                computeLayout();
                drawMenuItems(0);
                drawSoftKeys();
                break;
            default:
                drawSoftKeys();
            }
            break;
        case 6:
        case 20:
            drawPlaceChoice();
            drawSoftKeys();
            break;
        case 24:
            drawCupEnd();
            drawSoftKeys();
            break;
        case 7:
            drawLevelChoice();
            drawSoftKeys();
            break;
        case 8:
        case 15:
            drawHighScores();
            drawSoftKeys();
            break;
        case 9:
            computeLayout();
            // The name prompt sits an eighth of the screen height below the header; on a 160-pixel
            // screen that is 20 pixels.
            drawTextInput(contentTop + (game.screenHeight >> 3));
            drawSoftKeys();
            break;
        case 5:
            drawHelpPage();
            drawSoftKeys();
            break;
        }
    }

    /**
     * menuId_ is not read. itemCount becomes items.length + 2, or 2 for null, which makes
     * moveCursor's last index -1 and leaves drawMenuItems with no lines. The cursor always
     * restarts at 0.
     */
    public final void setMenu(String title_, String[] items_, int menuId_,
                              String leftLabel_, String rightLabel_, int mode_)
    {
        title = title_;
        items = items_;
        leftLabel = leftLabel_;
        rightLabel = rightLabel_;

        menuMode = mode_;
        cursor = 0;
        if (items == null) {
            itemCount = 2;
        } else {
            itemCount = items.length + 2;
        }
        // On screen 7 the left soft key is blanked when isLocked is true.
        if (screenId == 7) {
            if (!isLocked()) {
                return;
            }
            leftLabel = "";
        }
    }

    /**
     * Reads key bits only on change. Holding 64 for two frames gives 64 on the first and 0 on the
     * second, so each press acts once. goTo copies game.keys into lastKeys, so the press that
     * opened a screen doesn't also act on it.
     */
    public final void update()
    {
        int keys;
        if ((keys = game.keys) == lastKeys) {
            lastKeys = keys;
            keys = 0;
        } else {
            lastKeys = keys;
        }
        ensureMenuBar();
        switch (screenId) {
        default:
            // Only modes other than 1, 3 and 4 fall into moveCursor; the help, scrolling and score
            // screens ignore up and down.
            switch (menuMode) {
            default:
                moveCursor(keys);
            case 1:
            case 3:
            case 4:
                break;
            }
            switch (screenId) {
            case 0:
                handleTitleKeys(keys);
                break;
            case 1:
                handlePauseKeys(keys);
                break;
            case 2:
                handleSettingsKeys(keys);
                break;
            case 7:
                handleLevelKeys(keys);
                break;
            case 8:
            case 15:
                handleScoreKeys(keys, screenId == 15);
                break;
            case 10:
                handleLoadKeys(keys);
                break;
            case 11:
                handleSaveKeys(keys);
                break;
            case 22:
            case 17:
            case 16:
            case 12:
            case 13:
            case 14:
                handleConfirmKeys(keys);
                break;
            case 21:
                saveSlot();
                break;
            case 25:
                quit();
                break;
            default:
                break;
            }
            break;
        case 6:
        case 20:
            handlePlaceKeys(keys);
            break;
        case 7:
            handleLevelKeys(keys);
            break;
        case 5:
            handleHelpKeys(keys);
            break;
        case 9:
            // Once the name is confirmed it is stored, the score is registered, and the game-end
            // score table (screen 15) opens.
            if (handleTextKey()) {
                commitText();
                game.registerScore(game.score, false);
                goTo(15, false, false);
            }
            break;
        case 23:
            // Screen 23 is reached by confirming on screen 22: it saves data and leaves the menu
            // for game state 11.
            game.saveData(2L);
            resetMenuBar();
            game.setState(11);
            break;
        case 18:
            // Screen 18 passes to 19 on the next update. Screen 19 copies the chosen position into
            // the game's start fields and starts the level.
            goTo(19, false, false);
            break;
        case 19:
            game.startGroup = group;
            game.startSlot = slot;
            game.startRow = row;
            game.startLevel();
            game.setState(2);
            resetMenuBar();
            midlet.collectGarbage();
            break;
        case 24:
            handleEndingKeys(keys);
            break;
        }
        // Key value 256 alone acts as back. It follows the jump recorded for this screen, but only
        // when the right soft key shows the select label, or on screens 5 and 7. Screen 6 is left
        // out: handlePlaceKeys takes back there as a step to the previous position.
        if ((rightLabel.compareTo(selectLabel) == 0 && screenId != 6 || screenId == 7 || screenId == 5)
                && keys == 256) {
            applyTransition();
        }
    }

    /**
     * Reacts only when the key bits equal 32 (next) or 16 (previous) exactly. It wraps over
     * 0..itemCount-3: with 8 items, itemCount is 10 and the last index 7, so 7 + 1 becomes 8 % 8 =
     * 0 and 0 - 1 becomes 7.
     */
    private void moveCursor(int keys)
    {
        int oldCursor = cursor;
        int rows = itemCount - 3;
        if (keys == 32) {
            playMoveSound();
            ++cursor;
            cursor %= (rows + 1);
        }
        if (keys == 16) {
            playMoveSound();
            --cursor;
            if (cursor < 0) {
                cursor = rows;
            }
        }
        if (visited[cursor]) {
            cursor = oldCursor;
        }
    }

    /**
     * Rebuilds the title list every update, so the optional entry follows game.progress. Only
     * select bits (0xC0) act. With progress 0, cursor 1 opens load screen 10; with progress above
     * 0 that entry is at cursor 2.
     */
    private void handleTitleKeys(int keys)
    {
        int idx = 0;
        buildTitleMenu();
        if ((keys & 0xC0) == 0) {
            return;
        }
        // The first entry clears progress and lastStage and saves before resetGame opens place
        // screen 6. setMenu then zeroes the cursor, so none of the later index tests match.
        if (cursor == 0) {
            game.progress = 0;
            game.lastStage = -1;
            // start a new game
            midlet.saveState();
            resetGame();
        }
        // idx follows each entry's position as buildTitleMenu lays them out. The extra step when
        // progress is above zero skips the optional second entry.
        idx++;
        if (game.progress > 0) {
            if (cursor == 1) {
                resetGame();
            }
            idx++;
        }
        if (cursor == idx) {
            goTo(10, false, true);
        }
        idx++;
        if (cursor == idx) {
            goTo(2, false, true);
        }
        idx++;
        if (cursor == idx) {
            goTo(8, false, true);
        }
        idx++;
        if (cursor == idx) {
            goTo(4, false, true);
        }
        idx++;
        if (cursor == idx) {
            goTo(5, false, true);
        }
        idx++;
        if (cursor == idx) {
            goTo(13, false, false);
        }
    }

    /**
     * Relabels the pause list each update so the sound and vibration entries show the current
     * state. Cursor positions follow buildPauseMenu's order.
     */
    private void handlePauseKeys(int keys)
    {
        buildPauseMenu();
        items = pauseMenu;
        if ((keys & 0xC0) != 0) {
            switch (cursor) {
            default:
                return;
            case 0:
                // Polls until the select bits are released before moving to screen 25, whose
                // update calls quit.
                while ((game.keys & 0xC0) != 0) {
                    game.pollInput(true);
                }
                goTo(25, false, false);
                midlet.setSound(1);
                return;
            case 1:
                game.setState(12);
                return;
            case 2:
                game.soundMode ^= 1;
                SoundManager.setSoundEnabled(game.soundMode);
                return;
            case 3:
                game.vibrationMode ^= 1;
                return;
            case 4:
                goTo(22, false, true);
                return;
            }
        }
    }

    /**
     * Marks the quit, releases the menu bar image, collects garbage and switches the game to state
     * 14.
     */
    public final void quit()
    {
        game.quitRequested = true;
        resetMenuBar();
        midlet.collectGarbage();
        game.setState(14);
    }

    /**
     * Cursor positions follow buildSettingsMenu's order. The sound is played after the change and
     * only while sound is on, so switching sound on is heard and switching it off is silent. The
     * labels are rebuilt only if the press kept the screen on 2, because entries 3 and 4 open the
     * confirm screens.
     */
    private void handleSettingsKeys(int keys)
    {
        if ((keys & 0xC0) != 0) {
            switch (cursor) {
            default:
                break;
            case 0:
                game.soundMode ^= 1;
                SoundManager.setSoundEnabled(game.soundMode);
                break;
            case 1:
                game.speedMode = game.nextValue(game.speedMode, 0, 2);
                break;
            case 2:
                game.vibrationMode = game.vibrationMode ^ 1;
                break;
            case 3:
                goTo(17, false, true);
                break;
            case 4:
                goTo(16, false, true);
                break;
            }
            if (game.soundMode != 0) {
                playSelectSound();
            }
        }
        if (screenId == 2) {
            buildSettingsMenu();
            items = settingsMenu;
        }
    }

    /**
     * Resets scrolling and the help page, and copies the held keys into lastKeys. Unless skipSave
     * is set, it records that back from the new screen returns here with the current cursor. When
     * preserveCursor is true the right soft key shows selectLabel, which enables key 256 as back
     * in update. The cases below then set the items, labels and, for some screens, a fixed back
     * target.
     */
    public final void goTo(int targetMenu, boolean skipSave, boolean preserveCursor)
    {
        String header = "";
        scrollOffset = 0;
        helpPage = 0;
        lastKeys = game.keys;
        if (preserveCursor) {
            header = selectLabel;
        }

        playSelectSound();
        for (int i = 0; i < 12; i++) {
            visited[i] = false;
        }

        if (!skipSave) {
            setTransition(targetMenu, screenId, cursor);
        }
        int prevScreen = screenId;
        screenId = targetMenu;
        switch (targetMenu) {
        case 0:
            setMenu("", titleMenu, targetMenu, labels[13], "", 0);
            buildTitleMenu();
            // The title screen has no back target; coming from settings also saves state.
            setTransition(0, -1, 0);
            if (prevScreen == 2) {
                midlet.saveState();
                return;
            }
            break;

        case 1:
            buildPauseMenu();
            setMenu("", pauseMenu, targetMenu, labels[13], "", 0);
            return;
        case 5:
            setMenu(labels[20], emptyMenu, targetMenu, labels[4], labels[37], 1);
            return;

        case 2:
            buildSettingsMenu();
            setMenu(labels[14], settingsMenu, targetMenu, labels[39],
                    header, 0);
            // Back from settings always returns to the title screen with the cursor on 0.
            setTransition(2, 0, 0);
            return;

        case 3:
            return;

        case 4:
            setMenu(labels[19], menuItems, targetMenu, "", header, 3);
            // Mode 3 turns off cursor movement, and initScroll sizes the auto-scrolling list; it
            // must come after setMenu has set items.
            initScroll(5);
            return;

        case 6:
            // Back from the place screen leads to the title screen, and back from the level screen
            // (case 7) to the place screen.
            setTransition(6, 0, 0);
            slot = 0;
            setMenu("", placeLabels, targetMenu, labels[13],
                    labels[7], 2);
            game.resetSelection();
            return;

        case 7:
            setTransition(7, 6, 0);
            game.resetSelection();
            setMenu("", levelLabels, targetMenu, labels[13],
                    labels[7], 2);
            return;
        case 8:
            setMenu(labels[21], null, targetMenu, labels[4],
                    header, 4);
            menuSelection = 0;
            return;
        case 15:
            // setMenu doesn't use its menu id, so screenId stays 15 and update routes keys to
            // handleScoreKeys with fromGame true.
            setMenu(labels[21], null, 8, labels[22],
                    "", 4);
            // Shows the table of the stage just played: lastStage 8 gives 8 % 6 = 2. A lastStage
            // of -1 gives -1, so it is raised to 0.
            menuSelection = game.lastStage % 6;
            if (menuSelection < 0) {
                menuSelection = 0;
            }
            midlet.saveState();
            return;

        case 9:
            initTextInput();
            // Name entry is drawn and handled by screenId 9 in paint and update; menuMode 5 only
            // keeps the list code out of the way.
            menuMode = 5;
            leftLabel = labels[22];
            rightLabel = labels[12];
            return;
        case 10:
        case 11:
        case 21:
            // The slot's low byte is progress as packed by isLocked: bit 0 is the slot and (idx >>
            // 1) % 3 the group. For idx 13, compactId is 6, so the group text is messages[5] and
            // the count is 2. Stages at 3 and above show messages[9] instead of a label.
            for (int i = 0; i < 4; i++) {
                if (game.saveSlots[i] == -1) {
                    // -1=空データ
                    slotLabels[i] = labels[18];
                } else {
                    int idx = game.saveSlots[i] & 0xFF;
                    int compactId = idx >> 1;
                    String countLabel = Integer.toString((idx & 0x01) + 1);
                    String difficultyLabel;
                    switch (compactId % 3) {
                    case 0:
                        difficultyLabel = messages[5];
                        break;
                    case 1:
                        difficultyLabel = messages[6];
                        break;
                    default:
                        difficultyLabel = messages[7];
                        break;
                    }
                    String stageLabel = Integer
                                        .toString(game.stageOf(idx) + 1);
                    if (game.stageOf(idx) >= 3) {
                        slotLabels[i] = messages[9];
                    } else {
                        slotLabels[i] = new StringBuffer().append(difficultyLabel).append(" ").append(stageLabel).append("-").append(countLabel).toString();
                    }
                }
            }

            String hint = labels[13];
            int offset = 0;
            String title_;
            // Screen 10 is loading and 11 is saving; back from 11 returns to confirm screen 12.
            // Screen 21 gets mode 6 and no left hint, and update calls saveSlot on it at once.
            switch(screenId) {
            case 10:
                title_ = labels[16];
                break;
            case 11:
                title_ = labels[15];
                setTransition(11, 12, 0);
                break;
            default:
                title_ = "...";
                hint = "";
                offset = 6;
            }
            setMenu(title_, slotLabels, 10, hint, header, offset);
            return;

        case 12:
            setMenu(labels[15], yesNoLabels, targetMenu, labels[13], "", 0);
            return;

        case 13:
        case 16:
        case 17:
        case 22:
            setMenu(labels[17], yesNoLabels, 13, labels[13], "", 0);
            // Confirm screens start on the second option, so an immediate select takes the
            // cursor-1 branch in handleConfirmKeys.
            cursor = 1;
            return;

        case 14:
            setMenu(labels[17], yesNoLabels, targetMenu, labels[13], "", 0);
            cursor = 1;
            return;

        case 18:
        case 19:
        case 23:
        case 25:
            setMenu("", okOnly, 18, "", "", 0);
            break;

        case 24:
            setMenu("", placeLabels, targetMenu, labels[22],
                    "", 2);
            return;
        }
    }

    /**
     * Reads the stored cursor before goTo, because goTo's call to setMenu zeroes the cursor, and
     * puts it back afterwards. skipSave is true so the jump doesn't overwrite the return target of
     * the screen it opens.
     */
    private void applyTransition()
    {
        byte jump;
        byte memory = cursorMemory[screenId];
        if ((jump = jumpTargets[screenId]) != -1) {
            goTo(jump, true, true);
            cursor = memory;
        }
    }

    /**
     * Lets the game prepare itself via prepareMenu before the first menu screen is opened.
     */
    public final void openScreen(int targetScreen)
    {
        game.prepareMenu();
        goTo(targetScreen, false, false);
    }

    /**
     * Draws the group name with the row number, the slot number between arrows, and a text chosen
     * by group and slot. Group 2 uses messages[14] for both slots, and any other combination
     * leaves the text empty. Locked positions add the locked notice.
     */
    private void drawLevelChoice()
    {
        int y = 0;
        int dy = game.fontHeight(2);
        String bodyLabel = "";
        String loc = new StringBuffer().append(messages[8]).append(" ").append(row + 1).toString();
        String headerLabel;
        switch (group) {
        case 0:
            headerLabel = new StringBuffer().append(messages[5]).append(" ").toString();
            break;
        case 1:
            headerLabel = new StringBuffer().append(messages[6]).append(" ").toString();
            break;
        default:
            headerLabel = new StringBuffer().append(messages[7]).append(" ").toString();
            break;
        }
        game.drawString(new StringBuffer().append(headerLabel).append(loc).toString(),-1,y,0xFFFFFF,alignment,2);
        int bodyY = y + dy;

        game.drawArrows(bodyY,0xFFFFFF,true,true);

        game.drawString(new StringBuffer().append(labels[10]).append(" ").append(slot + 1).toString(),-1,bodyY,0xFFFFFF,alignment,2);
        bodyY = bodyY + dy;

        switch (group) {
        case 0:
            switch (slot) {
            default:
                break;
            case 0:
                bodyLabel = messages[10];
                break;
            case 1:
                bodyLabel = messages[11];
                break;
            }
            break;
        case 1:
            switch (slot) {
            default:
                break;
            case 0:
                bodyLabel = messages[12];
                break;
            case 1:
                bodyLabel = messages[13];
                break;
            }
            break;
        case 2:
            switch (slot) {
            case 0:
                bodyLabel = messages[14];
                break;
            case 1:
                bodyLabel = messages[14];
                break;
            default:
                break;
            }
            break;
        }
        game.drawWrappedString(bodyLabel,-1, bodyY,0xFFFFFF,alignment,0);
        if (isLocked()) {
            drawLockedNotice();
        }
    }

    /**
     * Saves, opens the pause list and switches the game to state 8.
     */
    public final void goBack()
    {
        midlet.saveState();
        goTo(1, false, false);
        game.setState(8);
    }

    /**
     * Hides the left arrow at group 0 row 0 and the right arrow at group 2 row 2, the limits
     * handlePlaceKeys enforces. The location line is 4/3 of a line below the heading: a 12-pixel
     * font puts it at 16.
     */
    private void drawPlaceChoice()
    {
        boolean showLeft = true;
        boolean showRight = true;
        int dy = game.fontHeight(2);
        String bodyLabel;
        String headerLabel;
        game.drawString(messages[15],-1,0,0xFFFFFF,alignment,2);
        int y = dy *4/3;

        if (row == 0 && group == 0) {
            showLeft = false;
        }
        if (row == 2 && group == 2) {
            showRight = false;
        }

        String loc = new StringBuffer().append(messages[8]).append(" ")
                     .append(row + 1).toString();
        switch (group) {
        case 0:
            headerLabel = new StringBuffer().append(messages[5]).append(" ").toString();
            bodyLabel = messages[16];
            break;
        case 1:
            headerLabel = new StringBuffer().append(messages[6]).append(" ").toString();
            bodyLabel = messages[17];
            break;
        default:
            headerLabel = new StringBuffer().append(messages[7]).append(" ").toString();
            bodyLabel = messages[18];
            break;
        }
        game.drawString(new StringBuffer().append(headerLabel).append(loc).toString(),-1,y,0xFFFFFF,alignment,2);
        game.drawArrows(y,0xFFFFFF,showLeft,showRight);

        y += dy;
        game.drawWrappedString(bodyLabel,-1,y,0xFFFFFF,alignment,0);
        if (isLocked()) {
            drawLockedNotice();
        }
    }

    /**
     * lastStage 5 and 11 each have their own closing text; any other value also swaps the heading
     * for messages[23].
     */
    private void drawCupEnd()
    {
        int y = 0;
        String ellipsis = messages[19];
        int dy = game.fontHeight(2);

        String author = messages[20];
        String footnote;
        switch (game.lastStage) {
        case 5:
            footnote = new StringBuffer().append(author).append(" ").append(messages[21]).toString();
            break;
        case 11:
            footnote = new StringBuffer().append(author).append(" ").append(messages[22]).toString();
            break;
        default:
            ellipsis = messages[23];
            footnote = new StringBuffer().append(author).append(" ").append(messages[24]).toString();
            break;
        }
        game.drawString(ellipsis,-1,y,0xFFFFFF,alignment,2);
        y += dy *4/3;
        // y grows twice, so the text starts 7/3 lines down: with a 12-pixel font y goes to 16,
        // then 28.
        game.drawWrappedString(footnote,-1,y += dy,0xFFFFFF,alignment,0);
    }

    /**
     * Select opens the level screen. Bit 0x100 marks a back press, which moves like bit 1 but
     * leaves for the title screen when already at group 0 row 0.
     */
    private void handlePlaceKeys(int keys)
    {
        int back = (keys & 0x100) != 0 ? 1 : 0;
        if ((keys & 0xC0) != 0) {
            playSelectSound();
            goTo(7, false, true);
        }
        if ((keys & 1) != 0 || back != 0) {
            // Group steps through 0..2 within a row. Ending on group 2 after a step back moves to
            // the previous row, and ending on group 0 after a step forward moves to the next. The
            // ends are group 0 row 0 and group 2 row 2, where drawPlaceChoice also hides the
            // arrows.
            if (group == 0 && row == 0) {
                if (back != 0) {
                    goTo(0, false, false);
                }
            } else {
                group = game.previousValue(group, 0, 2);
            }
            if (group == 2) {
                row--;
            }
            playMoveSound();
        }
        if ((keys & 2) != 0) {
            // At the last position, group 2 row 2, a forward press changes nothing, and because
            // group stays 2 the row doesn't grow.
            if (group != 2 || row != 2) {
                group = game.nextValue(group, 0, 2);
            }
            if (group == 0) {
                row++;
            }
            playMoveSound();
        }
    }

    /**
     * Select starts the level via screens 18 and 19 only when the position is unlocked; otherwise
     * the refused sound plays. Bits 1 and 2 both flip slot between 0 and 1.
     */
    private void handleLevelKeys(int keys)
    {
        if ((keys & 0xC0) != 0) {
            if (!isLocked()) {
                goTo(18, false, false);
            } else {
                playRefusedSound();
            }
        }
        if ((keys & 3) != 0) {
            playMoveSound();
            slot ^= 1;
        }
    }

    private void handleEndingKeys(int keys)
    {
        if ((keys & 0xC0) != 0) {
            // After stage 17 the title opens and progress is cleared. goTo builds the title list
            // while progress is still set, but handleTitleKeys rebuilds it on the next update.
            if (game.lastStage == 17) {
                goTo(0, false, false);
                game.progress = 0;
                return;
            }
            goTo(7, false, true);
        }
    }

    /**
     * Compares the packed index slot + 2*group + 6*row with progress: slot 1, group 2, row 1 gives
     * 1 + 4 + 6 = 11, locked while progress is below 11.
     */
    public final boolean isLocked()
    {
        return slot + (group << 1) + row * 6 > game.progress;
    }

    public final void drawLockedNotice()
    {
        int y = game.noticeY;
        // Moved up to half its height when layoutMode is non-zero, except on screen 8; not drawn
        // when bit 4 of displayFlags is set.
        if (midlet.layoutMode != 0 && screenId != 8) {
            y >>= 1;
        }
        if ((game.displayFlags & 4) == 0) {
            game.drawString(labels[23], -1, y, -53200, 3, 5);
        }
    }

    public final void clearScreen()
    {
        game.fillRect(0, 0, game.screenWidth, game.screenHeight, 2658026);
    }

    /**
     * Screen 4 has no header offset; every other screen starts content 2 pixels down.
     */
    public final void computeLayout()
    {
        if (screenId == 4) {
            headerHeight = 0;
            footerHeight = 0;
        } else {
            headerHeight = 2;
            footerHeight = 0;
        }
        contentTop = footerHeight + headerHeight;
    }

    public final void ensureMenuBar()
    {
        if (menuBarId == -1) {
            menuBarId = game.loadImage("menubar");
        }
    }

    public final void resetMenuBar()
    {
        menuBarId = -1;
        midlet.collectGarbage();
    }

    /**
     * Only bit 0x80 acts. From the game-end table (screen 15) it offers save screen 12 when
     * canSave is set, otherwise it returns to the level screen. From the menu it steps
     * menuSelection through 0..5.
     */
    private void handleScoreKeys(int keys, boolean fromGame)
    {
        if ((keys & 0x80) != 0) {
            if (fromGame) {
                if (game.canSave) {
                    goTo(12, false, false);
                    return;
                }
                openLevelScreen();
                return;
            }
            menuSelection = game.nextValue(menuSelection, 0, 5);
        }
    }

    /**
     * Draws the title, a line naming the group and number from menuSelection, then three rows of
     * names and scores. Scores are right-aligned by text width inside a margin of an eighth of the
     * screen width: 16 pixels on a 128-wide screen.
     */
    public final void drawHighScores()
    {
        int margin = game.screenWidth >> 3;
        computeLayout();
        int y = contentTop;
        String groupLabel;
        switch (menuSelection >> 1) {
        case 0:
            groupLabel = new StringBuffer().append(messages[5]).append(" ").toString();
            break;
        case 1:
            groupLabel = new StringBuffer().append(messages[6]).append(" ").toString();
            break;
        default:
            groupLabel = new StringBuffer().append(messages[7]).append(" ").toString();
            break;
        }
        game.drawString(labels[21], -1, y, 0xFFFF00, 3, 5);
        int subY = y + game.fontHeight(5) * 3 / 2;
        game.drawString(new StringBuffer().append(groupLabel).append(labels[10]).append(" ").append((menuSelection & 1) + 1).toString(), -1, subY, 0xFFFF00,
                3, 3);
        int lineY = subY + game.fontHeight(3) * 3 / 2;
        for (int rank = 0; rank < 3; rank++) {
            game.drawString(game.slotNames[menuSelection][rank], margin, lineY, 0xFFFFFF, 3, 2);
            String scoreText = new StringBuffer().append("").append(game.slotScores[menuSelection][rank]).toString();
            game.drawString(scoreText, game.screenWidth - margin - game.stringWidth(scoreText, 2), lineY, 0xFFFFFF, 3, 2);
            lineY += game.fontHeight(2);
        }
    }

    /**
     * An empty slot goes straight to screen 21, which saves; a used slot goes to confirm screen 14
     * first.
     */
    private void handleSaveKeys(int keys)
    {
        if ((keys & 0xC0) != 0) {
            selected = cursor;
            playSelectSound();
            if (game.saveSlots[selected] == -1) {
                goTo(21, false, false);
                return;
            }
            goTo(14, false, false);
        }
    }

    /**
     * Packs the current progress into the chosen slot, saves state and data, then returns to the
     * level screen. The slot texts are rebuilt from saveSlots the next time a slot list opens.
     */
    private void saveSlot()
    {
        game.saveSlots[selected] = (short) game.progress;
        slotLabels[selected] = new StringBuffer().append(messages[25]).append(" ").append(cursor + 1).toString();
        midlet.saveState();
        game.saveData(2L);
        openLevelScreen();
    }

    /**
     * Cursor 0 is the first option, labels[8]. Screen 12 goes to the save list or returns to play,
     * 13 asks the midlet to exit or returns to the title, 14 saves over the slot or returns to the
     * list, 16 clears records, 17 restores default settings, and 22 goes to 23 or returns to the
     * pause list.
     */
    private void handleConfirmKeys(int keys)
    {
        if ((keys & 0xC0) != 0) {
            playSelectSound();
            switch (screenId) {
            case 12:
                if (cursor == 0) {
                    goTo(11, false, true);
                    return;
                }
                openLevelScreen();
                return;
            case 13:
                if (cursor == 0) {
                    midlet.exitRequested = true;
                    return;
                }
                goTo(0, false, false);
                return;
            case 14:
                if (cursor == 0) {
                    goTo(21, false, false);
                    return;
                }
                goTo(11, false, true);
                return;
            case 16:
                if (cursor == 0) {
                    game.clearRecords();
                }
                goTo(2, false, true);
                return;
            case 17:
                if (cursor == 0) {
                    game.vibrationMode = 1;
                    game.soundMode = 1;
                    SoundManager.setSoundEnabled(game.soundMode);
                    game.speedMode = 0;
                    midlet.saveState();
                }
                goTo(2, false, true);
                return;
            case 22:
                if (cursor == 0) {
                    goTo(23, false, false);
                    return;
                }
                goTo(1, false, false);
                break;
            default:
                break;
            }
        }
    }

    /**
     * The entry order must match the cursor cases in handleSettingsKeys. Sound modes 1 and 2 share
     * labels[25]; any other mode leaves entry 0 as it was.
     */
    public final void buildSettingsMenu()
    {
        switch (game.soundMode) {
        case 0:
            settingsMenu[0] = new StringBuffer().append(labels[24]).append(" ").append(labels[26]).toString();
            break;
        case 1:
            settingsMenu[0] = new StringBuffer().append(labels[24]).append(" ").append(labels[25]).toString();
            break;
        case 2:
            settingsMenu[0] = new StringBuffer().append(labels[24]).append(" ").append(labels[25]).toString();
            break;
        default:
            break;
        }
        settingsMenu[1] = new StringBuffer().append(labels[27]).append(" ").toString();
        switch (game.speedMode) {
        case 0:
            settingsMenu[1] = new StringBuffer().append(settingsMenu[1]).append(labels[28]).toString();
            break;
        case 1:
            settingsMenu[1] = new StringBuffer().append(settingsMenu[1]).append(labels[29]).toString();
            break;
        default:
            settingsMenu[1] = new StringBuffer().append(settingsMenu[1]).append(labels[30]).toString();
            break;
        }
        settingsMenu[2] = new StringBuffer().append(messages[26]).append(" ").toString();
        if (game.vibrationMode == 0) {
            settingsMenu[2] = new StringBuffer().append(settingsMenu[2]).append(labels[26]).toString();
        } else {
            settingsMenu[2] = new StringBuffer().append(settingsMenu[2]).append(labels[25]).toString();
        }
        settingsMenu[3] = new StringBuffer().append(labels[31]).append(" ").append(labels[14]).toString();
        settingsMenu[4] = new StringBuffer().append(labels[31]).append(" ").append(labels[21]).toString();
    }

    /**
     * The entry order must match the cursor cases in handlePauseKeys; sound is shown as in
     * buildSettingsMenu.
     */
    public final void buildPauseMenu()
    {
        pauseMenu[0] = labels[22];
        pauseMenu[1] = labels[32];
        switch (game.soundMode) {
        case 0:
            pauseMenu[2] = new StringBuffer().append(labels[24]).append(" ").append(labels[26]).toString();
            break;
        case 1:
            pauseMenu[2] = new StringBuffer().append(labels[24]).append(" ").append(labels[25]).toString();
            break;
        case 2:
            pauseMenu[2] = new StringBuffer().append(labels[24]).append(" ").append(labels[25]).toString();
            break;
        default:
            break;
        }
        pauseMenu[3] = new StringBuffer().append(messages[26]).append(" ").toString();
        if (game.vibrationMode == 0) {
            pauseMenu[3] = new StringBuffer().append(pauseMenu[3]).append(labels[26]).toString();
        } else {
            pauseMenu[3] = new StringBuffer().append(pauseMenu[3]).append(labels[25]).toString();
        }
        pauseMenu[4] = labels[33];
    }

    /**
     * Fits as many lines as 122 pixels hold: a 14-pixel font gives 8 rows, and 20 items leave 12
     * lines to scroll. A list that fits shows all its items and doesn't scroll.
     */
    private void initScroll(int font)
    {
        scrollOffset = 0;
        visibleRows = 122 / game.fontHeight(font);
        maxVisibleCount = items.length - visibleRows;
        if (maxVisibleCount <= 0) {
            maxVisibleCount = 0;
            visibleRows = items.length;
        }
    }

    /**
     * Item line numbers start at 2 to match itemCount, so the item drawn is items[line - 2]. Lines
     * advance by 5/6 of the font-5 height.
     */
    private void drawMenuItems(int style)
    {
        int lineHeight;
        int step = (lineHeight = game.fontHeight(5)) * 5 / 6;
        int y = contentTop;
        if (title != "") {
            game.drawString(title, -1, y, 0xFFFF00, alignment, 5);
            y += lineHeight;
        }
        int rows = itemCount;
        // scrollOffset grows by one per paint until it reaches 2 * maxVisibleCount. With 12 lines
        // to scroll and 8 rows, it stops at 24, showing items 12 to 19.
        if (screenId == 4) {
            if (scrollOffset / 2 >= maxVisibleCount) {
                scrollOffset = maxVisibleCount * 2;
            } else {
                scrollOffset++;
            }
            rows = visibleRows + 2;
        }
        for (int line = 2 + scrollOffset / 2; line < scrollOffset / 2 + rows; line++) {
            int font = 2;
            int color = 0xFFFFFF;
            // Style 1 draws the cursor line larger and yellow. Style 2 uses font 1 for even lines
            // below 12 and font 0 for the rest. On a 128-pixel-wide screen the other lines get a
            // separate colour.
            switch (style) {
            case 1:
                if (line == cursor + 2) {
                    font = 3;
                    color = 0xFFFF00;
                    break;
                }
                if (game.screenWidth == 128) {
                    color = 0xFF000000;
                }
                break;
            case 2:
                if ((line & 1) == 0 && line < 12) {
                    font = 1;
                    break;
                }
                font = 0;
                if (game.screenWidth == 128) {
                    color = 0xFF000000;
                }
                break;
            default:
                break;
            }
            if (screenId == 4) {
                color = 0;
            }
            game.drawString(items[line - 2], -1, y, color, alignment, font);
            y += step;
        }
    }

    /**
     * Draws both labels on the bottom line, with the right one aligned to the screen edge by its
     * measured width.
     */
    private void drawSoftKeys()
    {
        int y = game.screenHeight - game.fontHeight(0) + 2;
        game.drawString(leftLabel, 2, y, 0xFFFFFF, alignment, 0);
        game.drawString(rightLabel, game.screenWidth - game.stringWidth(rightLabel, 0), y, 0xFFFFFF, alignment, 0);
    }

    /**
     * An empty slot plays the refused sound. Otherwise the low byte becomes progress, the game
     * applies and loads it, and openLevelScreen works out the position from game.currentLevel.
     */
    private void handleLoadKeys(int keys)
    {
        if ((keys & 0xC0) != 0) {
            if (game.saveSlots[cursor] == -1) {
                playRefusedSound();
                return;
            }
            playSelectSound();
            short data = game.saveSlots[cursor];
            game.progress = data & 0xFF;
            game.applyProgress();
            game.loadProgress();
            openLevelScreen();
        }
    }

    /**
     * Unpacks the level as isLocked packs it: 13 gives group 13 % 6 = 1, row 2, slot 1, then group
     * 1 / 2 = 0. The last stage of a group, when it can be saved, opens ending screen 24; a new
     * game (lastStage -1) opens the place screen; anything else opens the level screen.
     */
    public final void openLevelScreen()
    {
        int level = game.currentLevel;
        group = level % 6;
        row = level / 6;
        slot = group % 2;
        group /= 2;
        if (game.lastStage % 6 == 5 && game.canSave) {
            goTo(24, false, true);
            return;
        }
        if (game.lastStage == -1) {
            goTo(6, false, true);
            return;
        }
        goTo(7, false, true);
    }

    /**
     * Values are stored as bytes; a target of -1 turns off back on that screen.
     */
    public final void setTransition(int screen, int target, int memory)
    {
        cursorMemory[screen] = (byte) memory;
        jumpTargets[screen] = (byte) target;
    }

    public final void playSelectSound()
    {
        midlet.setSound(2);
    }

    /**
     * Screens 18 and above are pass-through or action screens that finish on their next update.
     */
    public final boolean isInMenu()
    {
        if (screenId < 18) {
            return true;
        }
        return false;
    }

    public final void handleHelpKeys(int keys)
    {
        if ((keys & 0x80) != 0) {
            helpPage += 2;
            playMoveSound();
            // helpPage steps over pairs and wraps after the last one, so helpPage + 1 in
            // drawHelpPage stays in range.
            if (helpPage >= helpPages.length) {
                helpPage = 0;
            }
        }
    }

    /**
     * Draws the text whose index is the odd entry of the current pair, with the smaller font on
     * 128-pixel-wide screens.
     */
    public final void drawHelpPage()
    {
        int font = 2;
        if (game.screenWidth == 128) {
            font = 0;
        }
        game.drawWrappedString(commands[helpPages[helpPage + 1]], 2, 2, -1, 3, font);
    }

    /**
     * Starts a new game at the first group and slot and opens the place screen; row is not changed
     * here.
     */
    public final void resetGame()
    {
        game.newGame();
        slot = 0;
        group = 0;
        goTo(6, false, true);
    }

    public final void buildTitleMenu()
    {
        // The order here fixes the cursor indices that handleTitleKeys tests: entry 0, an optional
        // entry 1 when progress is above zero, then six fixed entries, so at most 8 fit titleMenu.
        // itemCount is the entry count plus 2, matching the line offset drawMenuItems uses.
        int count = 0;
        count++;
        titleMenu[0] = labels[34];
        if (game.progress > 0) {
            count++;
            titleMenu[1] = labels[35];
        }
        titleMenu[count++] = labels[16];
        titleMenu[count++] = labels[14];
        titleMenu[count++] = labels[21];
        titleMenu[count++] = labels[19];
        titleMenu[count++] = labels[20];
        titleMenu[count++] = labels[33];
        itemCount = count + 2;
    }

    /**
     * Copies the player name, which must have at least three characters because handleTextKey and
     * setLetter cut it at indices 0..2. The final handleTextKey call fills inputChars before the
     * first paint.
     */
    public final boolean initTextInput()
    {
        inputText = game.playerName;
        letterIndex = 0;
        pressTimer = 0;
        multiTapPending = false;
        blinkTick = 0;
        lastKeyGroup = -1;
        letterOffset = 0;
        keyLetters[2] = "ABC2";
        keyLetters[3] = "DEF3";
        keyLetters[4] = "GHI4";
        keyLetters[5] = "JKL5";
        keyLetters[6] = "MNO6";
        keyLetters[7] = "PQRS7";
        keyLetters[8] = "TUV8";
        keyLetters[9] = "WXYZ9";
        keyLetters[0] = " 0";
        keyLetters[1] = "1";
        handleTextKey();
        return true;
    }

    public final boolean handleTextKey()
    {
        String text = inputText;
        int keyState;
        // Uses its own change detection, so a held key counts once.
        int keys = keyState = game.keys;
        if (keyState == lastKeyState) {
            keys = 0;
        }
        lastKeyState = keyState;
        for (int i = 0; i < 3; i++) {
            inputChars[i] = inputText.substring(i, i + 1);
        }
        int digit;
        // Each digit key is one bit from 512 (digit 0) to 262144 (digit 9), covered by the mask
        // 0x7FE00; two digits at once match no case and give -1.
        switch (keys & 0x7FE00) {
        case 512:
            digit = 0;
            break;
        case 1024:
            digit = 1;
            break;
        case 2048:
            digit = 2;
            break;
        case 4096:
            digit = 3;
            break;
        case 8192:
            digit = 4;
            break;
        case 16384:
            digit = 5;
            break;
        case 32768:
            digit = 6;
            break;
        case 65536:
            digit = 7;
            break;
        case 131072:
            digit = 8;
            break;
        case 262144:
            digit = 9;
            break;
        default:
            digit = -1;
            break;
        }
        // a pending multi-tap letter is accepted after a pause
        if (multiTapPending) {
            pressTimer++;
            if (pressTimer > 33) {
                letterIndex++;
                if (letterIndex > 2) {
                    letterIndex = 2;
                }
                multiTapPending = false;
                pressTimer = 0;
                lastKeyGroup = -1;
            }
        }
        if (digit != -1) {
            String letter = keyLetters[digit].substring(0, 1);
            // Pressing the same digit again cycles its letters and wraps: pressing 7 five times
            // gives P, Q, R, S, 7, and a sixth press gives P again.
            if (digit == lastKeyGroup) {
                letterOffset++;
                if (letterOffset >= keyLetters[digit].length()) {
                    letterOffset = 0;
                }
                String next = keyLetters[digit].substring(letterOffset, letterOffset + 1);
                setLetter(letterIndex, next);
            } else {
                letterOffset = 0;
                // A different digit while a letter is pending first moves to the next position, so
                // typing two letters in a row needs no pause.
                if (multiTapPending) {
                    letterOffset = 0;
                    letterIndex++;
                    if (letterIndex > 2) {
                        letterIndex = 2;
                    }
                    String next = keyLetters[digit].substring(letterOffset, letterOffset + 1);
                    setLetter(letterIndex, next);
                } else {
                    // With nothing pending, the first letter of the key replaces the character at
                    // the current position.
                    switch (letterIndex) {
                    case 0:
                        inputText = new StringBuffer().append(letter).append(text.substring(1, 3)).toString();
                        break;
                    case 1:
                        inputText = new StringBuffer().append(text.substring(0, 1)).append(letter)
                                    .append(text.substring(2, 3)).toString();
                        break;
                    case 2:
                        inputText = new StringBuffer().append(text.substring(0, 2)).append(letter).toString();
                        break;
                    default:
                        break;
                    }
                }
                lastKeyGroup = digit;
            }
            pressTimer = 0;
            multiTapPending = true;
        }
        // Steps back a position. Bit 1 counts only when the digit-4 bit (0x2000) isn't set with
        // it. Keys 256 or 1048576 pressed alone also blank the current letter first.
        if ((keys & 1) != 0 && (keys & 0x2000) == 0 || keys == 256 || keys == 1048576) {
            if ((keys & 1048576 + 256) != 0) {
                setLetter(letterIndex, " ");
            }
            letterIndex--;
            if (letterIndex < 0) {
                letterIndex = 0;
            }
            multiTapPending = false;
            letterOffset = 0;
            lastKeyGroup = -1;
        }
        // Bit 2 steps forward only when the digit-6 bit (0x8000) isn't set with it.
        if ((keys & 2) != 0 && (keys & 0x8000) == 0) {
            letterIndex++;
            if (letterIndex > 2) {
                letterIndex = 2;
            }
            multiTapPending = false;
            letterOffset = 0;
            lastKeyGroup = -1;
        }
        // Confirms on bit 0x80 unless all three characters are spaces.
        if ((keys & 0x80) != 0 && inputText.compareTo("   ") != 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws the prompt, then the three characters 12 pixels apart starting 18 pixels left of
     * centre. The underscore shows at the current position while bit 4 of blinkTick is set: 4
     * paints on, then 4 off.
     */
    public final boolean drawTextInput(int top)
    {
        game.drawString(messages[27], -1, top, -1, 3, 3);
        int y = top + (game.fontHeight(3) << 1);
        blinkTick++;
        int x = (game.screenWidth >> 1) - 18;
        for (int i = 0; i < 3; i++) {
            game.drawString(inputChars[i], x, y, -1, 3, 3);
            if (letterIndex == i && (blinkTick & 4) != 0) {
                game.drawString("_", x, y, -1, 3, 3);
            }
            x += 12;
        }
        return true;
    }

    public final boolean commitText()
    {
        game.playerName = inputText;
        return true;
    }

    /**
     * Replaces one character of the three-character inputText; positions outside 0..2 change
     * nothing.
     */
    public final void setLetter(int position, String letter)
    {
        String text = inputText;
        switch (position) {
        case 0:
            inputText = new StringBuffer().append(letter).append(text.substring(1, 3)).toString();
            return;
        case 1:
            inputText = new StringBuffer().append(text.substring(0, 1)).append(letter).append(text.substring(2, 3))
                        .toString();
            return;
        case 2:
            inputText = new StringBuffer().append(text.substring(0, 2)).append(letter).toString();
            break;
        default:
            break;
        }
    }

    public final void playMoveSound()
    {
        midlet.setSound(5);
    }

    public final void playRefusedSound()
    {
        midlet.setSound(4);
    }

    /**
     * Reads a short count followed by that many UTF strings.
     */
    public static final String[] readStringArray(DataInputStream src) throws IOException
    {
        short count = src.readShort();
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            strings[i] = src.readUTF();
        }
        return strings;
    }

    /**
     * The first load takes the array as read. Later loads overwrite dst index by index, so dst
     * must be at least as long as what is read.
     */
    public static final String[] mergeStringArray(String[] dst, DataInputStream src)
    throws Exception
    {
        String[] values = readStringArray(src);
        if (dst == null) {
            dst = values;
        } else {
            for (int i = 0; i < values.length; i++) {
                dst[i] = values[i];
            }
        }
        return dst;
    }

    /**
     * Reads five tables from "/text__" plus langCode plus ".txt", in the fixed order shown. The
     * last menuItems entry is replaced by labels[38] and the MIDlet-Version property. Read errors
     * are ignored, and the fixed label arrays below are then built from the tables.
     */
    public final void loadStrings()
    {
        InputStream stream = getClass().getResourceAsStream(
                                 new StringBuffer().append("/text__").append(langCode).append(".txt").toString()
                             );
        try {
            synchronized (this) {
                DataInputStream src = new DataInputStream(stream);
                labels = mergeStringArray(labels, src);
                hints = mergeStringArray(hints, src);
                messages = mergeStringArray(messages, src);
                commands = mergeStringArray(commands, src);
                menuItems = mergeStringArray(menuItems, src);
                menuItems[menuItems.length - 1] =
                    new StringBuffer().append(labels[38]).append(": ").append(
                        midlet.getAppProperty("MIDlet-Version")).toString();
            }
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        selectLabel = labels[7];
        placeLabels[0] = messages[5];
        placeLabels[1] = messages[6];
        placeLabels[2] = messages[7];
        yesNoLabels[0] = labels[8];
        yesNoLabels[1] = labels[9];
        levelLabels[0] =
            new StringBuffer().append(labels[10]).append(" 1").toString();
        levelLabels[1] =
            new StringBuffer().append(labels[10]).append(" 2").toString();
        okOnly[0] = labels[36];
    }

    /**
     * Skips a leading short, then reads the language code as a UTF string; read errors are
     * ignored.
     */
    public final void loadLanguage()
    {
        InputStream stream = getClass().getResourceAsStream(
                                 "/lang");
        DataInputStream src = new DataInputStream(stream);
        try {
            src.readShort();
            langCode = src.readUTF();
            src.close();
        } catch (Exception e) {
        }
    }
}
