import javax.microedition.lcdui.Graphics;

public class StatusIcon extends BoardCell {
    public StatusIcon() {
        spriteSize = 3;
    }

    public void draw(Graphics g, int zoomLevel, int fieldWidth, int mapX, int mapY) {
        if (!visible)
            return;

        mapX += 6;
        mapY -= 10;

        GameMidlet.drawImageRegion(g, GameMidlet.hudImage, mapX, mapY, 116, 41, 8, 15);
    }
}
