/*
 * Drives the menu by key presses to check that the sound mode steps through its labels, is saved
 * to the "sound" record store as its index, and is read back at the next start.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The sound mode cycles ON, ONLY FX, OFF, is stored and is in force at the next start. */
public class SoundTest extends GameDriver {
    @Test
    public void soundModeCyclesAndIsKeptAcrossStarts() throws Exception {
        GameMenu menu = start("file");
        assertEquals(0, GameMidlet.soundMode);
        key(LEFT);
        key(FIRE);
        assertEquals("ONLY FX", GameMidlet.soundModeLabels[GameMidlet.soundMode]);
        key(FIRE);
        assertEquals("OFF", GameMidlet.soundModeLabels[GameMidlet.soundMode]);
        RecordStore store = RecordStore.openRecordStore("sound", false);
        // OFF is index 2, so after two FIRE presses from index 0 the first byte of record 1 holds
        // 2.
        assertEquals(2, store.getRecord(1)[0]);
        store.closeRecordStore();
        key(SOFT_RIGHT);

        // Resetting the static field means the OFF seen after restarting can only come from the
        // stored record.
        GameMidlet.soundMode = 0;
        start("file");
        assertEquals("OFF", GameMidlet.soundModeLabels[GameMidlet.soundMode]);
        key(LEFT);
        // From OFF one more FIRE wraps the cycle back to index 0.
        key(FIRE);
        assertEquals("ON", GameMidlet.soundModeLabels[GameMidlet.soundMode]);
    }
}
