/*
 * Shares one game run on memory stores, with tests in name order, each starting and ending in the
 * main menu. It checks level select (the offered level, its best time, its preview and the image
 * the menu and board share) and then play on the two built-in levels. Play covers stepping,
 * sliding items, switches and doors, skipping after restarts, hostile kodos, eating a red kodo,
 * and spikes. Moves go through step, which presses FIRE just after a tick in which the kodo's
 * arrow points the wanted way.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level select and single-player play; each test starts in the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SinglePlayTest extends GameDriver {
    /**
     * Direction indices in step's arrow cycle.
     */
    static final int LEFT_X = 0, DOWN_Y = 1, RIGHT_X = 2, UP_Y = 3;
    static GameMenu menu;

    @BeforeClass
    public static void startGame() throws Exception {
        menu = start();
    }

    static int[] pixels() {
        // Copies the whole screen area of Board.tileImage, row by row, with a row stride of
        // screenWidth.
        int[] pixels = new int[GameMidlet.screenWidth * GameMidlet.screenHeight];
        Board.tileImage.getRGB(pixels, 0, GameMidlet.screenWidth, 0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        return pixels;
    }

    @Test
    public void a_levelSelectOffersTheUnlockedLevelWithItsBoardAndBackReturns() throws Exception {
        key(FIRE);
        for (int i = 0; i < 3; i++)
            key(LEFT);
        key(FIRE);
        assertEquals(GameMenu.LEVELS, menu.mode);
        // With fresh stores only the first level is offered, so RIGHT wraps straight back to index
        // 0.
        assertEquals(1, GameMidlet.getSingleLevelCount());
        key(RIGHT);
        assertEquals(0, menu.selectedIndex);
        // With no clear stored, the best time text is empty.
        assertEquals("", field(menu, "bestTimeText"));
        // the preview draws the level's hostile kodo as a kodo, as play does
        DrawQueue preview = (DrawQueue) field(menu, "spriteList");
        int kodos = 0;
        for (Object cell : (BoardCell[]) field(preview, "items"))
            if (cell instanceof Enemy && ((Enemy) cell).kodo)
                kodos++;
        assertEquals(1, kodos);
        // back and forth, the menu and the board each draw afresh into the image they share
        pause(300);
        int[] board = pixels();
        key(SOFT_RIGHT);
        assertEquals(GameMenu.SETUP, menu.mode);
        pause(300);
        int striped = 0;
        // Masking with 0xffffff drops alpha, so only the colour is compared. More than half the
        // pixels in the stripe colour shows the setup screen has overwritten the board.
        for (int pixel : pixels())
            if ((pixel & 0xffffff) == GameMenu.stripeColors[0])
                striped++;
        assertTrue(striped > board.length / 2);
        key(FIRE);
        pause(300);
        // FIRE returns to level select, which redraws exactly the board captured before.
        assertArrayEquals(board, pixels());
        key(SOFT_RIGHT);
        // Two presses go back from level select through the player count screen to PLAY.
        key(SOFT_RIGHT);
        assertEquals(GameMenu.PLAY, menu.mode);
    }

    @Test
    public void b_theKodoStepsWhereItsArrowPointsButNotUpTwoLevelsNorOffTheBoard() throws Exception {
        GameCanvas2 game = playLevel(0);
        PlayerPiece kodo = game.player;
        // A key in the countdown is ignored, so turnTick is still 0 five ticks later.
        key(FIRE);
        ticks(game, 5);
        assertEquals(0, kodo.turnTick);
        // The LEFT step at the board edge and the UP step to a cell two levels higher both leave
        // the kodo at x 0, y 2.
        step(game, LEFT_X);
        step(game, UP_Y);
        assertEquals(0, kodo.x);
        assertEquals(2, kodo.y);
        step(game, DOWN_Y);
        step(game, DOWN_Y);
        assertEquals(4, kodo.y);
        // turnDir records the direction of the last step taken.
        assertEquals(DOWN_Y, kodo.turnDir);
        backToMenu();
    }

    @Test
    public void c_anItemSlidesOneCellButNotOntoAnOccupiedCell() throws Exception {
        GameCanvas2 game = playLevel(0);
        step(game, RIGHT_X);
        step(game, RIGHT_X);
        assertEquals(2, game.player.x);
        assertTrue(game.grid[3][2] instanceof HighlightItem);
        // The item at column 3 cannot slide onto the door at column 4. After the third step the
        // kodo is at x 3 and the item at column 2.
        step(game, RIGHT_X);
        assertEquals(3, game.player.x);
        assertTrue(game.grid[2][2] instanceof HighlightItem);
        assertTrue(game.grid[4][2] instanceof MarkerSprite2);
        backToMenu();
    }

    @Test
    public void d_switchesOpenAndCloseTheDoorsOfTheirColour() throws Exception {
        GameCanvas2 game = playLevel(0);
        step(game, RIGHT_X);
        step(game, UP_Y);
        assertNull(game.grid[2][1]);
        // The opened door is kept in hiddenGrid, so it can be put back when the switch is left.
        assertTrue(game.hiddenGrid[2][1] instanceof MarkerSprite2);
        step(game, UP_Y);
        // leaving the plain switch closes its door; arriving on the toggle one opens the other
        assertTrue(game.grid[2][1] instanceof MarkerSprite2);
        assertNull(game.grid[4][2]);
        step(game, DOWN_Y);
        // Stepping off the toggle switch and back onto it closes the door at column 4, row 2
        // again.
        step(game, UP_Y);
        assertTrue(game.grid[4][2] instanceof MarkerSprite2);
        backToMenu();
    }

    @Test
    public void e_afterFiveRestartsACaughtPlayerMaySkipTheLevel() throws Exception {
        GameCanvas2 game = playLevel(0);
        for (int i = 0; i < 4; i++) {
            // Each SOFT_LEFT after seven ticks restarts the level, setting its tick back below 2.
            ticks(game, 7);
            key(SOFT_LEFT);
            assertTrue(tick(game) < 2);
        }
        step(game, RIGHT_X);
        // On the fifth attempt this RIGHT and DOWN get the kodo caught. SOFT_LEFT then skips to
        // "Kodo Pit" and counts level 1 as unlocked.
        step(game, DOWN_Y);
        waitUntil(() -> !game.player.visible);
        ticks(game, 5);
        key(SOFT_LEFT);
        waitUntil(() -> current() != game);
        GameCanvas2 next = (GameCanvas2) current();
        assertEquals("Kodo Pit", next.levelName);
        assertEquals(1, GameMidlet.unlockedLevel);
        backToMenu();
    }

    @Test
    public void f_hostileKodosChaseAndCatchAndAnyKeyRetries() throws Exception {
        GameCanvas2 game = playLevel(1);
        Enemy hostile = game.enemies[1];
        assertFalse(hostile.pushable);
        ticks(game, 7);
        assertTrue(hostile.x < 5);
        step(game, RIGHT_X);
        step(game, UP_Y);
        waitUntil(() -> !game.player.visible);
        // hidden and shown again, the game goes on
        hideAndShowAsTheLoopPauses(game);
        ticks(game, 5);
        // The retry puts the player back at x 0 and the hostile kodo back at x 5.
        key(FIRE);
        waitUntil(() -> game.player.visible && game.player.x == 0);
        assertEquals(5, game.enemies[1].x);
        backToMenu();
    }

    @Test
    public void g_aRedKodoIsEaten() throws Exception {
        GameCanvas2 game = playLevel(1);
        Enemy red = game.enemies[0];
        assertTrue(red.pushable);
        step(game, RIGHT_X);
        // Stepping into the pushable enemies[0] removes it, and the player goes on to y 3.
        step(game, DOWN_Y);
        assertFalse(red.visible);
        assertTrue(game.player.visible);
        assertEquals(3, game.player.y);
        backToMenu();
    }

    @Test
    public void h_spikesWalkTheirPathsAndCatch() throws Exception {
        GameCanvas2 game = playLevel(1);
        Enemy single = game.spikes[0], whole = game.spikes[1];
        assertTrue(single.singleStep);
        assertFalse(whole.singleStep);
        ticks(game, 7);
        int y1 = single.y, y2 = whole.y;
        nextTick(game);
        // Each tick a spike moves from y to 7 - y; for example, from 2 to 5 and back.
        assertEquals(7 - y1, single.y);
        // the whole-path spike passes over the step its path blocks
        assertEquals(7 - y2, whole.y);
        for (int i = 0; i < 3; i++)
            step(game, RIGHT_X);
        // Three RIGHT steps and one DOWN put the kodo where a spike catches it within three
        // seconds.
        step(game, DOWN_Y);
        waitUntil(() -> !game.player.visible, 3000);
        backToMenu();
    }
}
