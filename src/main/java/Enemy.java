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
	 * Whether this is a kodo; otherwise it is a spike
	 */
	public boolean kodo;
	// pushable: a red kodo that can be eaten; singleStep: a spike that walks one step a tick
	public boolean pushable, singleStep;
	// The spike's position in its path
	public int pathIndex;
	public int phase;

	/**
	 * Constructs an enemy based on its type
	 * @param kodo a kodo, or else a spike
	 */
	public Enemy(boolean kodo) {
		
		phase = GameMidlet.randomInt(0, 3);
		this.kodo = kodo;
		this.drawOrder = 5;
	}

	public void draw(Graphics g, int frame, int tick, int x0, int y0) {

		int row;
		
		x0 += 2;
		y0 -= 8;
		
		// Row: a kodo gives 1 when pushable, else 12; a spike 11 when singleStep, else 5.
		if(kodo) {
			if (pushable) {
				row = 1;
			} else {
				row = 12;
			}
		} else {
			if (singleStep) {
				row = 11;
			} else {
				row = 5;
			}
		}

		g.setClip(x0, y0, 20, 15);
		
		// not on the board; only show it briefly after it was removed
		if(!visible) {
			// A removed cell draws column 3 for three frames after removedFrame.
			if (removedFrame != -1 && frame - removedFrame < 3)
				g.drawImage(GameMidlet.spriteSheet, x0 - 60, y0 - 15*row, Graphics.TOP | Graphics.LEFT);
			else
				return;
		}
		else {
			// Columns cycle 0,1,2,1 from frame plus the random phase, so enemies animate out of
			// step.
			int column = (frame + phase) & 0x3;
			if (column == 3)
				column = 1;
			g.drawImage(GameMidlet.spriteSheet, x0 - 20*column, y0 - 15*row, Graphics.TOP | Graphics.LEFT);
		}
	}
}
