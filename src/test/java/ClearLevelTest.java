/*
 * Plays the first single level to its end on a record store kept in files, and checks the time
 * text, the best time and the unlocked count, both in memory and in the "unlocked" store. It then
 * restarts with the left soft key, clears the level again and checks the best time never gets
 * worse. FIRE goes on to the last level, which is cleared too. After QUIT, a second start reads
 * the same store and still shows the unlock and the best time.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Clearing levels: times, best times, unlocking kept across starts, PLAY AGAIN, the next level, the last. */
public class ClearLevelTest extends GameDriver {
    /**
     * Direction indices for step, which waits until the arrow points that way. Four DOWN_Y steps
     * take y from 2 to 6.
     */
    static final int DOWN_Y = 1, RIGHT_X = 2;

    /**
     * Expects the kodo on its start cell at y 2. endTick leaving -1 is how the level shows it has
     * been cleared.
     */
    static void clearLevelOne(GameCanvas2 game) throws Exception {
        for (int i = 0; i < 4; i++)
            step(game, DOWN_Y);
        assertEquals(6, game.player.y);
        assertNotEquals(-1, field(game, "endTick"));
    }

    @Test
    public void clearingStoresTheBestTimeAndUnlocksTheNextLevelForGood() throws Exception {
        start("file");
        GameCanvas2 game = playLevel(0);
        clearLevelOne(game);
        assertTrue(game.player.visible);
        String time = (String) field(game, "timeText");
        assertTrue(time.matches("0:0\\d:\\d\\d"));
        // A first clear has no earlier best, so the best text is the time just taken.
        assertEquals(time, field(game, "bestTimeText"));
        assertEquals(1, GameMidlet.unlockedLevel);
        RecordStore unlocked = RecordStore.openRecordStore("unlocked", false);
        assertEquals(1, unlocked.getRecord(1)[0]);
        unlocked.closeRecordStore();

        ticks(game, 5);
        key(SOFT_LEFT);
        assertEquals(2, game.player.y);
        assertEquals(-1, field(game, "endTick"));
        clearLevelOne(game);
        String best = (String) field(game, "bestTimeText");
        // A string comparison orders these times only because both match the same fixed-width
        // pattern; for example "0:01:20" sorts before "0:01:35".
        assertTrue(best.compareTo(time) <= 0);
        ticks(game, 5);
        key(FIRE);
        // The next level is a new GameCanvas2, so the wait is for a different screen rather than
        // for a type.
        waitUntil(() -> current() != game);
        GameCanvas2 last = (GameCanvas2) current();
        assertEquals("Kodo Pit", last.levelName);
        for (int i = 0; i < 6; i++)
            step(last, RIGHT_X);
        assertNotEquals(-1, field(last, "endTick"));
        // the last level offers no next one: a key leaves it as it is
        ticks(last, 5);
        key(FIRE);
        pause(500);
        assertSame(last, current());
        backToMenu();
        // SOFT_RIGHT on the main menu quits, which ends this run before the store is opened again.
        key(SOFT_RIGHT);

        // kodo.home is already set, so the same temporary user.home folder is used and the records
        // written above are found.
        GameMenu menu = start("file");
        assertEquals(1, GameMidlet.unlockedLevel);
        key(FIRE);
        // From the default of four players, three LEFTs give one player.
        for (int i = 0; i < 3; i++)
            key(LEFT);
        key(FIRE);
        assertEquals(2, GameMidlet.getSingleLevelCount());
        assertEquals(best, field(menu, "bestTimeText"));
    }
}
