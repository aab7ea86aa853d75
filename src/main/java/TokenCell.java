/*
 * Draws a coloured switch token, pressed or released, and its toggleDoors flips each door of its
 * colour between the visible grid and a hidden grid. The two overloads do the same work for two
 * game types, differing only in their level data and removal call.
 */
import javax.microedition.lcdui.Graphics;

public class TokenCell extends BoardCell {

	public boolean toggles;
	public boolean pressed;
	public int color;
	
	public TokenCell (int color) {
		this.color = color;
		drawOrder = 2;
	}
	public void draw (Graphics g, int frame, int tick, int posX, int posY) {
		if (!visible) return;
		posX += 6;
		posY -= 1;
		if (pressed) {
			// The colour selects an 8-pixel row, and the pressed and released images sit side by
			// side at x 99 and 90.
			GameMidlet.drawImageRegion(g, GameMidlet.hudImage, posX, posY, 99, color * 8, 9, 8);
		} else {
			GameMidlet.drawImageRegion(g, GameMidlet.hudImage, posX, posY, 90, color * 8, 9, 8);
		}
	}
	
	public void toggleDoors (GameCanvas2 game) {
		LevelData level = game.level;
		BoardCell[][] grid = game.grid;
		BoardCell[][] hiddenGrid = game.hiddenGrid;
		int count = level.doorX[color].length;
		for (int i = 0; i < count; ++i) {
			int doorX = level.doorX[color][i];
			int doorY = level.doorY[color][i];
			// An open door is moved to hiddenGrid, leaving its cell empty.
			if (grid[doorX][doorY] instanceof MarkerSprite2) {
				MarkerSprite2 door = (MarkerSprite2)grid[doorX][doorY];
				hiddenGrid[doorX][doorY] = door;
				grid[doorX][doorY] = null;
				door.closed = false;
			} else if (hiddenGrid[doorX][doorY] instanceof MarkerSprite2) {
				MarkerSprite2 door = (MarkerSprite2)hiddenGrid[doorX][doorY];
				game.removeSprite(grid[doorX][doorY]);
				grid[doorX][doorY] = door;
				hiddenGrid[doorX][doorY] = null;
				door.closed = true;
			}
		}
		
	}
	
	public void toggleDoors (Game game) {
		MapData map = game.levelData;
		BoardCell[][] grid = game.grid;
		BoardCell[][] hiddenGrid = game.hiddenGrid;
		// The colour indexes MapData's three door groups, so it must be 0 to 2.
		int count = map.doorX[color].length;
		for (int i = 0; i < count; ++i) {
			int doorX = map.doorX[color][i];
			int doorY = map.doorY[color][i];
			if (grid[doorX][doorY] instanceof MarkerSprite2) {
				MarkerSprite2 door = (MarkerSprite2)grid[doorX][doorY];
				hiddenGrid[doorX][doorY] = door;
				grid[doorX][doorY] = null;
				door.closed = false;
			} else if (hiddenGrid[doorX][doorY] instanceof MarkerSprite2) {
				MarkerSprite2 door = (MarkerSprite2)hiddenGrid[doorX][doorY];
				game.clearCell(grid[doorX][doorY]);
				grid[doorX][doorY] = door;
				hiddenGrid[doorX][doorY] = null;
				door.closed = true;
			}
		}
		
	}
}
