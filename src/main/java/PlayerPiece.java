import javax.microedition.lcdui.Graphics;

public class PlayerPiece extends BoardCell {

	// The row of this piece in the sprite sheet (0 - 12).
	public int spriteRow;
	// Whether this piece is selected; a hovering marker is drawn above it.
	public boolean selected;
	// The rounds this piece has won.
	public int wins;
	private int phase;
	// Whether a move is queued for the next tick.
	public boolean moveQueued = false;

	// The key a player chose for this piece.
	public int keyCode;
	// The direction at the last turn and the tick of that turn.
	public int turnDir, turnTick;

	public IconRenderer arrow;

	public void setPlayerIndex (int index) { spriteRow = index % 13; selected = index >= 13; }
	public PlayerPiece (int index) {
		setPlayerIndex(index);
		phase = GameMidlet.randomInt(0, 3);
		drawOrder = 5;
		wins = 0;
		arrow = new IconRenderer();
	}


	public void draw (Graphics g, int frame, int tick, int posX, int posY) {

        posX += 2;
		posY -= 8;

		// Restrict drawing to this piece's cell.
		g.setClip(posX, posY, 20, 15);
		if (!visible) {
			if (removedFrame != -1 && frame - removedFrame < 3) {
				g.drawImage(GameMidlet.spriteSheet, posX - 3 * 20, posY - spriteRow * 15, Graphics.LEFT | Graphics.TOP);
			}
			return;
		}
		int column = (frame + phase) & 3;
		if (column == 3) column = 1;
		g.drawImage(GameMidlet.spriteSheet, posX - column * 20, posY - spriteRow * 15,
			Graphics.LEFT | Graphics.TOP);
		// Draw hovering effect.
		if (selected) {
			posX += 5;
			GameMidlet.drawImageRegion(g, GameMidlet.hudImage, posX, posY - (2 + column), 120, 82, 9, 8);
		}
        // Update the arrow with the current direction and position.
        int dir;
		if (tick == turnTick) {
			dir = turnDir;
		} else {
            dir = (tick - turnTick) + turnDir - 1;
            dir &= 3;
        }
		arrow.direction = dir;
		arrow.x = x;
		arrow.y = y;
	}

}
