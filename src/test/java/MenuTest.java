/*
 * Shares one game run on memory stores, with tests in name order. Each test leaves the menu in
 * PLAY mode at item 0 for the next one, until e quits. The tests cover the loaded assets, wrapping
 * through the five menu items, the Help and Credits forms and their Back, the limits of the player
 * count, and QUIT ending the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, the main menu, Help, Credits, the player count screen and QUIT. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {
    /**
     * Set once by start() and shared by all tests, so their order matters.
     */
    static GameMenu menu;

    @BeforeClass
    public static void startGame() throws Exception {
        menu = start();
    }

    @Test
    public void a_startLoadsAssetsAndOpensTheMenu() {
        assertEquals(GameMenu.PLAY, menu.mode);
        assertNotNull(GameMidlet.font);
        assertNotNull(GameMidlet.hudImage);
        // Two built-in single levels, three built-in match maps, and with fresh memory stores no
        // unlocked level beyond the first.
        assertEquals(2, GameMidlet.singleLevels.length);
        assertEquals(3, GameMidlet.multiLevels.length);
        assertEquals(0, GameMidlet.unlockedLevel);
    }

    @Test
    public void b_arrowsBrowseTheFiveItemsRoundAndRound() throws Exception {
        // hidden and shown again, the menu goes on
        hideAndShowAsTheLoopPauses(menu);
        // LEFT from item 0 wraps to item 4. Five DOWNs go once round the five items back to 4, and
        // RIGHT wraps from 4 to 0.
        key(LEFT);
        assertEquals(4, menu.menuIndex);
        for (int i = 0; i < 5; i++)
            key(DOWN);
        assertEquals(4, menu.menuIndex);
        key(RIGHT);
        assertEquals(0, menu.menuIndex);
    }

    @Test
    public void c_helpAndCreditsOpenFormsWhoseBackReturns() throws Exception {
        key(RIGHT);
        key(RIGHT);
        // Two RIGHTs reach item 2, which opens Help.
        key(FIRE);
        assertEquals("Help", waitFor(Form.class).getTitle());
        command("Back");
        assertSame(menu, waitFor(GameMenu.class));
        key(RIGHT);
        // At item 3, SOFT_LEFT opens Credits; three LEFTs then return to item 0.
        key(SOFT_LEFT);
        assertEquals("Credits", waitFor(Form.class).getTitle());
        command("Back");
        assertSame(menu, waitFor(GameMenu.class));
        key(LEFT);
        key(LEFT);
        key(LEFT);
        assertEquals(0, menu.menuIndex);
    }

    @Test
    public void d_playCountsPlayersFromOneToTwentySixAndBackReturns() {
        key(FIRE);
        assertEquals(GameMenu.SETUP, menu.mode);
        assertEquals(4, menu.playerCount);
        // The count starts at 4. Five LEFTs stop at 1 and thirty RIGHTs stop at 26, so the count
        // is clamped, not wrapped.
        for (int i = 0; i < 5; i++)
            key(LEFT);
        assertEquals(1, menu.playerCount);
        for (int i = 0; i < 30; i++)
            key(RIGHT);
        assertEquals(26, menu.playerCount);
        key(SOFT_RIGHT);
        assertEquals(GameMenu.PLAY, menu.mode);
    }

    @Test
    public void e_quitEndsTheProgram() {
        // In PLAY mode SOFT_RIGHT quits. The wait treats a RuntimeException from getDisplay as the
        // sign that the MIDlet has been destroyed.
        key(SOFT_RIGHT);
        waitUntil(() -> {
            try {
                Display.getDisplay(GameMidlet.instance);
                return false;
            } catch (RuntimeException destroyed) {
                return true;
            }
        });
    }
}
