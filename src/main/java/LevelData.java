/*
 * Parses a level's layout from a byte stream, either a record in a named record store or a bundled
 * resource, and caches the result by source and name. Most values are single bytes holding an x,y
 * pair, x in the high nibble and y in the low. Lists are preceded by their counts, and where two
 * counts are read, the first marks a flagged head of the list.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class LevelData {

	/**
	 * Nibbles of the first header byte: the pole (goal)
	 */
	public int goalX;
	public int goalY;

	/**
	 * Nibbles of the second header byte: the player's start
	 */
	public int startX;
	public int startY;
	
	/**
	 * All the kodos; the first ones read are flagged as pushable (red).
	 */
	public int[] enemyX;
	public int[] enemyY;
	public boolean[] enemyPushable;
	
	/** 
	 * All the spikes; the first ones read are flagged to walk one step a tick,
	 * each with a path of 2-bit steps.
	 */
	public int[] blockX;
	public int[] blockY;
	public boolean[] blockSingleStep;
	public int[][] blockPaths;
	
	/** 
	 * Pushable items, read as packed nibbles.
	 */
	public int[] highlightX;
	public int[] highlightY;
	
	/** Doors (three groups); the first ones read are flagged as closed */
	public int[][] markerX;
	public int[][] markerY;
	public boolean[][] markerFlipped;
	
	/** Switches (three groups); the last ones read are flagged as toggles */
	public int[][] tokenX;
	public int[][] tokenY;
	public boolean[][] tokenHovered;
	
	private static Hashtable levelCache;
	
	public static LevelData load(String mapName, boolean useRecordStore) {


		if (levelCache == null) {
			levelCache = new Hashtable();
		}
		
		LevelData data = (LevelData)levelCache.get((useRecordStore ? "d" : "b") + mapName);
		
		if (data != null) {
			return data;
		}
		
		data = new LevelData(mapName, useRecordStore);
		
		levelCache.put((useRecordStore ? "d" : "b") + mapName, data);
		
		return data;
	}

	private LevelData(String mapName, boolean useRecordStore) throws NullPointerException {

		RecordStore recordStore = null;
		
		if (useRecordStore) {
			try {
				// open the stored level
				recordStore = RecordStore.openRecordStore(mapName, false);
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		try {
			
			InputStream in = null;
			if (useRecordStore) {
				try {
					// With three records the level is record 3, otherwise record 2; Board reads
					// heights from record 1 and reads wall flags from record 2 only in the
					// three-record layout.
					int rec = recordStore.getNumRecords() == 3 ? 3 : 2;
					byte[] bs = recordStore.getRecord(rec);
					in = new ByteArrayInputStream(bs);
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			} else {
				in = GameMidlet.instance.getClass().getResourceAsStream("/maps/" + mapName + ".sin");
			}
			
			// dimensions
			int val = in.read();
			// One byte per pair: 0x4A gives 4 and 10.
			goalX = val >> 4;
			goalY = val & 0xf;

			// spawn point
			val = in.read();
			startX = val >> 4;
			startY = val & 0xf;
			
			// read in kodos, spikes
			int pieceCount = in.read();
			int enemyCount = in.read();
			enemyX	= new int[pieceCount + enemyCount];
			enemyY = new int[pieceCount + enemyCount];;
			enemyPushable = new boolean[pieceCount + enemyCount];
			for(int j = 0; j < pieceCount + enemyCount; j++) {
				val = in.read();
				enemyX[j] = val >> 4;
				enemyY[j] = val & 0xf;
				// The first pieceCount entries are flagged pushable and the enemyCount entries after
				// them are not.
				enemyPushable[j] = j < pieceCount;
			}
			
			int slotCount = in.read();
			int slotCount2 = in.read();
			blockX	= new int[slotCount + slotCount2];
			blockY = new int[slotCount + slotCount2];;
			blockSingleStep = new boolean[slotCount + slotCount2];
			blockPaths = new int[slotCount + slotCount2][];
			for(int j = 0; j < slotCount + slotCount2; j++) {
				val = in.read();
				blockX[j] = val >> 4;
				blockY[j] = val & 0xf;
				blockSingleStep[j] = j < slotCount;
				
				// read in the path for this spike, four 2-bit steps per byte
				int pathCount = in.read();
				// Steps take 2 bits each, lowest bits first, four to a byte, so byteCount rounds
				// up: 5 steps take 2 bytes, and the three extra writes from the second byte fall
				// past the array and are caught below.
				int byteCount = (pathCount + 3)/4;
				blockPaths[j] = new int[pathCount];
				for(int k = 0; k < byteCount; k++) {
					val = in.read();
					try {
						blockPaths[j][4*k+0] = (val >> 0) & 0x3;
						blockPaths[j][4*k+1] = (val >> 2) & 0x3;
						blockPaths[j][4*k+2] = (val >> 4) & 0x3;
						blockPaths[j][4*k+3] = (val >> 6) & 0x3;
					}
					catch (ArrayIndexOutOfBoundsException ex) {
						// the last byte may hold fewer than four steps
					}
				}
			}
			
			int keyCount = in.read();
			highlightX = new int[keyCount];
			highlightY = new int[keyCount];
			for(int i = 0; i < highlightX.length; i++) {
				val = in.read();
				highlightX[i] = val >> 4;
				highlightY[i] = val & 0xf;
			}
			
			// read in doors
			markerX = new int[3][];
			markerY = new int[3][];
			markerFlipped = new boolean[3][];
			for(int i = 0; i < 3; i++) {
				
				// read in doors of each group
				int horz = in.read();
				// vert is the group's total; the first horz entries get markerFlipped true.
				int vert = horz + in.read();
				
				markerX[i] = new int[vert];
				markerY[i] = new int[vert];
				markerFlipped[i] = new boolean[vert];
				for(int j = 0; j < vert; j++) {
					
					// x, y coordinate packed
					val = in.read();
					markerX[i][j] = val >> 4;
					markerY[i][j] = val & 0xf;
					markerFlipped[i][j] = j < horz;
				}
			}
			
			// the switches
			tokenX = new int[3][];
			tokenY = new int[3][];
			tokenHovered = new boolean[3][];
			for(int i = 0; i < 3; i++) {
				int closed = in.read();
				int all = closed + in.read();
				
				tokenX[i] = new int[all];
				tokenY[i] = new int[all];
				tokenHovered[i] = new boolean[all];
				for(int j = 0; j < all; j++) {
					val = in.read();
					tokenX[i][j] = val >> 4;
					tokenY[i][j] = val & 0xf;
					// The first closed entries are plain switches and the rest toggles.
					tokenHovered[i][j] = j >= closed;
				}
			}
			in.close();
		
		} catch(IOException ex) {
			// Read failures surface as NullPointerException, as in Board.
			throw new NullPointerException();
		} finally {
			// the store is closed whether the level could be read or not
			if (useRecordStore) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
