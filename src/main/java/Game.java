/*
 * Runs a multi-player board round on its own thread and draws it. The constructor builds the
 * pieces from MapData, calls reset to lay out the grids and sprites, then starts the loop. Key
 * events come in through handleKey(int, boolean) into a queue that the loop drains on its own
 * thread, so moves, grid changes and repaint requests all happen there; paint and the move step
 * share the object lock. A round passes through key assignment, a six-tick countdown, play and a
 * results screen, and any key after the results restarts it through reset.
 */
import javax.microedition.lcdui.Graphics;

public class Game extends GameScreen implements Runnable {

	/**
	 * Game ticks elapsed; advances once per pass of the game loop
	 */
	public int tick;
	
	/**
	 * Animation frame counter; advances twice per pass of the game loop
	 */
	private int frame;
	
	/** The current game map */
	public Board map;
	
	/** The current level data */
	public MapData levelData;

	/** Whether or not the program is currently running */
	public boolean running;
	
	/** The player pieces on the board */
	public PlayerPiece[] pieces;
	
	/** The marker sprite that is placed at random on the board */ 
	private MarkerSprite marker;
	
	/** The piece used to draw the results screen */
	private PlayerPiece resultPiece = new PlayerPiece(0);
	
	/** The active sprites in use */
	private DrawQueue spriteList = new DrawQueue();
	
	/** The current number of player pieces (before the monsters) */
	public int pieceCount;
	
	/** The grid of pieces; used for check for potential collisions */
	public BoardCell[][] grid;
	
	/** The grid of levers/doors; to check for collisions and enabling/disabling doors */
	public BoardCell[][] hiddenGrid;
	
	/** The winning piece, or -1 while the round is undecided */
	public int winner;
	
	/** The tick at which all keys were assigned */
	public int startTick;
	
	/** The tick at which the marker was last taken */
	public int markerTick;
	
	/** The piece that last took the marker */
	public int markerTaker;
	
	/** How many ticks only the piece that took the marker may move */
	public int markerHold;
	
	/** How many keys have been recognized and assigned */
	public int keysAssigned;
		
	/** The thread's incoming key queue */
	private EventQueue keyQueue = new EventQueue();
	
	/** Whether or not we are currently paused due to focus events */
	public boolean paused = false;
	
	/** The key -> piece map used for faster lookup of the key */
	private int[] keyToPiece = new int[512];

	/** The number of queued moves */
	public int pendingCount = 0;
	
	/**
	 * Indices of pieces whose move is queued for the next tick; only the first pendingCount
	 * entries are live. The array is sized to the piece count, which is enough because a piece's
	 * moveQueued flag lets it be queued only once.
	 */
	public int[] pendingPieces;
	
	/** The tick at which the round ended, or -1 */
	public int gameOverTick;

	/**
	 * Constructor; creates a game state with the given params
	 * @param pieceCount number of user-input playable pieces
	 * @param cpuCount number of CPU-moved monsters
	 * @param level the level to load
	 */
	public Game(int pieceCount, int cpuCount, LevelData2 level) {

		// set current number of pieces on the board
		this.pieceCount = pieceCount;
		// running must be set before the MonsterAi threads start, as they end once they find it false
		running = true;
		
		// The resultPiece is drawn directly by paint, not through spriteList, so it is made
		// visible once here.
		resultPiece.visible = true;
		
		// load the map data
		this.levelData = level.loadLevelData();
		// levelData must be loaded before reset runs, since reset reads each piece's start cell
		// from startX and startY.
		this.map = level.loadMap();
		
		// construct all of the pieces on the board
		pieces = new PlayerPiece[pieceCount + cpuCount];
		pendingPieces = new int[pieceCount + cpuCount];

		for(int index = 0; index < pieceCount + cpuCount; index++) {
			
			// construct player pieces
			pieces[index] = new PlayerPiece(index);

			// construct AI pieces
			if(index >= pieceCount) {
				// Pieces at index pieceCount and above get a MonsterAi built with this game; the
				// object is not kept here.
				new MonsterAi(index, this);
			}
		}
		
		// no keys assigned yet
		keysAssigned = 0;
		
		// construct the marker sprite
		marker = new MarkerSprite();
		
		// initialize the board
		reset();
		
		// spawn thread
		(new Thread(this)).start();
	}

	/**
	 * Resets the board to its initial state
	 */
	public synchronized void reset() {
		
		// recreate grid
		tick = 0;
		// startTick returning to 0 together with tick replays the six-tick countdown; keysAssigned
		// and keyToPiece are left alone, so a restarted round skips key assignment.
		startTick = 0;
		// -100 puts the last marker pick-up far in the past, so at the start of a round every
		// piece passes the tick - markerTick > markerHold test for any markerHold under 100.
		markerTick = -100;
		// paint shows the results screen only once this is set.
		gameOverTick = -1;
		frame = 0;
		
		winner = -1;
		
		// Both grids are 16 by 16, matching the board's heights; grid holds what movePiece finds
		// in the target cell, hiddenGrid holds the switches and doors that pieces stand over.
		grid = new BoardCell[16][];
		hiddenGrid = new BoardCell[16][];
		for(int i = 0; i < 16; i++) {
			grid[i] = new BoardCell[16];
			hiddenGrid[i] = new BoardCell[16];
		}
		
		spriteList.clear();
		
		marker.x = 0;
		marker.y = 0;
		marker.visible = false;
		// The marker stays in the draw list all round and is only shown or hidden; gameLoop places
		// it.
		spriteList.add(marker);
		
		// place all the player pieces on the grid
		for (int index = 0; index < pieces.length; index++) {

			int x = levelData.startX[index];
			int y = levelData.startY[index];

			pieces[index].x = x;
			pieces[index].y = y;
			pieces[index].visible = true;
			// A random negative turnTick staggers each piece's first direction, because movePiece
			// turns a piece by the ticks elapsed since turnTick.
			pieces[index].turnTick = -GameMidlet.randomInt(0, 3);
			pieces[index].turnDir = 0;
			pieces[index].moveQueued = false;
			
			grid[x][y] = pieces[index];
			
			spriteList.add(pieces[index]);
		}
		
		// construct the levers/doors on the hiddenGrid, layer-by-layer
		for (int layer = 0; layer < 3; layer++) {
			
			// doorX and doorY give each MarkerSprite2's x and y; when closed it
			// goes into grid, the same grid movePiece reads for the target cell, otherwise into
			// hiddenGrid under the pieces.
			for (int index = 0; index < levelData.doorX[layer].length; index++) {
				MarkerSprite2 door = new MarkerSprite2(layer);
				door.visible = true;
				door.x = levelData.doorX[layer][index];
				door.y = levelData.doorY[layer][index];
				spriteList.add(door);
				door.closed = levelData.doorClosed[layer][index];
				if (door.closed)
					grid[door.x][door.y] = door;
				else
					hiddenGrid[door.x][door.y] = door;
			}
			
			for (int index = 0; index < levelData.switchX[layer].length; index++) {
				// Every TokenCell goes into hiddenGrid, where setSwitch finds it as pieces arrive
				// and leave; its toggles flag comes from switchToggles.
				TokenCell switch_ = new TokenCell(layer);
				switch_.visible = true;
				switch_.x = levelData.switchX[layer][index];
				switch_.y = levelData.switchY[layer][index];
				switch_.toggles = levelData.switchToggles[layer][index];
				spriteList.add(switch_);
				hiddenGrid[switch_.x][switch_.y] = switch_;
			}
		}
	}

	/**
	 * Draws the board. The MIDlet runtime will call this method
	 * when the repaint() method is called from an entirely 
	 * different method than this one.
	 */
	public synchronized void paint(Graphics g) {

		GameMidlet.lastRepaintTime = System.currentTimeMillis();

		// wake up the game loop if it was paused
		if (paused) {
			paused = false;
			synchronized (this) {
				notifyAll();
			}
		}
		
		g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		// Board caches this image and rebuilds it only when imageDirty is set or a different board
		// was loaded.
		g.drawImage(this.map.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);

		// Play phase: no winner yet and every player has a key.
		if (winner == -1 && keysAssigned == pieceCount) {

			// draw/animate pieces [no keys etc]
			spriteList.draw(g, frame, tick, map);

			// get the current tick into the game proper
			int countdown = tick - startTick;

			// In the first six ticks after startTick one of three labels shows, each for two
			// ticks: countdown 0 or 1 picks label 0, 2 or 3 label 1, 4 or 5 label 2. The frame
			// count slides the label down, y = 30 + (2 * frame) % (screenHeight - 50).
			if(countdown >= 0 && countdown < 3*2) {
				
				// countdown label; each one is shown for two ticks
				int n = countdown / 2;

				g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
				GameMidlet.smallFont.drawString(g, GameMidlet.countdownLabels[n],
						GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth(GameMidlet.countdownLabels[n]) / 2, 30 + 2*frame % (GameMidlet.screenHeight-50));
				
			} else {
				// draw the pieces that may move right now on top
				for(int i = 0; i < pieces.length; i++)
				{
					// After the countdown, pieces free to move are drawn a second time on top;
					// while a marker hold lasts only markerTaker passes, the same test
					// handleKey uses to accept a move.
					if(pieces[i].visible)
					{
						if((tick - markerTick > markerHold || markerTaker == i))
						{
							map.drawCell(g, pieces[i].arrow, frame, tick);
						}
					}
				}
			}

			// draw the remaining HUD as normal
			GameMidlet.drawRightBanner(g, "BACK");
			GameMidlet.drawBorder(g);
			
			// Returning here keeps the assignment and results drawing below from running during
			// play.
			return;
		}
		
		// draw the keys-highlighted stuff
		if (keysAssigned < pieceCount || tick - startTick < 3*2) {

			// this will become the 'selected' piece
			int i = keysAssigned;
			
			// get the piece to flash
			BoardCell s = pieces[i]; s.visible = false;
			
			// draw all of the sprites except the flashing one
			spriteList.draw(g, frame, tick, map);
			// The piece waiting for a key is hidden only for the shared draw and restored at once,
			// so it is drawn just once, by the bobbing call below.
			s.visible = true;
			
			// draw the labels on top of all the pieces and so on
			g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
			// Each assigned piece gets its key's character, placed with the same isometric
			// projection as Board.drawCell; codes below 32, such as negative device codes, get no
			// label.
			for(int j = 0; j < keysAssigned; j++) {
				
				// get piece
				PlayerPiece p = pieces[j];
				
				// draw a label of what key it was assigned to this guy
				int x = GameMidlet.boardX + 64 - 10 + 2 + 10 * p.y - 10 * p.x;
				int y = GameMidlet.boardY - 16 - 8 + 5 * p.y + 5 * p.x - 3 * (map.heights[p.x][p.y] - 1);
				if(p.keyCode >= 32)
					GameMidlet.smallFont.drawString(g, GameMidlet.toUpperText(""+(char)p.keyCode), x + 4, y);
			}
			// draw the selected assigned piece on top, bobbing up and down
			int iy = frame & 0x7;
			// frame & 7 folded at 4 gives 0,1,2,3,4,3,2,1, so the piece rises up to 16 pixels and
			// back; at frame 6, iy = 8 - 6 = 2 and dy = -8.
			if (iy > 4)
				iy = 8 - iy;
			map.drawCell(g, s, frame, tick, 0, -iy * 4);

			// just inform what player is selecting that key [but dont draw the thing]
			String label = "PLAYER " + (keysAssigned + 1);
			GameMidlet.smallFont.drawString(g, label,
					GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth(label) / 2, 30 + 2 * frame % (GameMidlet.screenHeight-70));
			GameMidlet.smallFont.drawString(g, "SELECT YOUR KEY",
					GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth("SELECT YOUR KEY") / 2, 41 + 2 * frame % (GameMidlet.screenHeight-70));
			
		}
		
		// draw everything last, on top of everything else
		if(gameOverTick != -1) {

			// Results screen, drawn over the board once gameOverTick is set.
			spriteList.draw(g, frame, tick, map);
			{
				// draw the winning piece at 6 points on the screen
				int i = winner;
				// With no winner this stays -1 and only the scores show. Otherwise the
				// winner is drawn six times 20 pixels apart, each copy shifted by (frame + k) % 3
				// across and ((frame + k) % 6) * 3 down so the copies move out of step.
				if(i != -1) {
					for(int k = 0; k < 6; k++) {
						int x = GameMidlet.boardX + 4 + (frame+k) % 3 + k * 20;
						int y = GameMidlet.boardY + 5 + ((frame+k) % 6) * 3;
	
						resultPiece.setPlayerIndex(i);
						resultPiece.draw(g, frame, tick, x, y);
					}
				}
				
				// show the scores six at a time, paging every 10 ticks
				int n = (pieces.length + 5) / 6;
				// Six scores per page, turning every 10 ticks after the round ended: with 8 pieces
				// n = 2, ticks 0-9 show pieces 0-5, ticks 10-19 show pieces 6 and 7, and then it
				// repeats.
				int start = 6 * ((tick - gameOverTick) / 10 % n);
				for(int slot = 0; slot < 6 && start + slot < pieces.length; slot++) {
	
					int index = start + slot;
					// Two columns 64 pixels apart by slot & 1, rows 19 pixels apart by slot / 2.
					int x = GameMidlet.boardX + 5 + 64*(slot & 0x1) - 3;
					int y = GameMidlet.boardY + 35 + 19*(slot/2) - 1;
					GameMidlet.drawImageRegion(g, GameMidlet.hudImage, x, y, 0, 93, 59, 17);
					
					resultPiece.setPlayerIndex(index);
					resultPiece.draw(g, frame, tick, x - 2, y + 8);
			
					// gameLoop adds a win to the sole survivor each round and reset leaves the wins
					// alone.
					GameMidlet.font.drawInt(g, pieces[index].wins, x + 25, y + 12 - 7);
				}
			}

			// prompt to play again
			if (gameOverTick != -1 && tick - gameOverTick > 3) {
				// The prompt appears after the same three-tick wait that handleKey enforces before
				// a key restarts the round.
				GameMidlet.smallFont.drawString(g, "PRESS ANY KEY TO",
						GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth("PRESS ANY KEY TO") / 2, GameMidlet.screenHeight - 37);
				GameMidlet.smallFont.drawString(g, "PLAY_AGAIN",
						GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth("PLAY_AGAIN") / 2, GameMidlet.screenHeight - 26);
			}
		}
		
		// always draw the base stuff
		GameMidlet.drawRightBanner(g, "BACK");
		GameMidlet.drawBorder(g);
	}

	/**
	 * Runs the game loop
	 */
	public void run() {
		gameLoop();
	}

	/**
	 * A loop for the game. Runs while running
	 */
	public void gameLoop() {

		// Each pass is one tick: three key drains and repaint requests split by two 200 ms sleeps,
		// so frame rises by two and tick by one, roughly every 400 ms plus processing time.
		while (running) {
			if (paused) {
				synchronized (this) {
					try {
						// Blocks until paint clears the flag and calls notifyAll; the flag is read
						// again under the lock, so a paint just before the wait is not missed. An
						// interrupt just falls through and the pass goes on.
						while (paused)
							wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// place the marker randomly about if it is absent
			if (tick - startTick > 3*2 && !marker.visible && (GameMidlet.random.nextInt() & 0x1f) == 0) {
				// After the countdown and with no marker shown, the low five bits of a random int
				// are zero one pass in 32; a random cell is then tried and used only if its height
				// is above 0 and grid is empty there, otherwise a later pass tries again.
				int x = Math.abs(GameMidlet.random.nextInt()) % 16;
				int y = Math.abs(GameMidlet.random.nextInt()) % 16;
				if (map.heights[x][y] > 0 && grid[x][y] == null) {
					// Each new marker draws a new hold length; after a piece takes it, only that
					// piece may move for markerHold ticks.
					markerHold = GameMidlet.randomInt(4, 12);
					
					marker.visible = true;
					marker.x = x;
					marker.y = y;
					grid[x][y] = marker;
					spriteList.dirty = true;
				}
			}
			
			//handle outstanding keypresses and request-to-repaint the game
			drainKeys();
			GameMidlet.repaintThrottled(this);
			frame++;
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			//handle outstanding keypresses and request-to-repaint the game
			drainKeys();
			GameMidlet.repaintThrottled(this);
			frame++;
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			//handle outstanding keypresses and request-to-repaint the game
			drainKeys();
			GameMidlet.repaintThrottled(this);
			
			// tick advances before the queued moves run, so each runs one tick after its piece's
			// last move and keeps that move's direction in movePiece.
			tick++;
			
			// flush the q of events
			for (int i = 0; i < pendingCount; i++) {
				
				// get pending piece
				int index = pendingPieces[i];
				
				// run the move that was queued during the last tick
				if(pieces[index].moveQueued && pieces[index].visible) {
					// moveQueued marks a queued move; clearing it lets the piece queue again, and a
					// piece knocked off meanwhile is skipped by the visible test.
					pieces[index].moveQueued = false;
					movePiece(index);
				}
			}
			
			// reset key press queue
			pendingCount = 0;
			
			// check for a player win; under the lock paint holds, so it never sees winner
			// while the count below moves it
			if (winner == -1) {
				synchronized (this) {
				
					// Counts every visible piece, monsters included; winner ends on the last visible
					// index.
					int alive = 0;
				
					for (int i = 0; i < pieces.length; i++) {
						if (pieces[i].visible) {
							winner = i;
							alive++;
						}
					}
					// More than one survivor keeps the round open; exactly one wins and its win count
					// goes up; with none, winner stays -1 and gameOverTick moves to each new
					// tick.
					if (alive > 1)
						winner = -1;

					else if (alive == 1) {
						gameOverTick = tick;
						pieces[winner].wins++;
					} else
						gameOverTick = tick;
				}
			}
		}

		// The loop ends once handleKey gets key -7, and the display passes to a new GameMenu.
		GameMidlet.showScreen(new GameMenu());
	}

	/**
	 * Pauses the game loop until the next paint.
	 */
	public void hideNotify() {
		
		// The flag is read at the top of the next loop pass, which then waits until paint clears
		// it.
		paused = true;
	}

	/**
	 * Removes a Cell from the grid
	 * @param sprite The broken cell
	 */
	public void clearCell(BoardCell sprite) {
		if(sprite != null) {
			
			sprite.visible = false;
			// removedFrame records the removal frame; Enemy.draw, for one, keeps drawing a removed
			// cell for three frames after it. Only grid is cleared, never hiddenGrid.
			sprite.removedFrame = frame;
			grid[sprite.x][sprite.y] = null;
			spriteList.dirty = true;
		}
	}
	
	/**
	 * Adds a cell to the grid
	 * @param sprite The cell to place
	 * @param x The x coordinate
	 * @param y The y coordinate
	 */
	public void placeCell(BoardCell sprite, int x, int y) {
		
		sprite.visible = true;
		// -1 marks a cell as on the board, the value Enemy.draw checks before any removal fade.
		sprite.removedFrame = -1;
		sprite.x = x;
		sprite.y = y;
		grid[sprite.x][sprite.y] = sprite;
		spriteList.dirty = true;
	}
	
	/**
	 * Enables/disables the given lever, also toggling any affected doors.
	 * @param x X-coordinate to poll
	 * @param y Y-coordinate to poll
	 * @param enabled whether to activate a lever; only for a normal switch
	 */
	public void setSwitch(int x, int y, boolean enabled) {
		
		// toggle the doors?
		BoardCell sprite = hiddenGrid[x][y];
		
		// Only TokenCells react. A toggle switch flips on every arrival and ignores departures;
		// any other switch follows enabled, and toggleDoors runs only when its state actually
		// changes.
		if (sprite instanceof TokenCell){
			TokenCell switch_ = (TokenCell)sprite;
			
			if(switch_.toggles) {
				if(enabled) {
					switch_.pressed = !switch_.pressed;
					switch_.toggleDoors(this);
				}
			} else if(switch_.pressed != enabled) {
				switch_.pressed = enabled;
				switch_.toggleDoors(this);
			}
		}
	}
	
	/**
	 * Moves a player piece
	 * @param i index of the piece
	 */
	public void movePiece(int i) {
		
		PlayerPiece p = pieces[i];

		// The piece turns once per tick waited: turnDir is its last direction, and after moves
		// on consecutive ticks tick - turnTick is 1, so the direction holds. Example: turnDir
		// 2, last move at tick 5, now tick 8 gives (8 - 5 + 2 - 1) & 3 = 0. The new direction and
		// tick are kept even when the step is blocked.
		int dir = (tick - p.turnTick + p.turnDir - 1) & 0x3;
		p.turnTick = tick;
		p.turnDir = dir;
		
		int x = p.x + GameMidlet.dirX[dir];
		int y = p.y + GameMidlet.dirY[dir];
		
		// are we allowed to go ('walls', hazards, etc)?
		synchronized (this) {
			// The lock keeps paint, which is synchronized, from drawing the grid halfway through a
			// move.
			if (p.canStepTo(dir, map) && p.visible) {
				
				// make sure to flip the switch once we leave; a closed door keeps the piece, and
				// its switch, where they are
				if (!(grid[x][y] instanceof MarkerSprite2))
					setSwitch(p.x, p.y, false);
				BoardCell sprite = grid[x][y];

				// hit another piece, so knock it off the board
				if(sprite instanceof PlayerPiece) {
					// Ramming another piece removes it from the board and the mover takes its
					// cell.
					GameMidlet.playSound(0);
					clearCell(sprite);
					clearCell(p);
					placeCell(p, x, y);
					sprite.removedFrame = frame;
				}
				
				// took the marker
				else if(sprite instanceof MarkerSprite) {
					GameMidlet.playSound(1);
					// Taking the marker starts the hold: for the next markerHold ticks only this
					// piece passes the move test in handleKey and is drawn on top in paint.
					markerTick = tick;
					markerTaker = i;
					clearCell(sprite);
					clearCell(p);
					placeCell(p, x, y);
					
					// flip the switch once we arrive
					setSwitch(x, y, true);
				}
				
				// nothing, just go
				else if(sprite == null){
					clearCell(sprite);
					clearCell(p);
					placeCell(p, x, y);
					
					// flip the switch once we arrive
					setSwitch(p.x, p.y, true);
				}
				
				// A repaint is requested whenever the step test passes, whichever branch ran.
				GameMidlet.repaintThrottled(this);
			}
		}
	}
	
	public void drainKeys() { 
		
		// Runs on the loop thread, so every queued key, and any move it causes, is handled between
		// sleeps rather than on the caller's thread.
		while(keyQueue.hasPending())
			handleKey(keyQueue.pop()); 
	}
	
	/**
	 * Handles a key press from the user.
	 * @param keyCode The key pressed
	 */
	public void handleKey(int keyCode) {
		
		// key -7 leaves the game
		if(keyCode == -7) {
			// Clearing running ends gameLoop after its current pass, which then shows the menu.
			running = false;
			return;
		}
		
		// assign key to next selection circle (in turn), if there are more players to add
		if(keysAssigned < pieceCount) {
			
			int i, n;
			
			// check whether this key is already taken
			for(i = 0; i < keysAssigned; i++)
				if(pieces[i].keyCode == keyCode)
					break;
			
			// The loop above stops early on a duplicate, so i reaches keysAssigned only for a new
			// key.
			if(i == keysAssigned) {
				pieces[keysAssigned].keyCode = keyCode;
				// check for assignment errors
				n = keyCode + 256;
				// keyToPiece covers codes -256 to 255 at index keyCode + 256 and stores piece
				// index + 1, so 0 means no piece: code 49 for the first player sets
				// keyToPiece[305] = 1. A code outside that range is not counted.
				if (n >= 0 && n < 512) {
					keyToPiece[n] = keysAssigned + 1;
					++keysAssigned;
					GameMidlet.repaintThrottled(this);
				}
			}
			
			// everyone added, so start the countdown
			if (keysAssigned == pieceCount) {
				// Setting startTick here opens the six-tick countdown that paint and gameLoop also
				// measure.
				startTick = tick;
			}
			
			return;
		}
		
		// any key after the round ended restarts it
		if (winner >= 0 && tick - gameOverTick > 3) {
			
			// reset level
			reset();
			// A winner exists; keys in the first three ticks after the round ended are ignored,
			// matching when paint shows the prompt, and later ones call reset.
			return;
		} else if (winner >= 0) {
			return;
		}
		
		// Keys during the countdown are ignored.
		if(tick - startTick < 3*2) {
			// still waiting for a 'go' from game
			return;
		}

		int n = keyCode + 256;
		if(n < 0 || n >= 512)
			return;

		// get index of the piece
		int i = keyToPiece[n] - 1;
		// -1 means the key belongs to no piece.
		if(i >= 0) {
			PlayerPiece p = pieces[i];
			
			// only move when allowed!
			if(p.visible && (tick - markerTick > markerHold || markerTaker == i)) {
				// A piece moves at most once per tick; a second press in the same tick queues one
				// move for the next tick, and moveQueued stops further presses from queueing it again.
				if(p.turnTick != tick) {
					movePiece(i);
				}
				else {
					if(p.moveQueued)
						return;
					
					// already moved this tick; queue the move for the next one
					pendingPieces[pendingCount++] = i;
					p.moveQueued = true;
				}
			}
		}
	}
	
	/**
	 * Handles a key press from the user; the key press is queued to
	 * be handled at a safer, cleaner time.
	 * @param keyCode The key pressed
	 */
	public void handleKey(int keyCode, boolean repeated) {
		
		// ignore key repeats
		if(repeated)
			return;
		
		// Only the push happens on the caller's thread; drainKeys handles the code later on the
		// loop thread.
		keyQueue.push(keyCode);
	}
}
