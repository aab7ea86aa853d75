/*
 * Loads a 16 by 16 height map for a named board, from a record store or a bundled resource, and
 * caches boards by source and name. Every Board shares one static tileImage, which getImage
 * rebuilds after a different board is loaded or imageDirty is set; that rebuild also reads the
 * board's wall flags on first use. drawCell places any cell on screen with the same isometric
 * projection the image uses.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Board {

	public String mapName;
	public int[][] heights;
	public boolean[][] wallFlags;
	public static Image tileImage;
	public static boolean imageDirty;
	// Whether the menu has laid its stripes into tileImage since a board was last drawn there
	public static boolean backgroundDrawn;
	private static boolean imageBuilt;
	private static Hashtable mapCache;
	private static Board lastMap;
	private static boolean useRecordStore;
	
	/**
	 * Returns the appropriate board
	 * @param name The name of the board
	 * @return The board or the last board
	 */
	public static Board load(String name, boolean useRecordStore) {

		// reuse the last map if it matches
		if (lastMap != null && name.equals(lastMap.mapName) && Board.useRecordStore == useRecordStore) {
			// Loading the same board from the same source again returns it without touching the
			// image flag.
			return lastMap;
		}

		if (mapCache == null) {
			mapCache = new Hashtable();

		}

		Board.useRecordStore = useRecordStore;
		// A board switch forces the shared image to be redrawn on the next getImage.
		imageBuilt = false;
		
		// The 'd' or 'b' prefix keeps record-store and resource boards of the same name apart.
		lastMap = (Board) mapCache.get((useRecordStore ? "d" : "b") + name);
		
		if (lastMap != null) {
			return lastMap;
		}
		
		try {
			// The constructor turns a read failure into a NullPointerException, caught here.
			lastMap = new Board(name);
		} catch (NullPointerException ex) {
			lastMap = null;
		}
		
		// Hashtable does not accept null values.
		if (lastMap != null)
			mapCache.put((useRecordStore ? "d" : "b") + name, lastMap);

		return lastMap;
	}
	
	public Image getImage() {
		
		if (imageDirty || !imageBuilt) {
			renderImage();
			imageDirty = false;
		}
		
		return tileImage;
	}

	/**
	 * Paints a cell on the board at its grid location.
	 * @param g The graphics to draw on
	 * @param s The cell to draw
	 * @param frame The animation frame
	 * @param tick The current tick
	 */
	public void drawCell(Graphics g, BoardCell s, int frame, int tick) {
		drawCell(g, s, frame, tick, 0, 0);
	}
	
	public void drawCell(Graphics g, BoardCell s, int frame, int tick, int dx, int dy) {
		
		// Each x step moves 10 pixels left and 5 down, each y step 10 right and 5 down, and each
		// height level above 1 lifts 3 pixels; cell (2, 3) at height 1 lands at boardX + 64,
		// boardY + 9 before dx and dy.
		s.draw(g, frame, tick, GameMidlet.boardX + 64 - 10 + 10 * s.y - 10 * s.x + dx, GameMidlet.boardY - 16 + 5 * s.y + 5 * s.x - 3 * (heights[s.x][s.y] - 1) + dy);
	}

	private void renderImage() {

		// get the graphics to draw on; the board covers the menu's stripes
		Graphics g = Board.tileImage.getGraphics();
		backgroundDrawn = false;
		g.setColor(0xffffff);
		g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		GameMidlet.drawBackground(g, this.mapName.hashCode());

		boolean[][] wallFlags = this.wallFlags;

		if (wallFlags == null) {

			wallFlags = new boolean[16][];
			for (int i = 0; i < 16; i++)
				wallFlags[i] = new boolean[16];

			try {
				InputStream in = null;
				RecordStore recordStore = null;

				if (useRecordStore) {

					// open the stored map
					recordStore = RecordStore.openRecordStore(this.mapName, false);

					// Wall flags come from record 2 only when the store has three records;
					// otherwise in stays null and every flag stays false.
					if (recordStore.getNumRecords() == 3) {

						byte[] bs = recordStore.getRecord(2);
						in = new ByteArrayInputStream(bs);
					}
				} else {
					in = GameMidlet.instance.getClass().getResourceAsStream("/maps/" + this.mapName + ".sh");
				}

				if (in != null)
					for (int i = 0; i < 16; i++) {
						for (int j = 0; j < 2; j++) {
							// Each row takes two bytes; bit k of byte j sets column 8j + k, so
							// 0x05 as the first byte marks columns 0 and 2.
							int pack = in.read();
							for (int k = 0; k < 8; k++)
								wallFlags[i][8 * j + k] = ((pack >> k) & 0x1) ==1;
						}
					}

				if (useRecordStore)
					recordStore.closeRecordStore();
				else if (in != null)
					in.close();
			} catch (IOException ex) {

			} catch (RecordStoreException e) {
			}
		}
		
		// cough up a completed image
		this.wallFlags = wallFlags;

		// draw the side tiles for shading
		for (int level = 1; level < 16; level++) {
			// Levels run from 1 upward so higher side tiles paint over lower ones; a column of
			// height h gets a tile at every level from 1 to h, picked by its wall flag.
			for (int x = 0; x < 16; x++) {
				for (int y = 0; y < 16; y++) {
					if (heights[x][y] < level)
						continue;

					int x0 = GameMidlet.boardX + 64 - 10 + 10 * y - 10 * x;
					int y0 = GameMidlet.boardY - 16 + 5 * y + 5 * x - 3 * (level-1);

					if (wallFlags[x][y])
						GameMidlet.drawImageRegion(g, GameMidlet.hudImage, x0, y0, 0, 58, 20, 13);
					else
						GameMidlet.drawImageRegion(g, GameMidlet.hudImage, x0, y0, 100, 86, 20, 13);
				}
			}
		}

		// done making image, dont waste CPU
		imageBuilt = true;
	}

	/**
	 * Sets up the map from a valid input stream
	 * 
	 * @param mapName The name of the map (used in the constructor)
	 * @throws NullPointerException When the map passed is invalid
	 */
	private Board(String mapName) throws NullPointerException {
		
		this.mapName = mapName;

		try {
			InputStream in = null;
			RecordStore recordStore = null;
			
			if (useRecordStore) {

				// open the stored map
				recordStore = RecordStore.openRecordStore(mapName, false);
				
				byte[] bs = recordStore.getRecord(1);
				in = new ByteArrayInputStream(bs);
				
			} else {
				in = GameMidlet.instance.getClass().getResourceAsStream("/maps/" + mapName + ".map");
			}
			
			// read in the heights... 16 rows, 8 packed bytes
			heights = new int[16][];
			for(int i = 0; i < 16; i++) {
				heights[i] = new int[16];
				for(int j = 0; j < 8; j++) {
					
					// read in a packed byte
					int pack = in.read();
					// Each byte packs two heights, high nibble first: 0x31 gives column 2j height
					// 3 and column 2j + 1 height 1.
					heights[i][2*j] = (pack >> 4) & 0xF;
					heights[i][2*j+1] = (pack >> 0) & 0xF;
				}
			}
			in.close();
			
			if (useRecordStore)
				recordStore.closeRecordStore();
			
		} catch (RecordStoreException e) {
			e.printStackTrace();
			// A board without heights is not kept either.
			throw new NullPointerException();
		} catch (IOException ex) {
			// Turned into NullPointerException so that load's catch covers it.
			throw new NullPointerException();
		}
	}
}
