/*
 * Plays sounds through one media Player per instance, with playback started by a single shared
 * worker thread. Each constructor checks the content type, realizes and prefetches its player, and
 * records it in a static table of ten. The first instance built also starts the worker.
 * startPlayback stops other playing sounds and hands this instance to the worker through the lock.
 * shutdown wakes the worker with nothing pending, so it closes every player and exits.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {

    /**
     * Queried once at class load; every constructor matches its type against this list.
     */
    private static String[] supportedTypes = Manager.getSupportedContentTypes(null);

    private static SoundPlayer[] players = new SoundPlayer[10];
    private static int count = 0;
    private static Object lock = new Object();

    private static SoundPlayer pending;
    private static Thread thread;
    private static boolean running;

    private boolean muted = false;

    private Player player;
    private int loopCount = 1;

    public SoundPlayer(InputStream stream, long length, String type) throws Exception {
        boolean supported = false;
        for (int i = 0; i < supportedTypes.length; ++i) {
            if (supportedTypes[i].equals(type)) {
                supported = true;
                break;
            }
        }
        if (!supported) throw new Exception("Content type not supported.");
        // Only ten players can be registered; the eleventh construction throws.
        if (count == players.length) throw new IllegalStateException("Max number of sounds exceeded");
        player = Manager.createPlayer(stream, type);
        player.realize();
        player.prefetch();
        players[count] = this;
        ++count;
        // Only the first instance starts the worker, and its run loop serves every registered
        // player through the shared lock.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public SoundPlayer(InputStream stream, long length) throws Exception {
        this(stream, length, "audio/amr");
    }

    public void startPlayback() throws Exception {
        for (int i = 0; i < count; ++i) {
            // Any player not in PREFETCHED is treated as playing and stopped, so a new sound cuts
            // off the one before it.
            if (players[i].player.getState() != Player.PREFETCHED) players[i].player.stop();
        }
        synchronized(lock) {
            // The worker reads pending only after wait returns, so a notify sent while it is not
            // waiting is lost.
            pending = this;
            lock.notify();
        }
    }

    public boolean setVolume(int level) {
        try {
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            // Returns false when the player offers no volume control or getControl throws
            // IllegalStateException in its current state.
            if (control == null) return false;
            control.setLevel(level);
            return true;
        } catch (IllegalStateException e) { return false; }
    }

    public void stopPlayback() throws Exception {
        loopCount = 1;
        player.stop();
    }

    public void run() {
        while (running) {
            synchronized (lock) {
                try {
                    // Each wake-up either starts pending, or, when pending is null, stops and
                    // closes every player, empties the table and ends the loop.
                    lock.wait();
                    if (pending != null) {
                        pending.player.setLoopCount(loopCount);
                        pending.player.start();
                    } else {
                        for (int i = 0; i < count; ++i) {
                            players[i].stopPlayback();
                            players[i].player.close();
                            players[i] = null;
                        }
                        count = 0;
                        running = false;
                        thread = null;
                    }
                } catch(Exception e) {}
            }
        }
    }

    public static void shutdown() {
        // A null pending tells the worker to release all players instead of starting one.
        pending = null;
        synchronized(lock) {
            lock.notify();
        }
    }

}
