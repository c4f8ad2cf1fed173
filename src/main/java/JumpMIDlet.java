/*
 * Runs the game's main loop as a MIDlet and keeps its settings and scores in a record store.
 * startApp creates the shared static GameState and applies the UNLOCKED application property. It
 * then wires the game to this MIDlet and loads sounds and saved state. After that it repeats
 * update, draw and runFrame until exitRequested is set, then saves and quits. Saved state is a
 * byte buffer of length-prefixed strings and big-endian ints: saveState writes it and loadState
 * reads it back in the same order, with readString and readInt handing their decoded values back
 * through the text and value fields.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class JumpMIDlet extends MIDlet {
    public int level;
    public boolean locked;
    public int layoutMode;
    /**
     * Static so other code can reach the running game; each createGame call replaces it.
     */
    public static GameState game;
    public boolean exitRequested;
    private RecordStore recordStore;
    /**
     * Holds the last string decoded by readString; callers must take it before the next readString
     * call.
     */
    public String text;
    /**
     * Holds the last int decoded by readInt, read back the same way as text.
     */
    private int value;
    /**
     * Sound number last passed to setSound, or -1 when none is active.
     */
    private int currentSound;

    public JumpMIDlet() {
        level = 0;
        locked = false;
        exitRequested = false;
        recordStore = null;
        currentSound = -1;
    }

    public final void startApp() {
        createGame();
        String unlocked;
        if ((unlocked = getAppProperty("UNLOCKED")) != null) {
            // Only an exact, case-sensitive TRUE unlocks; any other value locks, and an absent
            // property leaves the GameState default.
            game.unlocked = unlocked.compareTo("TRUE") == 0;
        }
        Display.getDisplay(this);
        initGame();
        game.soundMode = 1;
        SoundManager.setSoundEnabled(game.soundMode);
        game.resetState();
        // Runs after resetState so stored values overwrite the defaults; a successful load also
        // replaces the soundMode set just above.
        loadState();
        game.loadMenu();
        // Each pass updates, draws, then lets runFrame pause if the game is not finished; the loop
        // ends only when exitRequested becomes true.
        while (!exitRequested) {
            game.updateFrame();
            game.drawFrame();
            runFrame();
        }
        saveState();
        quit();
    }

    public final void collectGarbage() {
        System.gc();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean b) {
        Display.getDisplay(this).setCurrent(null);
        System.gc();
    }

    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }


    public final void createGame() {
        game = new GameState();
    }

    public final void initGame() {
        game.bindMidlet(this);
        game.prepare();
        game.bindMenus(this);
        game.midlet = this;
        game.bindScreens(this);
        game.bindInput(this);
        initResources(this);
    }

    public final boolean openStore() {
        try {
            // Opens or creates the store named jump; any failure is reported as false rather than
            // thrown.
            recordStore = RecordStore.openRecordStore("jump", true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean closeStore() {
        try {
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps the whole save in record 1: an empty store gets it added, and record ids start at 1;
     * otherwise record 1 is overwritten. Every path closes the store, and the result is false if
     * any step, including the close, fails.
     */
    public final boolean saveData(byte[] array) {
        int numRecords = 0;
        if (!openStore()) {
            return false;
        }
        try {
            numRecords = recordStore.getNumRecords();
        } catch (Exception ex) {
            closeStore();
            return false;
        }
        if (numRecords == 0) {
            try {
                recordStore.addRecord(array, 0, array.length);
            } catch (Exception ex2) {
                closeStore();
                return false;
            }
        } else {
            try {
                recordStore.setRecord(1, array, 0, array.length);
            } catch (Exception ex3) {
                closeStore();
                return false;
            }
        }
        return closeStore();
    }

    /**
     * Copies record 1 into the buffer from offset 0; if the record is missing or larger than the
     * buffer, getRecord throws and the method returns false.
     */
    public final boolean loadData(byte[] array) {
        if (!openStore()) {
            return false;
        }
        try {
            recordStore.getRecord(1, array, 0);
        } catch (Exception ex) {
            closeStore();
            return false;
        }
        return closeStore();
    }

    // Writes the string as a one-byte length followed by its bytes
    public final int writeString(String data, byte[] array, int idx) {
        byte[] bytes = data.getBytes();
        array[idx++] = (byte) bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            array[idx++] = bytes[i];
        }
        // Returns the index just past the last byte written, so calls can be chained.
        return idx;
    }

    /**
     * Reads the length byte written by writeString, copies that many bytes, stores the decoded
     * string in text and returns the index after them.
     */
    public final int readString(byte[] array, int idx) {
        byte b;
        byte[] result = new byte[b = array[idx++]];
        for (int i = 0; i < b; ++i) {
            result[i] = array[idx++];
        }
        text = new String(result);
        return idx;
    }

    /**
     * Writes n big-endian, most significant byte first; for example 300 becomes 0, 0, 1, 44, and
     * the returned index is idx + 4.
     */
    public final int writeInt(int n, byte[] array, int idx) {
        array[idx++] = (byte) (n >> 24 & 0xFF);
        array[idx++] = (byte) (n >> 16 & 0xFF);
        array[idx++] = (byte) (n >> 8 & 0xFF);
        array[idx++] = (byte) (n >> 0 & 0xFF);
        return idx;
    }

    /**
     * Layout: player name, then 6 by 3 pairs of slot name and score, then 4 save slots, then
     * soundMode, lives, score and progress. The 1000-byte buffer is stored whole, and loadState
     * must read the fields in exactly this order.
     */
    public final void saveState() {
        int n = 0;
        byte[] array = new byte[1000];
        n = this.writeString(game.playerName, array, n);
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 3; ++j) {
                n = this.writeString(game.slotNames[i][j], array, n);
                n = this.writeInt(game.slotScores[i][j], array, n);
            }
        }
        for (int k = 0; k < 4; ++k) {
            n = this.writeInt(game.saveSlots[k], array, n);
        }
        n = this.writeInt(game.soundMode, array, n);
        n = this.writeInt(game.lives, array, n);
        n = this.writeInt(game.score, array, n);
        this.writeInt(game.progress, array, n);
        this.saveData(array);
    }

    public final int readInt(byte[] array, int idx) {
        // Reverses writeInt, masking each byte with 0xFF so signed bytes don't sign-extend; 0, 0,
        // 1, 44 gives 300 in value.
        value = ((array[idx++] & 0xFF) << 24 | (array[idx++] & 0xFF) << 16 | (array[idx++] & 0xFF) << 8 | (array[idx++] & 0xFF));
        return idx;
    }

    public final boolean loadState() {
        int n = 0;
        byte[] array;
        // Returns false without touching the game when no record could be read, leaving the
        // resetState values in place.
        if (!loadData(array = new byte[1000])) return false;
        // idx and n take turns as the cursor: readString advances into n, and readInt advances
        // from n back into idx.
        int idx = n = this.readString(array, n);
        game.playerName = text;
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 3; ++j) {
                n = this.readString(array, idx);
                game.slotNames[i][j] = text;
                idx = this.readInt(array, n);
                game.slotScores[i][j] = value;
            }
        }
        for (int k = 0; k < 4; ++k) {
            // The mask keeps the cursor within 0 to 65535, which leaves any index below 65536
            // unchanged.
            idx = this.readInt(array, idx & 0xFFFF);
            // Cast to short, so only the low 16 bits of each stored slot value are kept.
            game.saveSlots[k] = (short) value;
        }
        idx = this.readInt(array, idx & 0xFFFF);
        game.soundMode = value;
        // Applied at once so the loaded sound setting takes effect before the menu loads.
        SoundManager.setSoundEnabled(game.soundMode);
        idx = this.readInt(array, idx & 0xFFFF);
        game.lives = value;
        idx = this.readInt(array, idx & 0xFFFF);
        game.score = value;
        this.readInt(array, idx & 0xFFFF);
        game.progress = value;
        return true;
    }

    /**
     * While the game is not finished, shows screen 7 and stops the sound. It then spins until the
     * game reports finished or exit is requested, and restores whichever sound was active.
     */
    public final void runFrame() {
        if (!game.isFinished()) {
            game.showScreen(7);
            stopSound();
            while (!game.isFinished() && !exitRequested) {
            }
            restoreSound();
        }
    }

    public final void initResources(JumpMIDlet midlet) {
        loadSounds();
    }

    public final void stopSound() {
        SoundManager.stopSound();
    }

    public final void restoreSound() {
        int sound = currentSound;
        // -1 means no sound has been requested yet; cleared so setSound does not take the
        // request as a repeat.
        currentSound = -1;
        if (sound != -1) {
            setSound(sound);
        }
    }

    private void loadSounds() {
        // Reads the sound bank from the resource named l. Any failure while parsing is ignored,
        // leaving the sounds unloaded or partly loaded, and the stream is closed either way.
        InputStream inputStream = getClass().getResourceAsStream("/l");
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            SoundManager.loadSounds(dataInputStream);
        } catch (Exception ignored) {
        } finally {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Ignores requests while locked, numbers other than 0 and 1, and repeats of the current sound.
     * If playback throws, the sound is stopped but currentSound keeps the new number.
     */
    public final void setSound(int num) {
        if (locked) return;
        if (num != 0 && num != 1) return;
        if (currentSound == num) return;
        currentSound = num;
        try {
            SoundManager.playSound(num);
        } catch (Exception e) {
            SoundManager.stopSound();
        }
    }
}
