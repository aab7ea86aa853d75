import javax.microedition.lcdui.Graphics;

public class TokenCell extends BoardCell {

	public boolean hovered;
	public boolean flipped;
	public int kind;
	
	public TokenCell (int kind) {
		this.kind = kind;
		spriteSize = 2;
	}
	public void draw (Graphics g, int ticks, int t0, int posX, int posY) {
		if (!visible) return;
		posX += 6;
		posY -= 1;
		if (flipped) {
			GameMidlet.drawImageRegion(g, GameMidlet.hudImage, posX, posY, 99, 0 + kind * 8, 9, 8);
		} else {
			GameMidlet.drawImageRegion(g, GameMidlet.hudImage, posX, posY, 90, 0 + kind * 8, 9, 8);
		}
	}
	
	public void moveOnBoard (GameCanvas2 c2) {
		LevelData level = c2.level;
		BoardCell[][] grid = c2.grid;
		BoardCell[][] doors = c2.doors;
		int c = level.markerX[kind].length;
		for (int i = 0; i < c; ++i) {
			int r = level.markerX[kind][i];
			int j = level.markerY[kind][i];
			if (grid[r][j] instanceof MarkerSprite2) {
				MarkerSprite2 m = (MarkerSprite2)grid[r][j];
				doors[r][j] = m;
				grid[r][j] = null;
				m.flipped = false;
			} else if (doors[r][j] instanceof MarkerSprite2) {
				MarkerSprite2 m = (MarkerSprite2)doors[r][j];
				c2.removeSprite(grid[r][j]);
				grid[r][j] = m;
				doors[r][j] = null;
				m.flipped = true;
			}
		}
		
	}
	
	public void moveOnMap (Game game) {
		MapData map = game.levelData;
		BoardCell[][] grid = game.grid;
		BoardCell[][] doors = game.hiddenGrid;
		int c = map.upperValues[kind].length;
		for (int i = 0; i < c; ++i) {
			int r = map.upperValues[kind][i];
			int j = map.upperKinds[kind][i];
			if (grid[r][j] instanceof MarkerSprite2) {
				MarkerSprite2 m = (MarkerSprite2)grid[r][j];
				doors[r][j] = m;
				grid[r][j] = null;
				m.flipped = false;
			} else if (doors[r][j] instanceof MarkerSprite2) {
				MarkerSprite2 m = (MarkerSprite2)doors[r][j];
				game.clearCell(grid[r][j]);
				grid[r][j] = m;
				doors[r][j] = null;
				m.flipped = true;
			}
		}
		
	}
}
