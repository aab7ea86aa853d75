/*
 * Shares one game run, with tests in name order, each starting and ending in the main menu. It
 * checks how many matches are offered for each player count, taking keys in turn and the
 * countdown, ramming and replay, switches and doors, and the marker that freezes the other kodo.
 * Pieces are moved through step, which presses a player's key just after a tick in which that
 * piece's arrow points the wanted way.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Match select and multiplayer play; each test starts in the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiPlayTest extends GameDriver {
    /**
     * Direction indices, as step and GameMidlet.dirX and dirY use them.
     */
    static final int DOWN_Y = 1, RIGHT_X = 2, UP_Y = 3;
    static GameMenu menu;

    @BeforeClass
    public static void startGame() throws Exception {
        menu = start();
    }

    @Test
    public void a_matchSelectOffersTheMapsWithEnoughStarts() throws Exception {
        key(FIRE);
        // Pairs of player count and matches offered: 3 for two players, 2 for three or four, and 1
        // for five up to 26.
        int[][] offered = { { 2, 3 }, { 3, 2 }, { 4, 2 }, { 5, 1 }, { 26, 1 } };
        for (int[] count : offered) {
            setPlayers(count[0]);
            key(FIRE);
            assertEquals(GameMenu.MATCHES, menu.mode);
            assertEquals(count[1], field(menu, "matchCount"));
            // LEFT from the first match wraps to the last, so the index is the count minus one;
            // for example, 2 when three matches are offered.
            key(LEFT);
            assertEquals(count[1] - 1, menu.selectedIndex);
            key(SOFT_RIGHT);
            assertEquals(GameMenu.SETUP, menu.mode);
        }
        key(SOFT_RIGHT);
    }

    @Test
    public void b_playersTakeKeysInTurnThenTheCountdownHoldsEveryone() throws Exception {
        Game game = playMatch(2, 0);
        key(49);
        waitUntil(() -> game.keysAssigned == 1);
        // A key that already holds a piece does not take a second one, so the count stays at 1.
        key(49);
        pause(500);
        assertEquals(1, game.keysAssigned);
        key(50);
        waitUntil(() -> game.keysAssigned == 2);
        int turn = game.pieces[0].turnTick;
        // Once both keys are taken, a key during the countdown does not turn piece 0 within two
        // ticks.
        key(49);
        ticks(game, 2);
        assertEquals(turn, game.pieces[0].turnTick);
        backToMenu();
    }

    @Test
    public void c_rammingKnocksTheOtherOffAndTheLastKodoWins() throws Exception {
        Game game = playMatch(2, 0);
        assignKeys(game);
        // One DOWN step rams piece 1 off the board and leaves piece 0 at y 8.
        step(game, game.pieces[0], 49, DOWN_Y);
        assertFalse(game.pieces[1].visible);
        assertEquals(8, game.pieces[0].y);
        waitUntil(() -> game.gameOverTick != -1);
        assertEquals(0, game.winner);
        assertEquals(1, game.pieces[0].wins);
        // a key straight after the end is ignored, a later one plays again with the same keys
        key(50);
        ticks(game, 1);
        assertNotEquals(-1, game.gameOverTick);
        // hidden and shown again, the results go on
        hideAndShowAsTheLoopPauses(game);
        ticks(game, 4);
        // Five ticks after the end (one plus four), a key starts a new round that keeps the
        // assigned keys and the win counts and brings piece 1 back.
        key(50);
        waitUntil(() -> game.gameOverTick == -1);
        assertTrue(game.pieces[1].visible);
        assertEquals(2, game.keysAssigned);
        assertEquals(1, game.pieces[0].wins);
        // The second round is won by piece 1, ramming upward.
        step(game, game.pieces[1], 50, UP_Y);
        waitUntil(() -> game.gameOverTick != -1);
        assertEquals(1, game.winner);
        assertEquals(1, game.pieces[1].wins);
        backToMenu();
    }

    @Test
    public void d_aSwitchOpensItsDoorAndTheClosingDoorKnocksAKodoOff() throws Exception {
        Game game = playMatch(2, 1);
        assignKeys(game);
        // Piece 0 steps onto a switch, opening the door at column 3, row 6. Piece 1 moves up into
        // row 6, and piece 0's next step takes it off the switch, so the door closes there and
        // knocks piece 1 off.
        step(game, game.pieces[0], 49, RIGHT_X);
        assertNull(game.grid[3][6]);
        step(game, game.pieces[1], 50, UP_Y);
        assertEquals(6, game.pieces[1].y);
        step(game, game.pieces[0], 49, RIGHT_X);
        assertTrue(game.grid[3][6] instanceof MarkerSprite2);
        assertFalse(game.pieces[1].visible);
        waitUntil(() -> game.winner == 0);
        backToMenu();
    }

    @Test
    public void e_theMarkerLetsOnlyItsTakerMoveForAWhile() throws Exception {
        Game game = playMatch(2, 2);
        assignKeys(game);
        MarkerSprite marker = (MarkerSprite) field(game, "marker");
        // The marker can take long to appear, so this wait allows 180 seconds.
        waitUntil(() -> marker.visible, 180000);
        PlayerPiece taker = game.pieces[0], other = game.pieces[1];
        int idle = 0;
        while (marker.visible) {
            int t = nextTick(game);
            // This is the same arrow formula step uses. For example, with turnTick 10, turnDir 2
            // and t 13, (13-10+2-1)&3 gives 0.
            int dir = (t - taker.turnTick + taker.turnDir - 1) & 3;
            int x = taker.x + GameMidlet.dirX[dir], y = taker.y + GameMidlet.dirY[dir];
            boolean free = taker.canStepTo(dir, game.map) && !(game.grid[x][y] instanceof PlayerPiece);
            // Compares Manhattan distances from the target cell and from the current cell to the
            // marker.
            boolean closer = Math.abs(marker.x - x) + Math.abs(marker.y - y) < Math.abs(marker.x - taker.x) + Math.abs(marker.y - taker.y);
            // a sidestep is taken at random, so that the walk round the other kodo falls into no cycle
            if (free && (closer || ++idle > 4 && GameMidlet.random.nextBoolean())) {
                idle = 0;
                step(game, taker, 49, dir);
            }
        }
        assertEquals(0, game.markerTaker);
        int turn = other.turnTick;
        // While the marker is held, the other player's key does not turn their piece.
        key(50);
        ticks(game, 1);
        assertEquals(turn, other.turnTick);
        waitUntil(() -> game.tick - game.markerTick > game.markerHold);
        // By step's formula at the next tick, this is where other's arrow points one tick ahead,
        // so the step is taken as soon as it is allowed.
        step(game, other, 50, (game.tick - other.turnTick + other.turnDir) & 3);
        backToMenu();
    }
}
