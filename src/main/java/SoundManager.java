import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one MIDI player at a time on a worker thread. play() hands the index over and wakes that
 * thread.
 */
public final class SoundManager implements Runnable
{
    public SoundManager self;
    public boolean running;
    public int pendingIndex;
    public static int currentIndex = -1;
    public int loopCount;
    public static int activeCount;
    public static Player[] players;
    private static byte[][] tunes;
    private static PlayerListener playerListener;
    public boolean musicEnabled;
    
    public SoundManager() {
        this.running = false;
        this.pendingIndex = -1;
        this.loopCount = 0;
        this.musicEnabled = false;
        this.running = true;
        this.self = this;
        new Thread(this).start();
    }
    
    public final void run() {
        // Exit is checked only after a wake-up, since the loop blocks in wait().
        while (this.running && RacingGame.gameState != 0) {
            if (this.pendingIndex != -1) {
                // The host closes a player at its end of media; a new one plays the tune again.
                if (SoundManager.players[this.pendingIndex].getState() == Player.CLOSED) {
                    openPlayer(this.pendingIndex);
                }
                try {
                    SoundManager.players[this.pendingIndex].setLoopCount(this.loopCount);
                    SoundManager.players[this.pendingIndex].start();
                }
                catch (MediaException ex) {
                    ex.printStackTrace();
                    --SoundManager.activeCount;
                }
                SoundManager.currentIndex = this.pendingIndex;
                this.pendingIndex = -1;
            }
            // Waits on self, the same monitor play() notifies, unless a play() came after the
            // check above and its notify has already gone.
            synchronized (this.self) {
                try {
                    if (this.pendingIndex == -1) {
                        this.self.wait();
                    }
                }
                catch (InterruptedException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Ignored while anything counts as playing, while music is off or when the tune has no player.
     */
    public final void play(final int pendingIndex, final int loopCount) {
        if (this.isPlaying() || !this.musicEnabled || SoundManager.players[pendingIndex] == null) {
            return;
        }
        this.pendingIndex = pendingIndex;
        this.loopCount = loopCount;
        synchronized (this.self) {
            this.self.notify();
        }
        // Counted before the thread starts the player, so isPlaying is true at once.
        ++SoundManager.activeCount;
    }
    
    public final void release(final int tune) {
        if (SoundManager.players == null) {
            return;
        }
        if (tune < 0 || tune >= SoundManager.players.length) {
            return;
        }
        if (SoundManager.players[tune] == null) {
            return;
        }
        // Stops only if this is the current track.
        if (this.isPlaying() && SoundManager.currentIndex == tune) {
            try {
                SoundManager.players[tune].stop();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
        SoundManager.players[tune].deallocate();
        SoundManager.players[tune] = null;
    }
    
    public final void stopCurrent() {
        if (SoundManager.players == null) {
            return;
        }
        if (SoundManager.currentIndex < 0 || SoundManager.currentIndex >= SoundManager.players.length) {
            return;
        }
        if (SoundManager.players[SoundManager.currentIndex] == null) {
            return;
        }
        if (!this.isPlaying()) {
            return;
        }
        try {
            SoundManager.players[SoundManager.currentIndex].stop();
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
        // The host posts no "stopped" event, so the count is lowered here.
        SoundManager.activeCount = 0;
    }
    
    public static boolean isPlaying() {
        if (SoundManager.activeCount > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Creates count prefetched MIDI players from library entries first..first+count-1. A count
     * of 0 or less leaves existing players. An entry that fails leaves a null slot.
     */
    public static void createPlayers(final int first, final int count) {
        if (count <= 0) {
            return;
        }
        SoundManager.activeCount = 0;
        SoundManager.players = new Player[count];
        SoundManager.tunes = new byte[count][];
        SoundManager.playerListener = new PlayerListener() {
            public final void playerUpdate(final Player player, final String event, final Object eventData) {
                // Each end or stop event lowers activeCount, pairing with the increment in play().
                // An end of media while the player still runs ends one loop, not the tune.
                if (event.equals(PlayerListener.END_OF_MEDIA) && player.getState() != Player.STARTED || event.equals(PlayerListener.STOPPED) || event.equals("stoppedAtTime")) {
                    --SoundManager.activeCount;
                }
            }
        };
        for (int i = 0; i < SoundManager.players.length; ++i) {
            SoundManager.tunes[i] = ResourceFile.getBytes(first + i);
            openPlayer(i);
        }
    }

    /** Creates and prefetches player i from its tune; a failure leaves the slot as it was. */
    private static void openPlayer(final int i) {
        try {
            final Player player = Manager.createPlayer(new ByteArrayInputStream(SoundManager.tunes[i]), "audio/midi");
            player.addPlayerListener(playerListener);
            player.prefetch();
            SoundManager.players[i] = player;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (MediaException ex2) {
            ex2.printStackTrace();
        }
    }
}
