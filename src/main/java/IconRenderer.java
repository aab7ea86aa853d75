import javax.microedition.lcdui.Graphics;

public class IconRenderer extends BoardCell {
    public int iconIndex;

    public void draw(Graphics g, int zoomLevel, int fieldWidth, int mapX, int mapY) {
        GameMidlet.drawArrow(g, mapX, mapY, iconIndex);
    }
}
