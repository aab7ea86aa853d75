/*
 * Enters the direction sequence and key 49 before setting up a three-player match. Only two pieces
 * then take keys, and the third, pieces[2], moves by itself. Its turnTick must stay put until keys
 * are assigned and through the countdown, and change only afterwards.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The direction sequence and a digit key make players computer-driven. */
public class CpuKodoTest extends GameDriver {
    @Test
    public void cpuKodosWaitForKeysAndTheCountdownThenMoveByThemselves() throws Exception {
        start();
        key(FIRE);
        for (int code : new int[] { UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT, 49 })
            key(code);
        setPlayers(3);
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        Game game = waitFor(Game.class);
        assertEquals(2, game.pieceCount);
        PlayerPiece cpu = game.pieces[2];
        int turn = cpu.turnTick;
        ticks(game, 3);
        assertEquals(turn, cpu.turnTick);
        assignKeys(game);
        ticks(game, 5);
        assertEquals(turn, cpu.turnTick);
        waitUntil(() -> cpu.turnTick != turn, 30000);
        // Its first turn comes at least six ticks after startTick.
        assertTrue(game.tick - game.startTick >= 6);
    }
}
