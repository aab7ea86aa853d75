/*
 * Draws a 20 by 15 sprite-sheet cell clipped at an offset from the board position, picking the row
 * from its flags and the column from the frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A board cell drawn from the sprite sheet; its row depends on its
 * orientation and state, and its animation has a random offset.
 */
public class Enemy extends BoardCell {

	/**
	 * Whether the enemy is oriented vertically
	 */
	public boolean vertical;
	// pushable: a red kodo that can be eaten; singleStep: a spike that walks one step a tick
	public boolean pushable, singleStep;
	// The spike's position in its path
	public int pathIndex;
	public int offset;

	/**
	 * Constructs an enemy based on its type
	 * @param vertical "horizontal" or "vertical"?
	 */
	public Enemy(boolean vertical) {
		
		offset = GameMidlet.randomInt(0, 3);
		this.vertical = vertical;
		this.spriteSize = 5;
	}

	public void draw(Graphics g, int frame, int tick, int x0, int y0) {

		int index;
		
		x0 += 2;
		y0 -= 8;
		
		// Row: vertical gives 1 when pushable, else 12; otherwise 11 when singleStep, else 5.
		if(vertical) {
			if (pushable) {
				index = 1;
			} else {
				index = 12;
			}
		} else {
			if (singleStep) {
				index = 11;
			} else {
				index = 5;
			}
		}

		g.setClip(x0, y0, 20, 15);
		
		// not on the board; only show it briefly after it was removed
		if(!visible) {
			// A removed cell draws column 3 for three frames after lastSeen.
			if (lastSeen != -1 && frame - lastSeen < 3)
				g.drawImage(GameMidlet.spriteSheet, x0 - 60, y0 - 15*index, Graphics.TOP | Graphics.LEFT);
			else
				return;
		}
		else {
			// Columns cycle 0,1,2,1 from frame plus the random offset, so enemies animate out of
			// step.
			int frame0 = (frame + offset) & 0x3;
			if (frame0 == 3)
				frame0 = 1;
			g.drawImage(GameMidlet.spriteSheet, x0 - 20*frame0, y0 - 15*index, Graphics.TOP | Graphics.LEFT);
		}
	}
}
