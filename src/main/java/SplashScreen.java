/*
 * Shows a white logo screen while run loads sounds, images and fonts on its own thread, for at
 * least 500 ms. It then plays an intro of three pieces sliding in and the mode names arcing across
 * the screen, for up to eight seconds or until a key press. Finally it shows a loading picture.
 * run advances state from 0 to 1 to 2, and paint draws according to state. From then on, run calls
 * notifyAll on lock every 100 ms while the game runs, and a key press at state 2 does the same.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen that loads the game resources and plays the intro animation.
 */
public class SplashScreen extends GameScreen implements Runnable {


	public int state = 0;

	public Image logoImage;
	public Image loadingImage;
	public Object lock = new Object();
	private long startTime, currentTime;
	// Set by the first key press; ends the intro animation.
	private boolean skipped = false;

	public static final String modeNames[] = {"MULTIPLAY", "SAME TIME", "SAME PHONE"};

	public SplashScreen() {
		GameMidlet.screenWidth = getWidth();
		GameMidlet.screenHeight = getHeight();
		// Centres a 128-pixel square board; on a 176 x 208 screen it starts at 24, 40.
		GameMidlet.boardX = (GameMidlet.screenWidth / 2) - 64;
		GameMidlet.boardY = (GameMidlet.screenHeight / 2) - 64;
		try {
			logoImage = Image.createImage("/p.png");
		} catch (IOException e) {}
	}


    // Draw the screen based on current mode and state using the graphics object.
    public void paint (Graphics g) {
        GameMidlet.lastRepaintTime = System.currentTimeMillis();
        switch (state) {
            case 0: {
                drawLogo(g);
                break;
            }
            case 1: {
                drawLogo(g);
                drawIntro(g);
                break;
            }
            case 2: {
                g.setColor(0xC45654);
                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                // loadingImage is created in run before state reaches 2, so it is never null here.
                g.drawImage(loadingImage, (GameMidlet.screenWidth - loadingImage.getWidth()) / 2, (GameMidlet.screenHeight - loadingImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public void drawLogo (Graphics g) {
        g.setColor(0xffffff);
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        // 117 is taken as the logo width to centre it horizontally.
        g.drawImage(logoImage, (GameMidlet.screenWidth - 117) / 2, 2, Graphics.LEFT | Graphics.TOP);
    }

    private void drawIntro (Graphics g) {

        String s = "a Click-Tac game";
        GameMidlet.font.drawString(g, s, (GameMidlet.screenWidth - GameMidlet.font.stringWidth(s)) / 2, 45);

		int x = (GameMidlet.screenWidth - 32) / 2;
		// currentTime is advanced only by the run loop, so each paint shows the moment of its last
		// step.
		int deltaTime = (int) (currentTime - startTime);
		int duration;
		int t;

		GameMidlet.drawImageRegion(g, GameMidlet.hudImage, x, 53, 0, 0, 32, 58);

		// Left
		duration = 750;
		t = Math.min(duration, deltaTime);
		// The eased fraction t(2d - t)/d² rises from 0 to 1, fast at first. With x = 72 and t =
		// 375, the piece moves 81 × 0.75 = 60 pixels to x 18, and it ends at x - 33.
		int leftX = -42 + 4 * (9 + x) * t * (2 * duration - t) / (4 * duration * duration);
		GameMidlet.drawImageRegion(g, GameMidlet.hudImage, leftX, 83, 74, 42, 42, 30);

		// Bottom
		t = Math.min(duration, deltaTime - (duration / 2));
		// Starts 375 ms later. While t is negative the product is negative, so the piece stays
		// below the screen. It ends at y 102.
		int bottomY = GameMidlet.screenHeight + 3 - 4 * (GameMidlet.screenHeight - 99) * t * (2 * duration - t) / (4 * duration * duration);
		GameMidlet.drawImageRegion(g, GameMidlet.hudImage, x, bottomY, 32, 0, 30, 42);

		// Right
		t = Math.min(duration, deltaTime - duration);
		// Starts at 750 ms from the right edge and stops at screenWidth - (10 + x), which is 94
		// for a 176-pixel screen.
		int rightX = GameMidlet.screenWidth - 4 * (10 + x) * t * (2 * duration - t) / (4 * duration * duration);
		GameMidlet.drawImageRegion(g, GameMidlet.hudImage, rightX, 85, 32, 42, 42, 30);

		// Text
		duration = 1600;
		for (int i = 0; i < modeNames.length; ++i) {
			s = modeNames[i];
			// Each name starts 640 ms after the one before it; a negative t keeps a name beyond
			// the right edge.
			t = Math.min(duration, deltaTime - (duration * i * 4) / (10));
			int range = GameMidlet.screenWidth - 2;
			// The offset peaks at range/2 at the midpoint and is mirrored after it, so textX
			// glides from the right edge to x 2. Meanwhile y rises a quarter of the screen height
			// and settles in rows 13 pixels apart.
			int offset = 2 * range * t * (duration - t) / (duration * duration);
			if (t > duration / 2) offset = range - offset;
			int textX = GameMidlet.screenWidth - offset;
			int height = GameMidlet.screenHeight * 2 / 4;
			int textY = GameMidlet.screenHeight - 13 * (modeNames.length - i) - 2 * height * t * (duration - t) / (duration * duration);
			GameMidlet.smallFont.drawString(g, s, textX, textY);
		}

    }

    public void handleKey(int key, boolean rep) {
        // The first key press only ends the intro.
        if (!skipped) {
            skipped = true;
        } else if (state == 2) {
            // only once the loading picture is showing, so that the menu is not shown beneath it
            synchronized(lock) {
                lock.notifyAll();
            }
        }
    }


    /* Loads the game resources, then plays the intro animation until a key is pressed or time runs out. */
    public void run () {
        repaint();
        serviceRepaints();
        try {
            long loadStart = System.currentTimeMillis();
            GameMidlet.loadSounds();
            GameMidlet.borderImage = Image.createImage("/frame.png");
            GameMidlet.hudImage = Image.createImage("/c.png");
            GameMidlet.font = BitmapFont.load("k");
            GameMidlet.smallFont = BitmapFont.load("b");
            GameMidlet.smallFont.setSpacing(-1);
            long wait = 500 - (System.currentTimeMillis() - loadStart);
            if (wait > 0) {
                Thread.sleep(wait);
            }
            state++;
            startTime = System.currentTimeMillis();
            currentTime = System.currentTimeMillis();
            // At 20 ms per step plus drawing time, the intro lasts at most about eight seconds.
            while (currentTime - startTime <= 8000 && !skipped) {
                repaint();
                serviceRepaints();
				Thread.sleep(20);
				currentTime = System.currentTimeMillis();
			}
			loadingImage = Image.createImage("/s.png");
			GameMidlet.playSound(2);
			GameMidlet.showScreen(this);
			state++;
			Thread.sleep(1500);
			// Keep waking waiting threads while the game is running.
			while (GameMidlet.instance.running) {
				synchronized(lock) {
					lock.notifyAll();
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {} catch (IOException e) {}
    }

}
