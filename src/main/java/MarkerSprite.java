/*
 * Draws a marker from the HUD image as a five-frame animation cycling every six ticks, holding the
 * last frame for two ticks.
 */
import javax.microedition.lcdui.Graphics;

public class MarkerSprite extends BoardCell {

    public MarkerSprite () {
        drawOrder = 10;
    }


    public void draw (Graphics g, int frame, int tick, int posX, int posY) {
        if (!visible) return;
        posX += 3;
        posY -= 3;
        int column = tick % 6;
        if (column == 5) column = 4;
        GameMidlet.drawImageRegion(g, GameMidlet.hudImage, posX, posY, 59 + column * 12, 100, 12, 10);
    }

}
