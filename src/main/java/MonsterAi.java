/**
 * Drives one computer-controlled piece of a Game on its own thread, started by the constructor.
 * While game.running is set, it waits on the game object during a pause and otherwise decides
 * every 100 to 400 ms whether to step its piece forward. The step goes through game.movePiece, or
 * is queued in pendingPieces when the piece already turned this tick.
 */
public class MonsterAi implements Runnable {
   private Game game;
   private int index;
   private PlayerPiece piece;

   public MonsterAi(int index, Game game) {
      this.index = index;
      this.game = game;
      this.piece = game.pieces[index];
      new Thread(this).start();
   }

   public void run() {
      try {
         while(true) {
            if (this.game.running) {
               if (this.game.paused) {
                  synchronized(this.game) {
                     // read again under the lock, so a paint just before the wait is not missed
                     while(this.game.paused) {
                        this.game.wait();
                     }
                  }
               }

               // Idles while its piece is hidden, while not every piece has a key assigned, once
               // the game is over, or during the six-tick countdown.
               if (!this.game.pieces[this.index].visible || this.game.keysAssigned != this.game.pieceCount || this.game.gameOverTick >= 0 && this.game.tick - this.game.gameOverTick > 3 || this.game.gameOverTick >= 0 || this.game.tick - this.game.startTick < 6) {
                  Thread.sleep((long)GameMidlet.randomInt(100, 200));
                  continue;
               }

               // A piece can step only in the direction its arrow faces, and a blocked one waits.
               int facing = this.piece.arrow.direction & 3;
               if (!this.piece.canStepTo(facing, this.game.map)) {
                  Thread.sleep((long)GameMidlet.randomInt(200, 400));
                  continue;
               }

               boolean targetAhead = false;

               // A target is ahead when any other visible piece lies on the facing side along that
               // axis. For example, facing 0 means another piece has a smaller x.
               for(int i = 0; i < this.game.pieces.length; ++i) {
                  if (i != this.index) {
                     BoardCell other = this.game.pieces[i];
                     if (other.visible) {
                        if (facing == 0 && this.piece.x > other.x) {
                           targetAhead = true;
                           break;
                        }

                        if (facing == 2 && this.piece.x < other.x) {
                           targetAhead = true;
                           break;
                        }

                        if (facing == 1 && this.piece.y < other.y) {
                           targetAhead = true;
                           break;
                        }

                        if (facing == 3 && this.piece.y > other.y) {
                           targetAhead = true;
                           break;
                        }
                     }
                  }
               }

               int roll = GameMidlet.randomInt(0, 100);
               // A roll below 75 is needed to step when a target is ahead, and one of 75 or more
               // when none is. The piece also holds still for markerHold ticks after markerTick
               // unless it is the markerTaker.
               if ((!targetAhead || roll >= 75) && (targetAhead || roll < 75) || this.game.tick - this.game.markerTick <= this.game.markerHold && this.game.markerTaker != this.index) {
                  Thread.sleep((long)GameMidlet.randomInt(200, 400));
                  continue;
               }

               // Pieces turn at most once per tick, the same rule the single-player canvas uses. A
               // later decision in the same tick is queued once through moveQueued.
               if (this.piece.turnTick != this.game.tick) {
                  this.game.movePiece(this.index);
               } else if (!this.piece.moveQueued) {
                  // the other monsters' threads queue into the same list
                  synchronized(this.game) {
                     this.game.pendingPieces[this.game.pendingCount++] = this.index;
                  }
                  this.piece.moveQueued = true;
               }

               Thread.sleep((long)GameMidlet.randomInt(200, 400));
               continue;
            }

            return;
         }
      } catch (InterruptedException interruptedException) {
      }
   }
}
