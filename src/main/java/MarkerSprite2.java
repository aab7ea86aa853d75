/*
 * Draws a door from the HUD image. The row is chosen by color (14 pixels each), the column by
 * state (62 closed, 76 open), with a (3, -4) offset.
 */
import javax.microedition.lcdui.Graphics;

public class MarkerSprite2 extends BoardCell {
   public boolean closed;
   public int color;

   public MarkerSprite2(int color) {
      this.color = color;
      this.drawOrder = 0;
   }

   public void draw(Graphics g, int frame, int tick, int x, int y) {
      if (this.visible) {
         x += 3;
         y -= 4;
         int cropX = this.closed ? 0 : 14;
         GameMidlet.drawImageRegion(g, GameMidlet.hudImage, x, y, cropX + 62, 14 * this.color, 14, 14);

      }
   }
}
