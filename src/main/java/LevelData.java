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
	 * Nibbles of the first header byte
	 */
	public int gridWidth;
	public int gridHeight;

	/**
	 * Nibbles of the second header byte
	 */
	public int spawnX;
	public int spawnY;
	
	/**
	 * All the pieces; the first ones read are flagged as fixed.
	 */
	public int[] pieceX;
	public int[] pieceY;
	public boolean[] pieceFixed;
	
	/** 
	 * All the slots; the first ones read are flagged as fixed,
	 * each with a path of 2-bit steps.
	 */
	public int[] slotX;
	public int[] slotY;
	public boolean[] slotFixed;
	public int[][] slotPaths;
	
	/** 
	 * Pairs read as packed nibbles.
	 */
	public int[] keyPieces;
	public int[] keyCodes;
	
	/** Levers (three groups) */
	public int[][] wallX;
	public int[][] wallY;
	public boolean[][] wallVertical;
	
	/** Doors (three groups) */
	public int[][] doorX;
	public int[][] doorY;
	public boolean[][] doorOpen;
	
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
			gridWidth = val >> 4;
			gridHeight = val & 0xf;

			// spawn point
			val = in.read();
			spawnX = val >> 4;
			spawnY = val & 0xf;
			
			// read in pieces, slots
			int pieceCount = in.read();
			int enemyCount = in.read();
			pieceX	= new int[pieceCount + enemyCount];
			pieceY = new int[pieceCount + enemyCount];;
			pieceFixed = new boolean[pieceCount + enemyCount];
			for(int j = 0; j < pieceCount + enemyCount; j++) {
				val = in.read();
				pieceX[j] = val >> 4;
				pieceY[j] = val & 0xf;
				// The first pieceCount entries are flagged fixed and the enemyCount entries after
				// them are not.
				pieceFixed[j] = j < pieceCount;
			}
			
			int slotCount = in.read();
			int slotCount2 = in.read();
			slotX	= new int[slotCount + slotCount2];
			slotY = new int[slotCount + slotCount2];;
			slotFixed = new boolean[slotCount + slotCount2];
			slotPaths = new int[slotCount + slotCount2][];
			for(int j = 0; j < slotCount + slotCount2; j++) {
				val = in.read();
				slotX[j] = val >> 4;
				slotY[j] = val & 0xf;
				slotFixed[j] = j < slotCount;
				
				// read in the path for this slot, four 2-bit steps per byte
				int pathCount = in.read();
				// Steps take 2 bits each, lowest bits first, four to a byte, so byteCount rounds
				// up: 5 steps take 2 bytes, and the three extra writes from the second byte fall
				// past the array and are caught below.
				int byteCount = (pathCount + 3)/4;
				slotPaths[j] = new int[pathCount];
				for(int k = 0; k < byteCount; k++) {
					val = in.read();
					try {
						slotPaths[j][4*k+0] = (val >> 0) & 0x3;
						slotPaths[j][4*k+1] = (val >> 2) & 0x3;
						slotPaths[j][4*k+2] = (val >> 4) & 0x3;
						slotPaths[j][4*k+3] = (val >> 6) & 0x3;
					}
					catch (ArrayIndexOutOfBoundsException ex) {
						// the last byte may hold fewer than four steps
					}
				}
			}
			
			int keyCount = in.read();
			keyPieces = new int[keyCount];
			keyCodes = new int[keyCount];
			for(int i = 0; i < keyPieces.length; i++) {
				val = in.read();
				keyPieces[i] = val >> 4;
				keyCodes[i] = val & 0xf;
			}
			
			// read in levers
			wallX = new int[3][];
			wallY = new int[3][];
			wallVertical = new boolean[3][];
			for(int i = 0; i < 3; i++) {
				
				// read in levers of each group
				int horz = in.read();
				// vert is the group's total; the first horz entries get wallVertical true.
				int vert = horz + in.read();
				
				wallX[i] = new int[vert];
				wallY[i] = new int[vert];
				wallVertical[i] = new boolean[vert];
				for(int j = 0; j < vert; j++) {
					
					// x, y coordinate packed
					val = in.read();
					wallX[i][j] = val >> 4;
					wallY[i][j] = val & 0xf;
					wallVertical[i][j] = j < horz;
				}
			}
			
			// the doors
			doorX = new int[3][];
			doorY = new int[3][];
			doorOpen = new boolean[3][];
			for(int i = 0; i < 3; i++) {
				int closed = in.read();
				int all = closed + in.read();
				
				doorX[i] = new int[all];
				doorY[i] = new int[all];
				doorOpen[i] = new boolean[all];
				for(int j = 0; j < all; j++) {
					val = in.read();
					doorX[i][j] = val >> 4;
					doorY[i][j] = val & 0xf;
					// The first closed entries are flagged closed and the rest open.
					doorOpen[i][j] = j >= closed;
				}
			}
		
		} catch(IOException ex) {
			// Read failures surface as NullPointerException, as in Board.
			throw new NullPointerException();
		}
		
		if (useRecordStore) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}
}
