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
			GameMidlet.drawImageRegion(g, GameMidlet.hudImage, posX, posY, 99, color * 8, 9, 8);
		} else {
			GameMidlet.drawImageRegion(g, GameMidlet.hudImage, posX, posY, 90, color * 8, 9, 8);
		}
	}
	
	public void toggleDoors (GameCanvas2 game) {
		LevelData level = game.level;
		BoardCell[][] grid = game.grid;
		BoardCell[][] doors = game.doors;
		int count = level.markerX[color].length;
		for (int i = 0; i < count; ++i) {
			int doorX = level.markerX[color][i];
			int doorY = level.markerY[color][i];
			if (grid[doorX][doorY] instanceof MarkerSprite2) {
				MarkerSprite2 m = (MarkerSprite2)grid[doorX][doorY];
				doors[doorX][doorY] = m;
				grid[doorX][doorY] = null;
				m.closed = false;
			} else if (doors[doorX][doorY] instanceof MarkerSprite2) {
				MarkerSprite2 m = (MarkerSprite2)doors[doorX][doorY];
				game.removeSprite(grid[doorX][doorY]);
				grid[doorX][doorY] = m;
				doors[doorX][doorY] = null;
				m.closed = true;
			}
		}
		
	}
	
	public void toggleDoors (Game game) {
		MapData map = game.levelData;
		BoardCell[][] grid = game.grid;
		BoardCell[][] doors = game.hiddenGrid;
		int count = map.upperValues[color].length;
		for (int i = 0; i < count; ++i) {
			int doorX = map.upperValues[color][i];
			int doorY = map.upperKinds[color][i];
			if (grid[doorX][doorY] instanceof MarkerSprite2) {
				MarkerSprite2 m = (MarkerSprite2)grid[doorX][doorY];
				doors[doorX][doorY] = m;
				grid[doorX][doorY] = null;
				m.closed = false;
			} else if (doors[doorX][doorY] instanceof MarkerSprite2) {
				MarkerSprite2 m = (MarkerSprite2)doors[doorX][doorY];
				game.clearCell(grid[doorX][doorY]);
				grid[doorX][doorY] = m;
				doors[doorX][doorY] = null;
				m.closed = true;
			}
		}
		
	}
}
