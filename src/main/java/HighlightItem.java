import javax.microedition.lcdui.Graphics;

//represents a pushable item
public class HighlightItem extends BoardCell {

	
	public HighlightItem() {
		super();
		this.drawOrder = 5;
	}

	public void draw(Graphics g, int frame, int tick, int x, int y) {
		if (!visible)
			return;
		//draw a fixed 12x12 region of the hud image, slightly offset
		x += 3;
		y -= 3;
		GameMidlet.drawImageRegion(g, GameMidlet.hudImage, x, y, 20, 58, 12, 12);
	}
}
