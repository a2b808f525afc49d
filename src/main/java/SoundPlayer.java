/*
 * Plays short sounds and music through MIDP media Players. loadSounds must come first; it records
 * names and per-sound settings. loadNext is then called until it returns 0, creating one
 * prefetched player per call. play lets a new sound replace a running one only if its priority is
 * equal or higher and its skip flag is below 1. A loop count of 0 means endless: the player is
 * restarted on END_OF_MEDIA and marked in playing, so that resume and resumeAll can start it
 * again. disable lets play still pick sounds without starting them, while suspend blocks play
 * entirely until resumeAll.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener {

    /**
     * Higher values may cut off a running sound of lower priority; all 0 when none are given.
     */
    protected int[] priorities;
    /**
     * Loop count per sound; 0 means loop endlessly through playerUpdate, and the default is 1 for
     * every sound.
     */
    protected int[] loopCounts;
    /**
     * A value of 1 or more stops that sound from playing.
     */
    protected int[] skipFlags;
    /**
     * At most one slot is true: the current sound, and only while it loops endlessly.
     */
    private boolean[] playing;
    private String[] soundNames;
    protected Player[] players;
    protected Player currentPlayer;
    protected int currentIndex;
    private boolean interrupted;
    protected boolean enabled = true;
    protected boolean paused = false;
    int loadIndex;

    public SoundPlayer(boolean first, boolean second) {
    }

    public void loadSounds(String[] names, int[] skips, int[] prios, int[] loops) throws IllegalArgumentException {
        loadIndex = 0;
        // skips, prios and loops may each be null, but any given array must have one entry per
        // name.
        if ((skips == null || names.length == skips.length)
                && (prios == null || names.length == prios.length)
                && (loops == null || names.length == loops.length)) {
            soundNames = names;
            skipFlags = skips;
            priorities = prios;
            loopCounts = loops;
            players = new Player[soundNames.length];
            playing = new boolean[soundNames.length];
            if (priorities == null) {
                priorities = new int[soundNames.length];
            }
            if (loopCounts == null) {
                loopCounts = new int[soundNames.length];
                for (int i = loopCounts.length - 1; i >= 0; i--) {
                    loopCounts[i] = 1;
                }
            }
        } else {
            throw new IllegalArgumentException("loadSoundsByName: lengths of arrays do not match");
        }
    }

    public int loadNext() {
        // Returns 1 while a player was created and 0 once every name is done, so callers loop
        // until 0.
        int loaded = 0;
        if (loadIndex < soundNames.length) {
            players[loadIndex] = createPlayer(loadIndex);
            loadIndex++;
            loaded = 1;
        }
        return loaded;
    }

    protected Player createPlayer(int index) {
        Player player = null;
        String name = soundNames[index];
        if (name != null) {
            // The MIME type is chosen from the text after the last dot, ignoring case; an unknown
            // extension throws before any player is built.
            String ext = name.substring(name.lastIndexOf('.')).toLowerCase();
            String mimeType;
            if (ext.equals(".mid")) {
                mimeType = "audio/midi";
            } else if (ext.equals(".mp3")) {
                mimeType = "audio/mpeg";
            } else if (ext.equals(".amr")) {
                mimeType = "audio/amr";
            } else if (ext.equals(".wav")) {
                mimeType = "audio/x-wav";
            } else {
                throw new IllegalArgumentException("Unsupported sound type: " + ext);
            }
            try {
                // If creation or prefetch fails, the slot keeps a null player.
                player = Manager.createPlayer(getClass().getResourceAsStream(name), mimeType);
                player.prefetch();
                ((VolumeControl)player.getControl("VolumeControl")).setLevel(50);
            } catch (Exception e) {
            }
        }
        return player;
    }

    public void play(int index, boolean restart) {
        // A running sound is only replaced by one of equal or higher priority.
        int state = currentPlayer == null ? 0 : currentPlayer.getState();
        if (!paused && soundNames[index] != null
                && (skipFlags == null || skipFlags[index] < 1)
                && (state != Player.STARTED || priorities[index] >= priorities[currentIndex])) {
            try {
                // The old sound is stopped when switching to another one, or when restarting one
                // that is running.
                if ((currentPlayer != null && index != currentIndex) || (restart && state == Player.STARTED)) {
                    currentPlayer.stop();
                }
                currentPlayer = players[index];
                currentIndex = index;
                // restart rewinds to the start; without it the player continues from where it
                // stopped.
                if (restart) {
                    try {
                        currentPlayer.setMediaTime(0L);
                    } catch (Exception e) {
                    }
                }
                // While disabled, the sound is still selected and marked in playing but not
                // started, so resume can start it later.
                if (enabled) {
                    if (loopCounts[index] == 0) {
                        // Removing before adding keeps a single listener registration across
                        // repeated plays.
                        currentPlayer.removePlayerListener(this);
                        currentPlayer.addPlayerListener(this);
                    } else {
                        currentPlayer.setLoopCount(loopCounts[index]);
                    }
                    currentPlayer.start();
                }
                for (int slot = playing.length - 1; slot >= 0; slot--) {
                    playing[slot] = (slot == index && loopCounts[index] == 0);
                }
            } catch (Exception e) {
            }
            interrupted = false;
        }
    }

    public void stopSound(int index) {
        // Only the current sound has a running player to stop; the playing mark is cleared for any
        // index.
        if (index == currentIndex && currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
            }
        }
        if (playing != null) {
            playing[index] = false;
        }
    }

    /**
     * Restarts the marked endless sound without rewinding; play still refuses it while paused.
     */
    public void resume() {
        enabled = true;
        if (playing != null) {
            for (int i = playing.length - 1; i >= 0; i--) {
                if (playing[i]) {
                    play(i, false);
                }
            }
        }
    }

    public void disable() {
        stopCurrent();
        enabled = false;
    }

    public void suspend() {
        stopCurrent();
        paused = true;
    }

    public void resumeAll() {
        paused = false;
        if (playing != null) {
            for (int i = playing.length - 1; i >= 0; i--) {
                // Each marked slot goes through play again, so priority and skip flag are checked
                // once more.
                if (playing[i] && !interrupted) {
                    play(i, false);
                }
            }
        }
    }

    private void stopCurrent() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    public void stopAll() {
        stopCurrent();
        if (playing != null) {
            for (int i = playing.length - 1; i >= 0; i--) {
                playing[i] = false;
            }
        }
    }

    public void reset() {
        stopAll();
        paused = false;
    }

    public boolean isPlaying(int index) {
        // Only the current sound can report as playing.
        return index == currentIndex && currentPlayer != null && currentPlayer.getState() == Player.STARTED;
    }

    public void playerUpdate(Player player, String event, Object data) {
        try {
            // Endless sounds are restarted by hand here, since play gives them no loop count.
            if (event == PlayerListener.END_OF_MEDIA && player == currentPlayer && loopCounts[currentIndex] == 0) {
                currentPlayer.start();
            }
        } catch (Exception e) {
        }
    }
}
