/*
 * Drives the game's main menu: a background thread repaints the screen, and each paint advances
 * the striped backdrop, the hopping kodos and the scrolling item strip. Key presses change mode,
 * menuIndex, playerCount or selectedIndex, and paint eases scrollOffset toward the chosen item.
 * The flow goes from PLAY to SETUP, then to LEVELS for one player or MATCHES for more, and ends by
 * showing a GameCanvas2 or a Game. Before leaving for a game or quitting, handleKey clears running
 * and joins the thread. The stripe arrays are static, so they are set up once and later menus
 * carry on their animation.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;

public class GameMenu extends GameScreen implements Runnable
{
	
	/**
	 * Preview sprites for the selected map. buildSprites rebuilds them and paint draws them over
	 * that map's image.
	 */
	private DrawQueue spriteList = new DrawQueue();
	/**
	 * One piece is reused for all 26 hopping kodos; paint sets its player index before each draw.
	 */
	private PlayerPiece kodo = new PlayerPiece(0);

	public MapDownloadForm listener;
	/**
	 * Values of mode. PLAY is the top menu, SETUP picks the player count, LEVELS lists
	 * single-player maps and MATCHES lists the multiplayer maps that fit playerCount.
	 */
	public static final int PLAY = 0;
	public static final int LEVELS = 1;
	public static final int MATCHES = 2;
	public static final int SETUP = 3;
	public int mode;

	/**
	 * menuIndex runs 0..4 in PLAY. selectedIndex is a position in the level list, or in MATCHES a
	 * position in filteredIndices.
	 */
	public int menuIndex;
	public int selectedIndex;

	/**
	 * Pixel offset of the item strip. paint moves it a step per frame toward targetIndex *
	 * itemSpacing.
	 */
	public int scrollOffset;
	public int playerCount;

	/**
	 * Per-slot motion of the 26 kodos. yOffset is height from the ground line, negative upward; a
	 * positive value means the kodo has landed.
	 */
	public int[] xVelocity;
	public int[] yVelocity;
	public int[] xPosition;
	public int[] yOffset;
	private int reserved;

	private int frame;
	private boolean running;

	private static int stripeSpacing;
	private static int matchCount;
	/**
	 * Each entry maps a MATCHES position to a combined map index. Values below multiLevels.length
	 * are built-in maps; higher ones are getMultiLevel(value - multiLevels.length).
	 */
	private static int[] filteredIndices = new int[100];
	/**
	 * Width of one menu item slot, also the scroll distance between neighbouring items.
	 */
	private static int itemSpacing;
	private Thread thread;

	public static final int[] stripeColors = {
		0xECA0A0, 0xFFC8C8
	};
	/**
	 * Moving end points of the ten stripes. The state says which edge a point is on: 0 left
	 * (moving up), 1 top (moving right), 2 right (moving down), 3 bottom (moving left).
	 */
	public static int[] stripeX;
	public static int[] stripeY;
	public static int[] stripeState;

	private String bestTimeText;

	private boolean paused = false;

	/**
	 * Holds at most the last eight direction letters pressed.
	 */
	private String cheatBuffer = "";

	private static boolean cheatActivated;

	/**
	 * Chosen with number keys; it affects the game only after the key sequence sets
	 * cheatActivated.
	 */
	private int cpuCount = 0;

	public GameMenu()
	{
		// The fields are static, so this runs once and later instances keep the stripes where they
		// were.
		if (stripeState == null)
		{
			// For width 240: (240-100)/2 = 70, 100 + 140/3 = 146, min(146, 80) = 80, max(108, 80)
			// = 108. For width 400 the result is min(200, 133) = 133.
			itemSpacing = Math.max(108, Math.min(100 + 2 * ((GameMidlet.screenWidth - 100) / 2) / 3, GameMidlet.screenWidth / 3));
			stripeState = new int[10];
			stripeX = new int[10];
			stripeY = new int[10];
			// Length of the one-pixel border ring, with each corner counted once. At 240x320 it is
			// 1116, giving gap 223 and stripeSpacing 55.
			int perimeter = 2 * GameMidlet.screenWidth + 2 * GameMidlet.screenHeight - 4;
			int gap = perimeter / 5;
			stripeSpacing = perimeter / 20;
			int pos = 0;
			for (int stripe = 0; stripe < 10; stripe++)
			{
				// Unrolls the ring position pos onto an edge, going clockwise from the top-left
				// corner.
				if (pos < GameMidlet.screenWidth - 1)
				{
					stripeState[stripe] = 1;
					stripeX[stripe] = pos;
					stripeY[stripe] = 0;
				}
				else
					if (pos < GameMidlet.screenWidth + GameMidlet.screenHeight - 2)
					{
						stripeState[stripe] = 2;
						stripeX[stripe] = GameMidlet.screenWidth - 1;
						stripeY[stripe] = pos - GameMidlet.screenWidth - 1;
					}
					else
						if (pos < 2 * GameMidlet.screenWidth + GameMidlet.screenHeight - 3)
						{
							stripeState[stripe] = 3;
							stripeX[stripe] = GameMidlet.screenWidth - 1 - (pos - GameMidlet.screenWidth - GameMidlet.screenHeight - 2);
							stripeY[stripe] = GameMidlet.screenHeight - 1;
						}
						else
						{
							stripeState[stripe] = 0;
							stripeX[stripe] = 0;
							stripeY[stripe] = GameMidlet.screenHeight - 1 - (pos - 2 * GameMidlet.screenWidth - GameMidlet.screenHeight - 3);
						}
				// The stripes come in pairs stripeSpacing apart, and each pair starts gap after
				// the last, so at 240x320 pos runs 0, 55, 223, 278, 446 and so on.
				if ((stripe & 1) == 0)
					pos += stripeSpacing;
				else
					pos += gap - stripeSpacing;
			}
		}
		// Sound 3 plays only in sound mode 0.
		if (GameMidlet.soundMode == 0)
		{
			GameMidlet.setSoundVolume(3, 100);
			GameMidlet.playSound(3);
		}
		kodo.visible = true;
		// A shared listener that also handles commands for the help and credits forms and the
		// downloads list.
		listener = MapDownloadForm.getInstance(this);
		mode = PLAY;
		selectedIndex = 0;
		menuIndex = 0;
		scrollOffset = 0;
		xVelocity = new int[26];
		yVelocity = new int[26];
		xPosition = new int[26];
		yOffset = new int[26];
		// All kodos start parked off the right edge, at screenWidth + 200.
		for (int slot = 0; slot < 26; slot++)
		{
			xVelocity[slot] = 0;
			yVelocity[slot] = 0;
			xPosition[slot] = GameMidlet.screenWidth + 200;
			yOffset[slot] = 0;
		}
		reserved = 0;
		frame = 0;
		running = true;
		// The thread starts at once; run keeps repainting until running is cleared.
		thread = new Thread(this);
		thread.start();
	}

	public synchronized void paint(Graphics graphics)
	{
		GameMidlet.lastRepaintTime = System.currentTimeMillis();
		// A paint after hideNotify wakes the paused run thread, so the animation restarts once the
		// screen is visible again.
		if (paused)
		{
			paused = false;
			synchronized (this)
			{
				notifyAll();
			}
		}
		// PLAY and SETUP draw into the shared Board.tileImage, which is never cleared, so stripe
		// lines pile up into coloured wedges. The first time it is filled and given stripeSpacing
		// passes; after that each frame moves every stripe 3 pixels.
		if (mode != LEVELS && mode != MATCHES)
		{
			Graphics bufferGraphics = Board.tileImage.getGraphics();
			bufferGraphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
			if (!Board.backgroundDrawn)
			{
				Board.backgroundDrawn = true;
				bufferGraphics.setColor(stripeColors[0]);
				bufferGraphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
				drawStripes(bufferGraphics, stripeSpacing);
			}
			drawStripes(bufferGraphics, 3);
			// the stripes cover the board last drawn into the shared image
			Board.imageDirty = true;
			graphics.drawImage(Board.tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			graphics.setColor(0xffffff);
			graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
			graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		}
		if (mode == LEVELS)
		{
			// The first unlockedLevel + 1 positions are built-in levels; later positions come from
			// getSingleLevel(selectedIndex - unlockedLevel - 1).
			int extraIndex = selectedIndex - (GameMidlet.unlockedLevel + 1);
			LevelInfo info;
			Board board;
			if (extraIndex >= 0)
			{
				info = GameMidlet.getSingleLevel(extraIndex);
				board = info.loadMap();
			}
			else
			{
				info = GameMidlet.singleLevels[selectedIndex];
				board = info.loadMap();
			}
			graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
			graphics.drawImage(board.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
			spriteList.draw(graphics, frame, frame, board);
			String title = "SELECT MAP";
			// The texts are centred on boardX + 64 with half of their measured width.
			GameMidlet.smallFont.drawString(graphics, title, GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth(title) / 2, GameMidlet.screenHeight - 64);
			String levelName = GameMidlet.toUpperText(info.name);
			GameMidlet.smallFont.drawString(graphics, levelName, GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth(levelName) / 2, 14);
			// Only levels outside the built-in list get the marker icon.
			if (extraIndex >= 0)
			{
				int markerX = GameMidlet.screenWidth / 2 - 5;
				GameMidlet.drawImageRegion(graphics, GameMidlet.hudImage, markerX, 25, 116, 70, 13, 12);
			}
			// bestTimeText is set by buildSprites, which handleKey calls on entering LEVELS and on
			// each move.
			GameMidlet.smallFont.drawString(graphics, bestTimeText, GameMidlet.screenWidth - 3 - GameMidlet.smallFont.stringWidth(bestTimeText), 25);
		}
		else
			if (mode == MATCHES)
			{
				// Same split as in LEVELS, but through filteredIndices, against the built-in
				// multiplayer list.
				int extraIndex = filteredIndices[selectedIndex] - GameMidlet.multiLevels.length;
				LevelData2 multiInfo;
				Board board;
				if (extraIndex >= 0)
				{
					multiInfo = GameMidlet.getMultiLevel(extraIndex);
					board = multiInfo.loadMap();
				}
				else
				{
					multiInfo = GameMidlet.multiLevels[filteredIndices[selectedIndex]];
					board = multiInfo.loadMap();
				}
				graphics.drawImage(board.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
				spriteList.draw(graphics, frame, frame, board);
				String title = "SELECT MAP";
				GameMidlet.smallFont.drawString(graphics, title, GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth(title) / 2, GameMidlet.screenHeight - 64);
				String levelName = GameMidlet.toUpperText(multiInfo.title);
				GameMidlet.smallFont.drawString(graphics, levelName, GameMidlet.boardX + 64 - GameMidlet.smallFont.stringWidth(levelName) / 2, 14);
				if (extraIndex >= 0)
				{
					int markerX = GameMidlet.screenWidth / 2 - 5;
					GameMidlet.drawImageRegion(graphics, GameMidlet.hudImage, markerX, 25, 116, 70, 13, 12);
				}
			}
		GameMidlet.drawSnow(graphics);
		// In SETUP the number of kodos that gather follows playerCount; elsewhere six gather.
		int playerLimit;
		if (mode == SETUP)
		{
			if (cheatActivated)
				GameMidlet.smallFont.drawInt(graphics, cpuCount, GameMidlet.screenWidth - 15, 5);
			playerLimit = playerCount;
		}
		else
			playerLimit = 6;
		if (mode == SETUP || mode == PLAY)
		{
			// Kodos hop along the bottom; the first playerLimit gather in the middle, the rest leave to the right
			for (int slot = 25; slot >= 0; slot--)
			{
				// A parked kodo that becomes active enters at the right edge with speed -5.
				if (slot < playerLimit && xPosition[slot] > GameMidlet.screenWidth)
				{
					xPosition[slot] = GameMidlet.screenWidth;
					xVelocity[slot] = -5;
				}
				// On landing, a new hop starts. Later slots jump higher, since slot / 6 adds to
				// the upward speed along with a randomInt(0, 2) value.
				if (yOffset[slot] > 0)
				{
					yVelocity[slot] = -5 - slot / 6 - GameMidlet.randomInt(0, 2);
					yOffset[slot] = 0;
					int targetX;
					if (slot < playerLimit)
						targetX = GameMidlet.boardX + 64 - 10 + (40 * slot - 20 * playerLimit) / playerLimit;
					else
						targetX = GameMidlet.screenWidth + 200;
					// Speed rises with the square of the distance: dx = 300 gives 90000/8000 = 11
					// plus randomInt(1, 5). At dx = 0 the sign is -1.
					int dx = targetX - xPosition[slot];
					int sign = dx > 0 ? 1 : -1;
					xVelocity[slot] = sign * (dx * dx / 8000 + GameMidlet.randomInt(1, 5));
				}
				else
					yVelocity[slot]++;
				xPosition[slot] += xVelocity[slot];
				yOffset[slot] += yVelocity[slot];
				// Kodos at or past the right edge are moved but not drawn.
				if (xPosition[slot] < GameMidlet.screenWidth)
				{
					kodo.setPlayerIndex(slot);
					kodo.draw(graphics, frame, frame, xPosition[slot], GameMidlet.screenHeight - 60 + yOffset[slot]);
				}
			}
		}
		int targetIndex = 0;
		if (mode == PLAY)
			targetIndex = menuIndex;
		else if (mode == SETUP)
			targetIndex = playerCount - 1;
		else if (mode == LEVELS || mode == MATCHES)
			targetIndex = selectedIndex;
		int count = 0;
		// SETUP is a straight list from 1 to 26 players. The other lists wrap, and stepSize is the
		// length of one full loop.
		boolean wrap = mode != SETUP;
		int stepSize = 0;
		switch (mode)
		{
			case PLAY :
				stepSize = 5 * itemSpacing;
				break;
			case LEVELS :
				count = GameMidlet.getSingleLevelCount();
				stepSize = count * itemSpacing;
				break;
			case MATCHES :
				count = matchCount;
				stepSize = count * itemSpacing;
				break;
			case SETUP :
				stepSize = 26 * itemSpacing;
				break;
		}
		// With five PLAY items, stepSize is 540. Going from offset 0 to item 4 gives delta 432 >
		// 270, so scrollOffset becomes 540 and delta -108, and the strip scrolls left one item
		// instead of right four.
		int targetOffset = targetIndex * itemSpacing;
		int delta = targetOffset - scrollOffset;
		// In wrapping lists, scroll the short way round
		if (wrap)
			if (delta > stepSize / 2)
			{
				scrollOffset += stepSize;
				delta = targetOffset - scrollOffset;
			}
			else if (delta < -stepSize / 2)
			{
				scrollOffset -= stepSize;
				delta = targetOffset - scrollOffset;
			}
		if (delta != 0)
		{
			// Each frame moves a quarter of the remaining distance, at least one pixel, so the
			// strip lands exactly on the target.
			int step = delta / 4;
			if (step == 0)
				step = delta < 0 ? -1 : 1;
			scrollOffset += step;
		}
		if (mode == PLAY)
		{
			// Offsets are item positions relative to the strip; drawMenuItem wraps them and skips
			// those off screen.
			drawMenuItem(graphics, "PLAY", -scrollOffset, wrap, stepSize, false);
			drawMenuItem(graphics, "DOWNLOAD", -scrollOffset + itemSpacing, wrap, stepSize, false);
			drawMenuItem(graphics, "HELP", -scrollOffset + 2 * itemSpacing, wrap, stepSize, false);
			drawMenuItem(graphics, "CREDITS", -scrollOffset + 3 * itemSpacing, wrap, stepSize, false);
			drawMenuItem(graphics, "SOUND: " + GameMidlet.soundModeLabels[GameMidlet.soundMode], -scrollOffset + 4 * itemSpacing, wrap, stepSize, false);
		}
		else if (mode == SETUP)
		{
			drawMenuItem(graphics, "1p- Practice", -scrollOffset, wrap, stepSize, false);
			for (int playerNum = 2; playerNum <= 26; playerNum++)
				drawMenuItem(graphics, playerNum + "p- Multi", -scrollOffset + (playerNum - 1) * itemSpacing, wrap, stepSize, true);
		}
		else if (mode == LEVELS)
		{
			for (int level = 0; level < count; level++)
				drawMenuItem(graphics, (level + 1) + "/" + count, -scrollOffset + level * itemSpacing, wrap, stepSize, false);
		}
		else if (mode == MATCHES)
		{
			for (int match = 0; match < matchCount; match++)
				drawMenuItem(graphics, (match + 1) + "/" + matchCount, -scrollOffset + match * itemSpacing, wrap, stepSize, false);
		}
		// While scrolling, the arrows spread apart by up to 10 pixels: delta 350 or more gives the
		// full 10.
		int bounce = Math.min(10, Math.abs(delta / 35));
		int leftArrowX = GameMidlet.screenWidth / 2 - 50;
		int leftArrowY = GameMidlet.screenHeight - 52 - bounce;
		// In SETUP an arrow is hidden at the end of the range it points to (1 or 26 players).
		if (mode != SETUP || playerCount > 1)
			GameMidlet.drawImageRegion(graphics, GameMidlet.hudImage, leftArrowX, leftArrowY, 117, 22, 9, 19);
		int rightArrowX = GameMidlet.screenWidth / 2 + 40;
		int rightArrowY = GameMidlet.screenHeight - 28 + bounce;
		if (mode != SETUP || playerCount < 26)
			GameMidlet.drawImageRegion(graphics, GameMidlet.hudImage, rightArrowX, rightArrowY, 108, 22, 9, 19);
		// Only PLAY labels the right banner QUIT; every other mode says BACK, matching handleKey.
		if (mode == PLAY)
		{
			GameMidlet.drawLeftBanner(graphics, "SELECT");
			GameMidlet.drawRightBanner(graphics, "QUIT");
			GameMidlet.drawBorder(graphics);
			return;
		}
		GameMidlet.drawLeftBanner(graphics, "SELECT");
		GameMidlet.drawRightBanner(graphics, "BACK");
		GameMidlet.drawBorder(graphics);
	}

	public void run()
	{
		while (running)
		{
			// Set by hideNotify; the thread sleeps here until paint clears it and calls notifyAll.
			if (paused)
				synchronized (this)
				{
					try
					{
						// the flag is read again under the lock, so a paint just before the wait is not missed
						while (paused)
							wait();
					}
					catch (InterruptedException exception)
					{
					}
				}
			GameMidlet.repaintThrottled(this);
			// The animated menus run at 50 ms a frame and the map lists at 100 ms.
			int delay = mode == PLAY || mode == SETUP ? 50 : 100;
			try
			{
				Thread.sleep(delay);
			}
			catch (InterruptedException exception)
			{
				exception.printStackTrace();
			}
			// The frame counter sets the sprite animation frame in paint.
			frame++;
		}
		// Runs only after handleKey has cleared running, just before the thread ends.
		GameMidlet.stopAllSounds();
	}

	public void handleKey(int key, boolean repeat)
	{
		// Key -7 goes back one level. In PLAY it stops and joins the repaint thread, then ends the
		// application.
		if (key == -7)
		{
			if (mode == PLAY)
			{
				running = false;
				try
				{
					thread.join();
				}
				catch (InterruptedException exception)
				{
				}
				GameMidlet.instance.destroyApp(true);
				GameMidlet.instance.notifyDestroyed();
			}
			else if (mode == SETUP)
			{
				mode = PLAY;
			}
			else if (mode == LEVELS)
			{
				mode = SETUP;
			}
			else if (mode == MATCHES)
			{
				mode = SETUP;
			}
			return;
		}
		// getGameAction can throw for keys with no game action; action then stays 0, which matches
		// none of the checks.
		int action = 0;
		try
		{
			action = getGameAction(key);
		}
		catch (IllegalArgumentException exception)
		{
		}
		// Directional key sequence that unlocks choosing the number of non-human players
		if (action == LEFT)
			cheatBuffer = cheatBuffer + "L";
		if (action == RIGHT)
			cheatBuffer = cheatBuffer + "R";
		if (action == UP)
			cheatBuffer = cheatBuffer + "U";
		if (action == DOWN)
			cheatBuffer = cheatBuffer + "D";
		// Keeps only the last eight letters, so the sequence works after any earlier presses.
		if (cheatBuffer.length() > "UUDDLRLR".length())
			cheatBuffer = cheatBuffer.substring(cheatBuffer.length() - "UUDDLRLR".length());
		// The flag is static, so once set it stays on for later menus too.
		if (cheatBuffer.equals("UUDDLRLR"))
			cheatActivated = true;
		// Keys 0, 1, 3, 7, 9, * and # set cpuCount to 0..6.
		if (key == KEY_NUM0)
			cpuCount = 0;
		if (key == KEY_NUM1)
			cpuCount = 1;
		if (key == KEY_NUM3)
			cpuCount = 2;
		if (key == KEY_NUM7)
			cpuCount = 3;
		if (key == KEY_NUM9)
			cpuCount = 4;
		if (key == KEY_STAR)
			cpuCount = 5;
		if (key == KEY_POUND)
			cpuCount = 6;
		// Any key other than -6 or FIRE only moves the current selection, then returns.
		if (key != -6 && action != FIRE)
		{
			if (mode == PLAY)
			{
				switch (action)
				{
					case UP :
					case LEFT :
						// Adding 5 before the modulo keeps the index from going negative: 0 - 1
						// wraps to 4.
						menuIndex = (menuIndex - 1 + 5) % 5;
						break;
					case RIGHT :
					case DOWN :
						menuIndex = (menuIndex + 1) % 5;
						break;
				}
			}
			else if (mode == SETUP)
			{
				switch (action)
				{
					case UP :
					case LEFT :
						// The player count is clamped to 1..26 rather than wrapped, matching the
						// non-wrapping SETUP strip.
						playerCount = GameMidlet.clamp(playerCount - 1, 1, 26);
						break;
					case RIGHT :
					case DOWN :
						playerCount = GameMidlet.clamp(playerCount + 1, 1, 26);
						break;
				}
			}
			else if (mode == LEVELS)
			{
				int levelCount = GameMidlet.getSingleLevelCount();
				switch (action)
				{
					case UP :
					case LEFT :
						selectedIndex = (selectedIndex - 1 + levelCount) % levelCount;
						// The preview sprites and best time must follow the new selection.
						buildSprites();
						break;
					case RIGHT :
					case DOWN :
						selectedIndex = (selectedIndex + 1) % levelCount;
						buildSprites();
						break;
				}
			}
			else if (mode == MATCHES)
			{
				switch (action)
				{
					case UP :
					case LEFT :
						selectedIndex = (selectedIndex - 1 + matchCount) % matchCount;
						buildSprites();
						break;
					case RIGHT :
					case DOWN :
						selectedIndex = (selectedIndex + 1) % matchCount;
						buildSprites();
						break;
				}
			}
			return;
		}
		if (mode == PLAY)
			switch (menuIndex)
			{
				case 0 :
					mode = SETUP;
					// Entering SETUP always starts at four players.
					playerCount = 4;
					break;
				case 1 :
					// Each screen opened from here stamps lastActionTime on the listener first.
					listener.lastActionTime = System.currentTimeMillis();
					GameMidlet.showScreen(listener.downloadsList);
					listener.resetView();
					break;
				case 2 :
					listener.lastActionTime = System.currentTimeMillis();
					GameMidlet.showScreen(createHelpForm());
					break;
				case 3 :
					listener.lastActionTime = System.currentTimeMillis();
					GameMidlet.showScreen(createCreditsForm());
					break;
				case 4 :
					// Sound mode cycles 0, 1, 2; switching back to 0 starts sound 3 again.
					GameMidlet.setSoundMode((GameMidlet.soundMode + 1) % 3);
					if (GameMidlet.soundMode == 0)
					{
						GameMidlet.playSound(3);
						GameMidlet.setSoundVolume(3, 100);
					}
					break;
			}
		else if (mode == SETUP)
		{
			// One player goes to the single-player level list; more players go to the filtered
			// multiplayer list.
			if (playerCount == 1)
			{
				mode = LEVELS;
				selectedIndex = 0;
				scrollOffset = 0;
				buildSprites();
			}
			else
			{
				mode = MATCHES;
				selectedIndex = 0;
				scrollOffset = 0;
				matchCount = 0;
				// Keep only maps with enough start positions for the chosen player count
				for (int multiIndex = 0; multiIndex < GameMidlet.multiLevels.length; multiIndex++)
				{
					if (GameMidlet.multiLevels[multiIndex].loadLevelData().startX.length >= playerCount)
					{
						filteredIndices[matchCount] = multiIndex;
						matchCount++;
					}
				}
				int extraCount = GameMidlet.getMultiLevelCount() - GameMidlet.multiLevels.length;
				for (int extraIndex = 0; extraIndex < extraCount; extraIndex++)
				{
					if (GameMidlet.getMultiLevel(extraIndex).loadLevelData().startX.length >= playerCount)
					{
						filteredIndices[matchCount] = GameMidlet.multiLevels.length + extraIndex;
						matchCount++;
					}
				}
				// With no map for that many players the player count screen stays
				if (matchCount == 0)
					mode = SETUP;
				// If mode fell back to SETUP, buildSprites does nothing.
				buildSprites();
			}
		}
		else if (mode == LEVELS)
		{
			// The repaint thread must end before the game screen takes over the display.
			running = false;
			try
			{
				thread.join();
			}
			catch (InterruptedException exception)
			{
			}
			int extraIndex = selectedIndex - (GameMidlet.unlockedLevel + 1);
			LevelInfo info;
			if (extraIndex >= 0)
				info = GameMidlet.getSingleLevel(extraIndex);
			else
				info = GameMidlet.singleLevels[selectedIndex];
			GameMidlet.showScreen(new GameCanvas2(info));
		}
		else if (mode == MATCHES)
		{
			running = false;
			try
			{
				thread.join();
			}
			catch (InterruptedException exception)
			{
			}
			int extraIndex = filteredIndices[selectedIndex] - GameMidlet.multiLevels.length;
			LevelData2 multiInfo;
			if (extraIndex >= 0)
				multiInfo = GameMidlet.getMultiLevel(extraIndex);
			else
				multiInfo = GameMidlet.multiLevels[filteredIndices[selectedIndex]];
			Game game;
			// Once unlocked, cpuCount is taken from playerCount: 4 players with cpuCount 2 gives
			// Game(2, 2). If cpuCount exceeds playerCount, the first count is 0. Without the
			// unlock, the second count is always 0.
			if (cheatActivated)
				if (cpuCount > playerCount)
					game = new Game(0, playerCount, multiInfo);
				else
					game = new Game(playerCount - cpuCount, cpuCount, multiInfo);
			else
				game = new Game(playerCount, 0, multiInfo);
			GameMidlet.showScreen(game);
		}
	}

	/**
	 * Fills spriteList for the current map selection. LEVELS also refreshes bestTimeText; other
	 * modes leave the list as it is.
	 */
	private void buildSprites()
	{
		if (mode == LEVELS)
		{
			int extraIndex = selectedIndex - (GameMidlet.unlockedLevel + 1);
			LevelData level;
			if (extraIndex >= 0)
			{
				level = GameMidlet.getSingleLevel(extraIndex).loadLevelData();
				// The stored time is keyed by level name for extra levels and by list index for
				// built-in ones.
				bestTimeText = GameMidlet.formatTime(GameMidlet.storeMinimumInt(0, GameMidlet.getSingleLevel(extraIndex).name, 33554432));
			}
			else
			{
				level = GameMidlet.singleLevels[selectedIndex].loadLevelData();
				bestTimeText = GameMidlet.formatTime(GameMidlet.storeMinimumInt(selectedIndex, null, 33554432));
			}
			spriteList.clear();
			// One player piece goes at the start and one status icon at the goal, followed by
			// enemies, spikes and items.
			BoardCell cell = new PlayerPiece(0);
			cell.visible = true;
			cell.x = level.startX;
			cell.y = level.startY;
			spriteList.add(cell);
			BoardCell statusCell = new StatusIcon();
			statusCell.visible = true;
			statusCell.x = level.goalX;
			statusCell.y = level.goalY;
			spriteList.add(statusCell);
			for (int i = 0; i < level.enemyX.length; i++)
			{
				Enemy enemy = new Enemy(true);
				enemy.visible = true;
				enemy.x = level.enemyX[i];
				enemy.y = level.enemyY[i];
				enemy.pushable = level.enemyPushable[i];
				spriteList.add(enemy);
			}
			for (int i = 0; i < level.spikeX.length; i++)
			{
				Enemy enemy = new Enemy(false);
				enemy.visible = true;
				enemy.x = level.spikeX[i];
				enemy.y = level.spikeY[i];
				enemy.singleStep = level.spikeSingleStep[i];
				spriteList.add(enemy);
			}
			for (int i = 0; i < level.itemX.length; i++)
			{
				BoardCell item = new HighlightItem();
				item.visible = true;
				item.x = level.itemX[i];
				item.y = level.itemY[i];
				spriteList.add(item);
			}
			// Doors and switches come in three groups; each group's index is passed to its
			// sprites.
			for (int row = 0; row < 3; row++)
			{
				for (int col = 0; col < level.doorX[row].length; col++)
				{
					MarkerSprite2 door = new MarkerSprite2(row);
					door.visible = true;
					door.x = level.doorX[row][col];
					door.y = level.doorY[row][col];
					spriteList.add(door);
					door.closed = level.doorClosed[row][col];
				}
				for (int col = 0; col < level.switchX[row].length; col++)
				{
					TokenCell token = new TokenCell(row);
					token.visible = true;
					token.x = level.switchX[row][col];
					token.y = level.switchY[row][col];
					token.toggles = level.switchToggles[row][col];
					spriteList.add(token);
				}
			}
		}
		else if (mode == MATCHES)
		{
			int extraIndex = filteredIndices[selectedIndex] - GameMidlet.multiLevels.length;
			MapData mapData;
			if (extraIndex >= 0)
				mapData = GameMidlet.getMultiLevel(extraIndex).loadLevelData();
			else
				mapData = GameMidlet.multiLevels[filteredIndices[selectedIndex]].loadLevelData();
			spriteList.clear();
			// Sprites are built only if the map has a start position for every player; otherwise
			// the preview stays empty.
			if (playerCount <= mapData.startX.length)
			{
				for (int i = 0; i < playerCount; i++)
				{
					BoardCell cell = new PlayerPiece(i);
					cell.visible = true;
					cell.x = mapData.startX[i];
					cell.y = mapData.startY[i];
					spriteList.add(cell);
				}
				for (int row = 0; row < 3; row++)
				{
					for (int col = 0; col < mapData.doorX[row].length; col++)
					{
						MarkerSprite2 door = new MarkerSprite2(row);
						door.visible = true;
						door.x = mapData.doorX[row][col];
						door.y = mapData.doorY[row][col];
						spriteList.add(door);
						door.closed = mapData.doorClosed[row][col];
					}
					for (int col = 0; col < mapData.switchX[row].length; col++)
					{
						TokenCell token = new TokenCell(row);
						token.visible = true;
						token.x = mapData.switchX[row][col];
						token.y = mapData.switchY[row][col];
						token.toggles = mapData.switchToggles[row][col];
						spriteList.add(token);
					}
				}
			}
		}
	}

	/**
	 * Each pass draws every stripe from a fixed point near the bottom centre to its end point,
	 * then moves that end point one pixel clockwise. The number of passes equals the pixels moved.
	 */
	public void drawStripes(Graphics graphics, int passes)
	{
		for (int pass = 0; pass < passes; pass++)
			for (int stripe = 0; stripe < stripeX.length; stripe++)
			{
				graphics.setColor(stripeColors[stripe & 1]);
				graphics.drawLine(GameMidlet.screenWidth / 2 - 40, GameMidlet.screenHeight - 30, stripeX[stripe], stripeY[stripe]);
				// Move the stripe end clockwise along the screen edge
				switch (stripeState[stripe])
				{
					case 0 :
						stripeY[stripe]--;
						// A corner switches the state, so each point keeps circling the border.
						if (stripeY[stripe] == 0)
							stripeState[stripe] = 1;
						break;
					case 1 :
						stripeX[stripe]++;
						if (stripeX[stripe] == GameMidlet.screenWidth - 1)
							stripeState[stripe] = 2;
						break;
					case 2 :
						stripeY[stripe]++;
						if (stripeY[stripe] == GameMidlet.screenHeight - 1)
							stripeState[stripe] = 3;
						break;
					case 3 :
						stripeX[stripe]--;
						if (stripeX[stripe] == 0)
							stripeState[stripe] = 0;
						break;
				}
			}

	}

	/**
	 * x is the item's position on the strip. In a wrapping list an item past either side is
	 * shifted by span, the loop length, so it shows from the other side. An item that is still off
	 * screen is not drawn.
	 */
	public static void drawMenuItem(Graphics graphics, String label, int x, boolean wrap, int span, boolean flagged)
	{
		int y = GameMidlet.screenHeight - 40;
		int drawX = x + GameMidlet.screenWidth / 2 - 50;
		if (wrap)
		{
			if (drawX < -100)
				drawX += span;
			if (drawX > GameMidlet.screenWidth)
				drawX -= span;
		}
		if (drawX > GameMidlet.screenWidth || drawX < -100)
			return;
		GameMidlet.drawImageRegion(graphics, GameMidlet.hudImage, drawX, y, 0, 72, 100, 21);
		if (flagged)
			GameMidlet.drawImageRegion(graphics, GameMidlet.hudImage, drawX + 65, y - 9, 108, 0, 21, 22);
		GameMidlet.font.drawString(graphics, label, drawX + 4, y + 10);
	}

	/**
	 * Pauses the repaint thread while the screen is hidden; the next paint resumes it.
	 */
	public void hideNotify()
	{
		paused = true;
	}

	/**
	 * Builds a help form each time it is called; its Back command goes to the shared listener.
	 */
	public Form createHelpForm()
	{
		final Form form = new Form("Help");
		form.setCommandListener(listener);
		form.addCommand(new Command("Back", Command.BACK, 1));
		form.append(new StringItem("SINGLE PLAYER KODO", "\nSteer your Kodo by pressing any button when the arrow is in the desired direction."
			+ " Tap the button repeatedly to move straight quickly. Avoid hostile kodos. Red kodos can be eaten. Avoid moving spikes. The pole marks the exit."));
		form.append(new StringItem("MULTIPLAYER KODO", "\nEat your opponents. Stay alive."));
		return form;
	}

	/**
	 * Builds a static credits form with the same Back command and listener as the help form.
	 */
	public Form createCreditsForm()
	{
		final Form form = new Form("Credits");
		form.setCommandListener(listener);
		form.addCommand(new Command("Back", Command.BACK, 1));
		form.append(new StringItem("GAME DESIGN", "\nAlex Norwell, Sam Whitby\n\n"));
		form.append(new StringItem("PROGRAMMING", "\nRobin Ashford\n\n"));
		form.append(new StringItem("GRAPHICS", "\nJamie Corwen\n\n"));
		form.append(new StringItem("SOUND & MUSIC", "\nTaylor Brandow\n\n"));
		form.append(new StringItem("MAP DESIGN", "\nMorgan Ellery, Casey Thornby, Riley Dunmore\n\n"));
		form.append(new StringItem("SPECIAL THANKS TO", "\nJordan Vale, Quinn Harlow, Avery Linton\n\n"));
		form.append(new StringItem("V 1.0", "\nBuild 11255\n\n"));
		return form;
	}
}
