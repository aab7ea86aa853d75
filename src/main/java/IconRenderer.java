/*
 * Draws a board cell as the HUD arrow chosen by its direction field.
 */
import javax.microedition.lcdui.Graphics;

public class IconRenderer extends BoardCell {
    public int direction;

    public void draw(Graphics g, int frame, int tick, int x, int y) {
        GameMidlet.drawArrow(g, x, y, direction);
    }
}
