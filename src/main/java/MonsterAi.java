public class MonsterAi implements Runnable {
   private Game level;
   private int index;
   private PlayerPiece piece;

   public MonsterAi(int index, Game level) {
      this.index = index;
      this.level = level;
      this.piece = level.pieces[index];
      new Thread(this).start();
   }

   public void run() {
      try {
         while(true) {
            if (this.level.running) {
               if (this.level.paused) {
                  synchronized(this.level) {
                     // read again under the lock, so a paint just before the wait is not missed
                     while(this.level.paused) {
                        this.level.wait();
                     }
                  }
               }

               if (!this.level.pieces[this.index].visible || this.level.keysAssigned != this.level.pieceCount || this.level.gameOverTick >= 0 && this.level.tick - this.level.gameOverTick > 3 || this.level.gameOverTick >= 0 || this.level.tick - this.level.startTick < 6) {
                  Thread.sleep((long)GameMidlet.randomInt(100, 200));
                  continue;
               }

               int facing = this.piece.arrow.direction & 3;
               if (!this.piece.canStepTo(facing, this.level.map)) {
                  Thread.sleep((long)GameMidlet.randomInt(200, 400));
                  continue;
               }

               boolean blockedTowardTarget = false;

               for(int i = 0; i < this.level.pieces.length; ++i) {
                  if (i != this.index) {
                     BoardCell other = this.level.pieces[i];
                     if (other.visible) {
                        if (facing == 0 && this.piece.x > other.x) {
                           blockedTowardTarget = true;
                           break;
                        }

                        if (facing == 2 && this.piece.x < other.x) {
                           blockedTowardTarget = true;
                           break;
                        }

                        if (facing == 1 && this.piece.y < other.y) {
                           blockedTowardTarget = true;
                           break;
                        }

                        if (facing == 3 && this.piece.y > other.y) {
                           blockedTowardTarget = true;
                           break;
                        }
                     }
                  }
               }

               int roll = GameMidlet.randomInt(0, 100);
               if ((!blockedTowardTarget || roll >= 75) && (blockedTowardTarget || roll < 75) || this.level.tick - this.level.lastHazardTick <= this.level.hazardDelay && this.level.lastMovedPiece != this.index) {
                  Thread.sleep((long)GameMidlet.randomInt(200, 400));
                  continue;
               }

               if (this.piece.turnTick != this.level.tick) {
                  this.level.movePiece(this.index);
               } else if (!this.piece.moveQueued) {
                  // the other monsters' threads queue into the same list
                  synchronized(this.level) {
                     this.level.pendingPieces[this.level.pendingCount++] = this.index;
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
