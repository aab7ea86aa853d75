/*
 * Runs one grid puzzle level. The level data is laid onto a 16x16 occupancy grid of solid pieces,
 * plus a hidden grid of switches and open doors that pieces stand over. A game thread runs run(),
 * which drains key events queued by handleKey through processEvents and moveHero. Once the
 * six-tick countdown is over, it also moves the chasing enemies and path-following spikes each
 * tick. Grid changes happen under the object's lock, taken by loadLevel, paint, moveHero and the
 * monster step, so restarts and redraws never see a half-done move. endTick stays -1 while the
 * level is in play and is set to a tick on a clear or a loss. Whether the player is still visible
 * tells those two outcomes apart.
 */
import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends GameScreen implements Runnable {
   /**
    * Filled by handleKey on the key thread and drained by processEvents on the game thread. Only
    * the number of entries matters, because popped values are discarded.
    */
   private EventQueue events = new EventQueue();
   public Board map;
   public LevelData level;
   public String levelName;
   public PlayerPiece player;
   public Enemy[] enemies;
   public Enemy[] spikes;
   private int levelIndex;
   public boolean running;
   private int tick;
   private int frame;
   /**
    * Solid pieces indexed [x][y]: the player, enemies, spikes, pushable items and closed doors.
    * The monster and hero moves treat a null cell as free.
    */
   public BoardCell[][] grid;
   /**
    * Things that sit under pieces: switches, and doors while open. setSwitch reads it to find a
    * switch at a cell.
    */
   public BoardCell[][] hiddenGrid;
   /**
    * Level ticks are counted from here. Ticks 0 to 5 after it are the countdown, when labels are
    * drawn and moves are refused.
    */
   private int startTick;
   private int endTick;
   private DrawQueue sprites = new DrawQueue();
   /**
    * Stays 0 until the first accepted move in processEvents, so the recorded time starts at the
    * first move rather than at load.
    */
   private long levelStartMillis;
   private long elapsedMillis;
   private String timeText;
   /**
    * loadLevel raises this on every load, including the first from the constructor. A value above
    * 4 means at least four restarts, which unlocks the skip option.
    */
   private int restartCount;
   private String bestTimeText;
   private Thread thread;
   /**
    * Set by hideNotify and cleared by the next paint, which also wakes the game thread waiting in
    * run.
    */
   private boolean paused = false;

   public GameCanvas2(LevelInfo info) {
      this.levelIndex = info.index;
      this.level = info.loadLevelData();
      this.map = info.loadMap();
      this.levelName = info.name;
      this.map.getImage();
      this.player = new PlayerPiece(0);
      this.running = true;
      this.restartCount = 0;
      // The level is built before the thread starts, so the first loop of run already sees a
      // populated grid.
      this.loadLevel();
      this.thread = new Thread(this);
      this.thread.start();
   }

   // Runs under the lock that the game thread holds while it moves pieces, so a restart never
   // lands halfway through a move.
   public synchronized void loadLevel() {
      ++this.restartCount;
      // Zero means "not started", and processEvents restarts the timer at the next move.
      this.levelStartMillis = 0L;
      this.tick = 0;
      this.frame = 0;
      // Fresh grids drop every piece of the last attempt. All level coordinates must lie in 0..15
      // or the writes below throw.
      this.grid = new BoardCell[16][16];
      this.hiddenGrid = new BoardCell[16][16];
      this.startTick = 0;
      // -1 puts the level in play, and startTick 0 with tick 0 restarts the six-tick countdown.
      this.endTick = -1;
      this.sprites.clear();
      int startX = this.level.startX;
      int startY = this.level.startY;
      this.player.x = startX;
      this.player.y = startY;
      this.player.visible = true;
      // turnDir 0 and turnTick 0 make the first move's heading depend only on how many ticks pass
      // before it.
      this.player.turnDir = 0;
      this.player.turnTick = 0;
      this.player.moveQueued = false;
      this.grid[startX][startY] = this.player;
      this.sprites.add(this.player);
      // enemyY and enemyPushable are read with the same index, so they must be at least as long as
      // enemyX.
      this.enemies = new Enemy[this.level.enemyX.length];

      for(int i = 0; i < this.enemies.length; ++i) {
         this.enemies[i] = new Enemy(true);
         this.enemies[i].pushable = this.level.enemyPushable[i];
         int ex = this.level.enemyX[i];
         int ey = this.level.enemyY[i];
         this.enemies[i].x = ex;
         this.enemies[i].y = ey;
         this.enemies[i].visible = true;
         this.grid[ex][ey] = this.enemies[i];
         this.sprites.add(this.enemies[i]);
      }

      this.spikes = new Enemy[this.level.spikeX.length];

      for(int i = 0; i < this.spikes.length; ++i) {
         this.spikes[i] = new Enemy(false);
         this.spikes[i].pushable = false;
         // A single-step spike tries only its current path step each tick. The others may skip
         // blocked steps, as the monster loop in run shows.
         this.spikes[i].singleStep = this.level.spikeSingleStep[i];
         this.spikes[i].pathIndex = 0;
         int bx = this.level.spikeX[i];
         int by = this.level.spikeY[i];
         this.spikes[i].x = bx;
         this.spikes[i].y = by;
         this.spikes[i].visible = true;
         this.grid[bx][by] = this.spikes[i];
         this.sprites.add(this.spikes[i]);
      }

      // The goal is only drawn, never put in grid, so it never blocks a piece. moveHero detects a
      // clear by comparing coordinates.
      BoardCell goalSprite = new StatusIcon();
      goalSprite.x = this.level.goalX;
      goalSprite.y = this.level.goalY;
      goalSprite.visible = true;
      this.sprites.add(goalSprite);

      for(int i = 0; i < this.level.itemX.length; ++i) {
         BoardCell itemSprite = new HighlightItem();
         itemSprite.visible = true;
         itemSprite.x = this.level.itemX[i];
         itemSprite.y = this.level.itemY[i];
         this.sprites.add(itemSprite);
         // Items go into grid so they block monsters and can be pushed or swapped by moveHero.
         this.grid[itemSprite.x][itemSprite.y] = itemSprite;
      }

      // Three colors. Each has its own arrays of doors and switches, and a switch's toggleDoors is
      // handed this canvas.
      for(int colorIndex = 0; colorIndex < 3; ++colorIndex) {
         for(int j = 0; j < this.level.doorX[colorIndex].length; ++j) {
            MarkerSprite2 door = new MarkerSprite2(colorIndex);
            door.visible = true;
            door.x = this.level.doorX[colorIndex][j];
            door.y = this.level.doorY[colorIndex][j];
            this.sprites.add(door);
            door.closed = this.level.doorClosed[colorIndex][j];
            // Closed doors block by sitting in grid. Open ones wait in hiddenGrid, so pieces can
            // pass over them.
            if (door.closed) {
               this.grid[door.x][door.y] = door;
            } else {
               this.hiddenGrid[door.x][door.y] = door;
            }
         }

         for(int j = 0; j < this.level.switchX[colorIndex].length; ++j) {
            TokenCell token = new TokenCell(colorIndex);
            token.visible = true;
            token.x = this.level.switchX[colorIndex][j];
            token.y = this.level.switchY[colorIndex][j];
            token.toggles = this.level.switchToggles[colorIndex][j];
            this.sprites.add(token);
            // Switches always sit in hiddenGrid, under whatever piece stands on them.
            this.hiddenGrid[token.x][token.y] = token;
         }
      }

   }

   public synchronized void paint(Graphics g) {
      // Records the repaint time in GameMidlet.lastRepaintTime.
      GameMidlet.lastRepaintTime = System.currentTimeMillis();
      if (this.paused) {
         this.paused = false;
         synchronized(this) {
            this.notifyAll();
         }
      }

      // Resets the clip first because the countdown label below narrows it to the 128x128 board.
      g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
      g.drawImage(this.map.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
      this.sprites.draw(g, this.frame, this.tick, this.map);
      // A clear, because endTick is set while the player is still visible. For example, at frame 2
      // the ghost with i = 1 is drawn at boardX + 24 (20 + 4 + 3 % 3) and boardY + 29 (20 + 3 * (3
      // % 6)).
      if (this.player.visible && this.endTick != -1) {
         for(int i = 0; i < 6; ++i) {
            int ghostX = GameMidlet.boardX + i * 20 + 4 + (this.frame + i) % 3;
            int ghostY = GameMidlet.boardY + 20 + 3 * ((this.frame + i) % 6);
            this.player.draw(g, this.frame, this.tick, ghostX, ghostY);
         }

         // boardX + 64 - width / 2 centers the text on the 128-pixel-wide board. The same formula
         // is used for every centered line here.
         GameMidlet.smallFont.drawString(g, "LEVEL CLEARED", GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth("LEVEL CLEARED") / 2, 30);
         GameMidlet.smallFont.drawString(g, this.bestTimeText, GameMidlet.screenWidth - 3 - GameMidlet.smallFont.stringWidth(this.bestTimeText), 3);
         GameMidlet.smallFont.drawString(g, this.timeText, GameMidlet.screenWidth - 3 - GameMidlet.smallFont.stringWidth(this.timeText), 14);
      }

      if (!this.player.visible) {
         GameMidlet.smallFont.drawString(g, "OH NO", GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth("OH NO") / 2, 30);
      }

      // Countdown phase. Each label lasts two ticks, so an offset of 3 selects countdownLabels[1].
      // Its y scrolls with the frame as 30 + (2 * frame) % (screenHeight - 50).
      int labelIndex = this.tick - this.startTick;
      if (labelIndex >= 0 && labelIndex < 6) {
         String title = GameMidlet.toUpperText(this.levelName);
         GameMidlet.smallFont.drawString(g, title, GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth(title) / 2, 3);
         int idx = labelIndex / 2;
         g.setClip(GameMidlet.boardX, GameMidlet.boardY, 128, 128);
         GameMidlet.smallFont.drawString(g, GameMidlet.countdownLabels[idx], GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth(GameMidlet.countdownLabels[idx]) / 2, 30 + 2 * this.frame % (GameMidlet.screenHeight - 50));
      }

      // The direction arrow is drawn only while moves are accepted, that is during play and after
      // the countdown.
      if (this.player.visible && this.endTick == -1 && this.tick - this.startTick >= 6) {
         this.map.drawCell(g, this.player.arrow, this.frame, this.tick);

      }

      // These banner conditions are the same ones handleKey tests for key -6, so each label
      // matches what that key does. Change both together.
      if (this.player.visible && this.endTick == -1 && this.tick - this.startTick >= 6) {
         GameMidlet.drawLeftBanner(g, "RESTART");
      } else if (this.player.visible && this.endTick != -1 && this.tick - this.endTick > 3) {
         GameMidlet.drawLeftBanner(g, "PLAY AGAIN");
         if (this.levelIndex != -1) {
            if (this.levelIndex + 1 < GameMidlet.singleLevels.length) {
               GameMidlet.smallFont.drawString(g, "PRESS ANY KEY TO", GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth("PRESS ANY KEY TO") / 2, GameMidlet.screenHeight - 37);
               GameMidlet.smallFont.drawString(g, "PLAY NEXT LEVEL", GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth("PLAY NEXT LEVEL") / 2, GameMidlet.screenHeight - 26);
            } else {
               GameMidlet.smallFont.drawString(g, "YOU ARE NOW", GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth("YOU ARE NOW") / 2, GameMidlet.screenHeight - 37);
               GameMidlet.smallFont.drawString(g, "A KODO MASTER", GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth("A KODO MASTER") / 2, GameMidlet.screenHeight - 26);
            }
         }
      } else if (!this.player.visible && this.endTick != -1 && this.tick - this.endTick > 3) {
         GameMidlet.smallFont.drawString(g, "PRESS ANY KEY TO", GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth("PRESS ANY KEY TO") / 2, GameMidlet.screenHeight - 37);
         GameMidlet.smallFont.drawString(g, "RETRY", GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth("RETRY") / 2, GameMidlet.screenHeight - 26);
         // A skip appears only after more than four loads, for an indexed level that has a next
         // one. These are the same checks handleKey makes before calling nextLevel.
         if (this.restartCount > 4 && this.levelIndex != -1 && this.levelIndex + 1 < GameMidlet.singleLevels.length) {
            GameMidlet.drawLeftBanner(g, "SKIP LEVEL");
         }
      }

      GameMidlet.drawRightBanner(g, "BACK");

      GameMidlet.drawBorder(g);
   }

   /**
    * Each loop pass is one tick. Input is polled three times with two 200 ms sleeps between, so
    * frame advances twice per tick and tick once. When running is false the method returns, and
    * handleKey and nextLevel join on it.
    */
   public void run() {
      while(true) {
         if (this.running) {
            if (this.paused) {
               synchronized(this) {
                  try {
                     // the flag is read again under the lock, so a paint just before the wait is not missed
                     while(this.paused) {
                        this.wait();
                     }
                  } catch (InterruptedException wakeEx) {
                  }
               }
            }

            // Polling between the sleeps lets a press take effect within about 200 ms instead of
            // waiting for the tick.
            this.processEvents();
            GameMidlet.repaintThrottled(this);
            ++this.frame;

            try {
               Thread.sleep(200L);
            } catch (InterruptedException sleepEx) {
               sleepEx.printStackTrace();
            }

            this.processEvents();
            GameMidlet.repaintThrottled(this);
            ++this.frame;

            try {
               Thread.sleep(200L);
            } catch (InterruptedException sleepEx) {
               sleepEx.printStackTrace();
            }

            this.processEvents();
            // The tick advances before a deferred move runs. That move then turns using the new
            // tick, which is why processEvents deferred it.
            ++this.tick;
            if (this.player.moveQueued && this.player.visible) {
               this.player.moveQueued = false;
               this.moveHero();
            }

            // Monsters move only after the countdown and while the level is in play. The lock
            // keeps loadLevel, paint and moveHero out of the middle of their moves.
            if (this.tick - this.startTick >= 6 && this.endTick == -1) {
               synchronized(this) {
                  int targetX;
                  int targetY;
                  Enemy mover;
                  BoardCell occupant;
                  int dir;
                  int nx;
                  int ny;
                  // Each enemy chases the player, trying the vertical axis first. It takes
                  // direction 3 if the player has a smaller y, then 1 for a larger y, 0 for a
                  // smaller x and 2 for a larger x. It takes the first of these whose cell is
                  // empty or holds the player. For example, an enemy at (5,5) chasing a player at
                  // (2,2) whose direction 3 is blocked skips 1 and goes 0.
                  for(int i = 0; i < this.enemies.length; ++i) {
                     mover = this.enemies[i];
                     if (mover.visible) {
                        occupant = null;
                        dir = -1;
                        targetX = 0;
                        targetY = 0;
                        if (this.player.y < mover.y && mover.canStepTo(3, this.map)) {
                           nx = mover.x + GameMidlet.dirX[3];
                           ny = mover.y + GameMidlet.dirY[3];
                           occupant = this.grid[nx][ny];
                           if (occupant == null || occupant instanceof PlayerPiece) {
                              dir = 3;
                              targetX = nx;
                              targetY = ny;
                           }
                        }

                        if (dir == -1 && this.player.y > mover.y && mover.canStepTo(1, this.map)) {
                           nx = mover.x + GameMidlet.dirX[1];
                           ny = mover.y + GameMidlet.dirY[1];
                           occupant = this.grid[nx][ny];
                           if (occupant == null || occupant instanceof PlayerPiece) {
                              dir = 1;
                              targetX = nx;
                              targetY = ny;
                           }
                        }

                        if (dir == -1 && this.player.x < mover.x && mover.canStepTo(0, this.map)) {
                           nx = mover.x + GameMidlet.dirX[0];
                           ny = mover.y + GameMidlet.dirY[0];
                           occupant = this.grid[nx][ny];
                           if (occupant == null || occupant instanceof PlayerPiece) {
                              dir = 0;
                              targetX = nx;
                              targetY = ny;
                           }
                        }

                        if (dir == -1 && this.player.x > mover.x && mover.canStepTo(2, this.map)) {
                           nx = mover.x + GameMidlet.dirX[2];
                           ny = mover.y + GameMidlet.dirY[2];
                           occupant = this.grid[nx][ny];
                           if (occupant == null || occupant instanceof PlayerPiece) {
                              dir = 2;
                              targetX = nx;
                              targetY = ny;
                           }
                        }

                        // The order matters. The old cell is cleared and its switch released
                        // before the target's switch is pressed. The occupant is then removed (no
                        // effect when null), and hiding the player this way is how an enemy
                        // catches it.
                        if (dir != -1) {
                           this.removeSprite(mover);
                           this.setSwitch(mover.x, mover.y, false);
                           this.setSwitch(targetX, targetY, true);
                           this.removeSprite(occupant);
                           this.placeSprite(mover, targetX, targetY);
                           if (occupant == this.player) {
                              GameMidlet.playSound(0);
                           }
                        }
                     }
                  }

                  // A spike steps along spikePaths[i], moving at most once per tick because of the
                  // break. A non-single-step spike that is blocked advances pathIndex and tries
                  // the next direction, up to one full lap. For example, with the path [0,2] and
                  // direction 0 blocked, it moves by direction 2 and pathIndex wraps back to 0. A
                  // single-step spike that is blocked keeps its pathIndex and waits.
                  for(int i = 0; i < this.spikes.length; ++i) {
                     mover = this.spikes[i];
                     if (mover.visible) {
                        int moveCount = 1;
                        if (!mover.singleStep) {
                           moveCount = this.level.spikePaths[i].length;
                        }

                        for(int step = 0; step < moveCount; ++step) {
                           int moveDir = this.level.spikePaths[i][mover.pathIndex];
                           if (mover.canStepTo(moveDir, this.map)) {
                              targetX = mover.x + GameMidlet.dirX[moveDir];
                              targetY = mover.y + GameMidlet.dirY[moveDir];
                              occupant = this.grid[targetX][targetY];
                              if (occupant == null || occupant instanceof PlayerPiece) {
                                 if (occupant == this.player) {
                                    GameMidlet.playSound(0);
                                 }

                                 this.removeSprite(mover);
                                 this.setSwitch(mover.x, mover.y, false);
                                 this.setSwitch(targetX, targetY, true);
                                 this.removeSprite(occupant);
                                 this.placeSprite(mover, targetX, targetY);
                                 mover.pathIndex = (mover.pathIndex + 1) % this.level.spikePaths[i].length;
                                 break;
                              }
                           }

                           if (!mover.singleStep) {
                              mover.pathIndex = (mover.pathIndex + 1) % this.level.spikePaths[i].length;
                           }
                        }
                     }
                  }
               }
            }

            // A loss is recorded once: endTick takes the first tick that finds the player hidden
            // while the level is still in play.
            if (this.player.visible || this.endTick != -1) {
               continue;
            }

            this.endTick = this.tick;
            continue;
         }

         return;
      }
   }

   public void processEvents() {
      // Each pending entry is one press. Presses during a cleared or lost state are drained and
      // dropped.
      while(this.events.hasPending()) {
         this.events.pop();
         PlayerPiece hero = this.player;
         if (hero.visible && this.endTick == -1) {
            if (this.levelStartMillis == 0L) {
               this.levelStartMillis = System.currentTimeMillis();
            }

            // The hero turns at most once per tick. A second press in the same tick sets
            // moveQueued, and run performs it after the next tick++. Further presses in that tick
            // collapse into that one queued move.
            if (hero.turnTick != this.tick) {
               this.moveHero();
            } else {
               hero.moveQueued = true;
            }
         }
      }

   }

   public void finishLevel() {
      // Measured from the first move. The int casts below hold for runs shorter than about 24
      // days.
      this.elapsedMillis = System.currentTimeMillis() - this.levelStartMillis;
      // A level with index -1 has its time stored under its name. An indexed level passes a null
      // key and is stored by index. The returned value is shown as the best time.
      String key = this.levelIndex == -1 ? this.levelName : null;
         int bestMs = GameMidlet.storeMinimumInt(this.levelIndex, key, (int)this.elapsedMillis);
         this.timeText = GameMidlet.formatTime((int)this.elapsedMillis);
         this.bestTimeText = GameMidlet.formatTime(bestMs);

      // The player stays visible here, so paint and handleKey read this as a clear, not a loss.
      this.endTick = this.tick;
      if (this.levelIndex != -1) {
         this.unlockNextLevel();
      }

   }

   public void unlockNextLevel() {
      // Only raises the unlocked level, and only when a next level exists. For example, index 2
      // with unlockedLevel 1 and five levels sets it to 3 and saves.
      if (this.levelIndex + 1 < GameMidlet.singleLevels.length && this.levelIndex + 1 > GameMidlet.unlockedLevel) {
         GameMidlet.unlockedLevel = this.levelIndex + 1;
         GameMidlet.saveUnlockedLevel();
      }

   }

   public void removeSprite(BoardCell sprite) {
      if (sprite != null) {
         sprite.visible = false;
         sprite.removedFrame = this.frame;
         // Clears the cell at the sprite's current coordinates, so callers must remove a sprite
         // before changing its x and y.
         this.grid[sprite.x][sprite.y] = null;
         this.sprites.dirty = true;
      }

   }

   public void placeSprite(BoardCell sprite, int x, int y) {
      sprite.visible = true;
      sprite.removedFrame = -1;
      sprite.x = x;
      sprite.y = y;
      // Overwrites the cell without checking it, so callers test that the cell is null before
      // placing.
      this.grid[sprite.x][sprite.y] = sprite;
      this.sprites.dirty = true;
   }

   public synchronized void moveHero() {
      PlayerPiece hero = this.player;
      // the heading turns a quarter step for every tick since the last move
      int dir = this.tick - hero.turnTick + hero.turnDir - 1 & 3;
      // The heading and turn tick are updated even when the step below is blocked, so a blocked
      // press still turns the hero.
      hero.turnTick = this.tick;
      hero.turnDir = dir;
      if (hero.canStepTo(dir, this.map)) {
         int nx = hero.x + GameMidlet.dirX[dir];
         int ny = hero.y + GameMidlet.dirY[dir];
         BoardCell occupant = this.grid[nx][ny];
         // Stepping into an enemy hides the hero. A pushable enemy is destroyed and the hero takes
         // its cell if it is then empty. A non-pushable one leaves the hero hidden, which run
         // records as a loss.
         if (occupant instanceof Enemy) {
            GameMidlet.playSound(0);
            this.removeSprite(hero);
            this.setSwitch(hero.x, hero.y, false);
            hero.x = nx;
            hero.y = ny;
            if (((Enemy)occupant).pushable) {
               this.removeSprite(occupant);
               this.setSwitch(nx, ny, true);
               if (this.grid[nx][ny] == null) {
                  this.placeSprite(hero, nx, ny);
               }
            }
            GameMidlet.repaintThrottled(this);
         } else if (occupant instanceof HighlightItem) {
            // The item's far cell, computed before hero.x changes. For example, a hero at (3,4)
            // pushing an item at (4,4) sends it to (5,4).
            int beyondX = 2 * nx - hero.x;
            int beyondY = 2 * ny - hero.y;
            // The push needs the far cell to be on the board, at the item's height and empty.
            // Otherwise a same-height step swaps the hero and the item.
            if (beyondX >= 0 && beyondY >= 0 && beyondX < 16 && beyondY < 16 && this.map.heights[beyondX][beyondY] == this.map.heights[nx][ny] && this.grid[beyondX][beyondY] == null) {
               this.removeSprite(hero);
               this.removeSprite(occupant);
               // Both old cells release their switches before the two new cells press theirs, so a
               // switch that is left and reentered in one move sees off then on.
               this.setSwitch(hero.x, hero.y, false);
               this.setSwitch(occupant.x, occupant.y, false);
               this.setSwitch(nx, ny, true);
               this.setSwitch(beyondX, beyondY, true);
               hero.x = nx;
               hero.y = ny;
               // A piece is placed back only if its cell is still empty after the switches run. A
               // hero left hidden here counts as lost in run.
               if (this.grid[nx][ny] == null) {
                  this.placeSprite(hero, nx, ny);
               }

               if (this.grid[beyondX][beyondY] == null) {
                  this.placeSprite(occupant, beyondX, beyondY);
               }
               GameMidlet.repaintThrottled(this);
            } else if (this.map.heights[nx][ny] == this.map.heights[hero.x][hero.y]) {
               this.removeSprite(hero);
               this.removeSprite(occupant);
               this.placeSprite(occupant, hero.x, hero.y);
               this.placeSprite(hero, nx, ny);
               GameMidlet.repaintThrottled(this);
            }
         } else if (occupant instanceof MarkerSprite2) {
            // a closed door: the kodo turns but does not step
         } else if (occupant == null) {
            this.removeSprite(hero);
            this.setSwitch(hero.x, hero.y, false);
            hero.x = nx;
            hero.y = ny;
            if (this.grid[nx][ny] == null) {
               this.setSwitch(nx, ny, true);
               this.placeSprite(hero, nx, ny);
            }
            GameMidlet.repaintThrottled(this);
         }

         // The goal is checked after every step attempt, since the goal is not in grid.
         if (hero.x == this.level.goalX && hero.y == this.level.goalY) {
            GameMidlet.playSound(1);
            this.finishLevel();
         }
         return;
      }
   }

   public void setSwitch(int x, int y, boolean on) {
      // Only a TokenCell in hiddenGrid reacts, so calls on plain cells are harmless.
      BoardCell sprite = this.hiddenGrid[x][y];
      if (sprite instanceof TokenCell) {
         TokenCell token = (TokenCell)sprite;
         // A toggling switch flips on each press and ignores release. A plain switch follows the
         // on flag and calls toggleDoors only when its state changes. For example, a release from
         // pressed toggles the doors once, and a second release does nothing.
         if (token.toggles) {
            if (on) {
               token.pressed = !token.pressed;
               token.toggleDoors(this);
            }
         } else if (token.pressed != on) {
            token.pressed = on;
            token.toggleDoors(this);
         }
      }

   }

   public void nextLevel() {
      // Stops and joins this game thread before the next canvas starts its own, so two game
      // threads never run.
      this.running = false;
      try {
         this.thread.join();
      } catch (InterruptedException joinEx) {
      }

      this.unlockNextLevel();
      GameCanvas2 nextScreen = new GameCanvas2(GameMidlet.singleLevels[this.levelIndex + 1]);
      GameMidlet.showScreen(nextScreen);
   }

   public void handleKey(int keyCode, boolean repeated) {
      // Auto-repeated keys are ignored, so holding a key does not queue several moves.
      if (!repeated) {
         // Key -7 goes with the BACK banner drawn on the right.
         if (keyCode == -7) {
            this.running = false;

            try {
               this.thread.join();
            } catch (InterruptedException e) {
            }

            GameMidlet.showScreen(new GameMenu());
         } else if (keyCode == -6) {
            if (this.player.visible && this.endTick == -1 && this.tick - this.startTick >= 6) {
               this.loadLevel();
            } else if (this.player.visible && this.endTick != -1 && this.tick - this.endTick > 3) {
               this.loadLevel();
            } else if (!this.player.visible && this.endTick != -1 && this.tick - this.endTick > 3 && this.restartCount > 4 && this.levelIndex != -1 && this.levelIndex + 1 < GameMidlet.singleLevels.length) {
               this.nextLevel();
            }
         } else if (this.endTick != -1) {
            if (this.player.visible && this.endTick != -1 && this.tick - this.endTick > 3) {
               if (this.levelIndex != -1 && this.levelIndex + 1 < GameMidlet.singleLevels.length) {
                  this.nextLevel();
               }
            } else if (!this.player.visible && this.endTick != -1 && this.tick - this.endTick > 3) {
               this.loadLevel();
            }
         } else if (this.tick - this.startTick >= 6) {
            this.events.push(0);
         }
      }
   }

   public void hideNotify() {
      // The game thread blocks at the start of its next pass until paint runs.
      this.paused = true;
   }
}
