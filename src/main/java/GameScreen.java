import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen extends GameCanvas {
	
	/* Width and height of the screen in pixels. */
	public static int screenWidth, screenHeight;
	

	public GameScreen () {
		
		// false means that key events are not suppressed.
		super(false);
		
		setFullScreenMode(true);
		
		screenWidth = getWidth();
		screenHeight = getHeight();

	}

	
	/* Forwards key presses to the handler. */
	public void keyPressed (int key) {
		handleKey(key, false);
	}



	public void keyRepeated (int key) {
		handleKey(key, true);
	}
	public abstract void handleKey (int key, boolean repeated);

	public Graphics getGraphics() {
		return super.getGraphics();
	}
}
