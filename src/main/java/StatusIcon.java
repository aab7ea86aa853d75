/*
 * Draws a small HUD sprite above and right of its cell, only while visible; drawOrder is 3.
 */
import javax.microedition.lcdui.Graphics;

public class StatusIcon extends BoardCell {
    public StatusIcon() {
        drawOrder = 3;
    }

    public void draw(Graphics g, int frame, int tick, int x, int y) {
        if (!visible)
            return;

        x += 6;
        y -= 10;

        GameMidlet.drawImageRegion(g, GameMidlet.hudImage, x, y, 116, 41, 8, 15);
    }
}
