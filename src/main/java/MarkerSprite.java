import javax.microedition.lcdui.Graphics;

public class MarkerSprite extends BoardCell {

    public MarkerSprite () {
        spriteSize = 10;
    }


    public void draw (Graphics g, int now, int t0, int posX, int posY) {
        if (!visible) return;
        posX += 3;
        posY -= 3;
        int frame = t0 % 6;
        if (frame == 5) frame = 4;
        GameMidlet.drawImageRegion(g, GameMidlet.hudImage, posX, posY, 59 + frame * 12, 100, 12, 10);
    }

}
