import javax.microedition.lcdui.Graphics;

//represents the ingame highlight item
public class HighlightItem extends BoardCell {

	
	public HighlightItem() {
		super();
		this.spriteSize = 5;
	}

	public void draw(Graphics g, int scrollX, int scrollY, int drawX, int drawY) {
		if (!visible)
			return;
		//draw a fixed 12x12 region of the hud image, slightly offset
		drawX += 3;
		drawY -= 3;
			GameMidlet.drawImageRegion(g, GameMidlet.hudImage, drawX, drawY, 20, 58, 12, 12);
	}
}
