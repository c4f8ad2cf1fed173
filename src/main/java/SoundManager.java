/*
 * Plays sounds from a bank loaded once from a data stream, keeping at most one player active at a
 * time. loadSounds must run before playSound, because it fills per-sound arrays indexed from 1 and
 * an event table that maps event numbers to those indexes. playSound resolves an event through
 * offset and eventMap, creates or reuses a cached Player, sets its volume and starts it, and
 * records it in playingIndex; stopSound releases that player. setSoundEnabled toggles the enabled
 * flag and stops playback when disabling.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {

    /**
     * Indexed by the last byte of each sound's data to build an audio/ content type.
     */
    private static final String[] mimeTypes = {"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"};
    /**
     * Level passed to VolumeControl, whose scale runs from 0 to 100.
     */
    private static int volume = 50;

    public static boolean enabled = true;
    /**
     * Added to every requested number before the eventMap lookup.
     */
    public static int offset = 0;

    private static int[] eventMap;
    private static int[] loopCounts;
    private static Object[] soundData;
    private static Player[] players;
    /**
     * Last volume applied to each player, or -1 when unknown, so setVolume can skip repeats.
     */
    private static int[] volumes;
    /**
     * Index of the sound last started, or -1 when none is playing.
     */
    private static int playingIndex;

    static {
        playingIndex = -1;
    }

    /**
     * 0 disables and stops any playing sound. Any other value enables and re-applies the volume to
     * the playing sound, which setVolume skips if that level is already recorded.
     */
    public static final void setSoundEnabled(int n) {
        switch (n) {
            case 0: {
                if (SoundManager.enabled) {
                    SoundManager.enabled = false;
                    stopSound();
                    break;
                }
                break;
            }
            default: {
                SoundManager.enabled = true;
                if (playingIndex >= 0) {
                    setVolume(playingIndex, volume);
                    return;
                }
                break;
            }
        }
    }

    public static final int getLevel() {
        return enabled ? 1 : 0;
    }

    public static final void playSound(int n) {
        if (!SoundManager.enabled) return;
        final int eventId = n + offset;
        // An event not listed in the bank maps to slot 0, whose data is always null, so the call
        // returns at the next check.
        int index = eventMap[eventId];
        if (soundData[index] == null) return;
        // Only a different sound is stopped first; replaying the current one reuses its cached
        // player.
        if (playingIndex >= 0 && index != playingIndex) stopSound();
        Player player;
        if ((player = createPlayer(index)) == null) {
            // A sound whose player can't be created is dropped, so later requests for it return
            // early.
            soundData[index] = null;
            return;
        }
        try {
            Thread.sleep(150L);
        } catch (Exception ex) {
        }
        setVolume(index, volume);
        try {
            player.prefetch();
        } catch (Exception ex2) {
        }
        try {
            player.start();
        } catch (Exception ex3) {
            // A start failure also drops the sound, and playingIndex is left unchanged.
            soundData[index] = null;
            return;
        }
        playingIndex = index;
        try {
            Thread.sleep(150L);
        } catch (Exception ex4) {
        }
    }

    private static Player createPlayer(int index) {
        // Players are cached per index until releasePlayer closes them.
        if (players[index] != null) return players[index];
        Player player = null;
        final byte[] array = (byte[]) soundData[index];
        try {
            // The last byte of the sound data selects its MIME type
            player = Manager.createPlayer(new ByteArrayInputStream(array, 0, array.length - 1), new StringBuffer().append("audio/").append(mimeTypes[array[array.length - 1]]).toString());
            player.realize();
            // Loop count set by loadSounds: -1 repeats without end and 1 plays once.
            player.setLoopCount(loopCounts[index]);
            players[index] = player;
            setVolume(index, volume);
        } catch (Exception ex) {
            // On failure the partly built player is closed and null is returned, which makes
            // playSound drop the sound.
            if (player != null) {
                try {
                    player.close();
                } catch (Exception ex2) {
                }
                player = null;
            }
        }
        return player;
    }

    public static final void stopSound() {
        if (playingIndex < 0) return;
        releasePlayer(playingIndex);
        playingIndex = -1;
        try {
            Thread.sleep(150L);
        } catch (Exception ex) {
        }
    }

    /**
     * Stop, deallocate and close are each tried separately, so a failure in one still lets the
     * others run. The slot and its recorded volume are then cleared, so the next play creates a
     * fresh player.
     */
    private static void releasePlayer(int index) {
        Player player;
        if ((player = players[index]) == null) return;
        try {
            player.stop();
        } catch (Exception ex) {

        }
        try {
            player.deallocate();
        } catch (Exception ex2) {

        }
        try {
            player.close();
        } catch (Exception ex3) {

        }
        players[index] = null;
        volumes[index] = -1;
    }

    /**
     * Skips the call when the level already matches the recorded value; players[index] must be
     * non-null here.
     */
    private static void setVolume(int index, int level) {
        if (volumes[index] == level) return;
        volumes[index] = level;
        Player player = players[index];
        VolumeControl volumeControl;
        if ((volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null) volumeControl.setLevel(level);
    }

    @Override
    public final void playerUpdate(Player player, String s, Object o) {

    }

    /**
     * Stream format: a short count n, then for each sound a skipped byte, a short size, size + 1
     * data bytes, a short event count, that many event bytes and a trailing skipped short.
     */
    public static final void loadSounds(DataInputStream dataInputStream) throws IOException {
        // One entry for each event id from 0 to 127; unlisted events keep slot 0.
        eventMap = new int[128];
        final int n = dataInputStream.readShort();
        soundData = new Object[n + 1];
        loopCounts = new int[n + 1];
        volumes = new int[n + 1];
        players = new Player[n + 1];
        for (int i = 1; i <= n; ++i) {
            dataInputStream.readByte();
            final int size = dataInputStream.readShort();
            // One byte beyond size is read, and createPlayer treats it as the MIME type index.
            final byte[] array = new byte[size + 1];
            dataInputStream.readFully(array);
            soundData[i] = array;
            loopCounts[i] = 1;
            volumes[i] = -1;
            final int eventCount = dataInputStream.readShort();
            int remaining = eventCount;
            while (remaining-- > 0) {
                final byte eventId = dataInputStream.readByte();
                eventMap[eventId] = i;
                int loopCount;
                // Events 0 and 1 make the sound loop with -1, and all others play once; the last
                // event listed for a sound decides its loop count.
                if (eventId < 0 || eventId > 1) loopCount = 1;
                else loopCount = -1;
                loopCounts[i] = loopCount;
            }
            dataInputStream.readShort();
        }
    }
}
