import javax.microedition.lcdui.Graphics;

public class PlayerPiece extends BoardCell {

	// The row of this piece in the sprite sheet (0 - 12).
	public int facing;
	// Whether this piece is selected; a hovering marker is drawn above it.
	public boolean selected;
	// The current animation frame.
	public int animFrame;
	private int phase;
	// Whether a move is queued for the next tick.
	public boolean hidden = false;

	// The key a player chose for this piece.
	public int spriteIndex;
	// The direction at the last turn and the tick of that turn.
	public int baseIndex, turnIndex;

	public IconRenderer renderer;

	public void setDir (int dir) { facing = dir % 13; selected = dir >= 13; }
	public PlayerPiece (int f0) {
		setDir(f0);
		phase = GameMidlet.randomInt(0, 3);
		spriteSize = 5;
		animFrame = 0;
		renderer = new IconRenderer();
	}


	public void draw (Graphics g, int ticks, int t0, int posX, int posY) {

        posX += 2;
		posY -= 8;

		// Restrict drawing to this piece's cell.
		g.setClip(posX, posY, 20, 15);
		if (!visible) {
			if (lastSeen != -1 && ticks - lastSeen < 3) {
				g.drawImage(GameMidlet.spriteSheet, posX - 3 * 20, posY - facing * 15, Graphics.LEFT | Graphics.TOP);
			}
			return;
		}
		int frame = (ticks + phase) & 3;
		if (frame == 3) frame = 1;
		g.drawImage(GameMidlet.spriteSheet, posX - frame * 20, posY - facing * 15,
			Graphics.LEFT | Graphics.TOP);
		// Draw hovering effect.
		if (selected) {
			posX += 5;
			GameMidlet.drawImageRegion(g, GameMidlet.hudImage, posX, posY - (2 + frame), 120, 82, 9, 8);
		}
        // Update the icon renderer with the current icon and position.
        int iconNum;
		if (t0 == turnIndex) {
			iconNum = baseIndex;
		} else {
            iconNum = (t0 - turnIndex) + baseIndex - 1;
            iconNum &= 3;
        }
		renderer.iconIndex = iconNum;
		renderer.x = x;
		((BoardCell) renderer).y = y;
	}

}
