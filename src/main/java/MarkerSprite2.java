import javax.microedition.lcdui.Graphics;

public class MarkerSprite2 extends BoardCell {
   public boolean flipped;
   public int row;

   public MarkerSprite2(int row) {
      this.row = row;
      this.spriteSize = 0;
   }

   public void draw(Graphics g, int frame, int tick, int x, int y) {
      if (this.visible) {
         x += 3;
         y -= 4;
         int cropX = this.flipped ? 0 : 14;
         GameMidlet.drawImageRegion(g, GameMidlet.hudImage, x, y, cropX + 62, 14 * this.row + 0, 14, 14);

      }
   }
}
