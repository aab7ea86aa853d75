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
	public int[] spikeX;
	public int[] spikeY;
	public boolean[] spikeSingleStep;
	public int[][] spikePaths;
	
	/** 
	 * Pushable items, read as packed nibbles.
	 */
	public int[] itemX;
	public int[] itemY;
	
	/** Doors (three groups); the first ones read are flagged as closed */
	public int[][] doorX;
	public int[][] doorY;
	public boolean[][] doorClosed;
	
	/** Switches (three groups); the last ones read are flagged as toggles */
	public int[][] switchX;
	public int[][] switchY;
	public boolean[][] switchToggles;
	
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
			
			// the pole
			int val = in.read();
			// One byte per pair: 0x4A gives 4 and 10.
			goalX = val >> 4;
			goalY = val & 0xf;

			// spawn point
			val = in.read();
			startX = val >> 4;
			startY = val & 0xf;
			
			// read in kodos, spikes
			int redCount = in.read();
			int hostileCount = in.read();
			enemyX	= new int[redCount + hostileCount];
			enemyY = new int[redCount + hostileCount];
			enemyPushable = new boolean[redCount + hostileCount];
			for(int j = 0; j < redCount + hostileCount; j++) {
				val = in.read();
				enemyX[j] = val >> 4;
				enemyY[j] = val & 0xf;
				// The first redCount entries are flagged pushable and the hostileCount entries after
				// them are not.
				enemyPushable[j] = j < redCount;
			}
			
			int singleStepCount = in.read();
			int wholePathCount = in.read();
			spikeX	= new int[singleStepCount + wholePathCount];
			spikeY = new int[singleStepCount + wholePathCount];
			spikeSingleStep = new boolean[singleStepCount + wholePathCount];
			spikePaths = new int[singleStepCount + wholePathCount][];
			for(int j = 0; j < singleStepCount + wholePathCount; j++) {
				val = in.read();
				spikeX[j] = val >> 4;
				spikeY[j] = val & 0xf;
				spikeSingleStep[j] = j < singleStepCount;
				
				// read in the path for this spike, four 2-bit steps per byte
				int pathCount = in.read();
				// Steps take 2 bits each, lowest bits first, four to a byte, so byteCount rounds
				// up: 5 steps take 2 bytes, and the three extra writes from the second byte fall
				// past the array and are caught below.
				int byteCount = (pathCount + 3)/4;
				spikePaths[j] = new int[pathCount];
				for(int k = 0; k < byteCount; k++) {
					val = in.read();
					try {
						spikePaths[j][4*k+0] = (val >> 0) & 0x3;
						spikePaths[j][4*k+1] = (val >> 2) & 0x3;
						spikePaths[j][4*k+2] = (val >> 4) & 0x3;
						spikePaths[j][4*k+3] = (val >> 6) & 0x3;
					}
					catch (ArrayIndexOutOfBoundsException ex) {
						// the last byte may hold fewer than four steps
					}
				}
			}
			
			int itemCount = in.read();
			itemX = new int[itemCount];
			itemY = new int[itemCount];
			for(int i = 0; i < itemX.length; i++) {
				val = in.read();
				itemX[i] = val >> 4;
				itemY[i] = val & 0xf;
			}
			
			// read in doors
			doorX = new int[3][];
			doorY = new int[3][];
			doorClosed = new boolean[3][];
			for(int i = 0; i < 3; i++) {
				
				// read in doors of each group
				int closedCount = in.read();
				// count is the group's total; the first closedCount entries get doorClosed true.
				int count = closedCount + in.read();
				
				doorX[i] = new int[count];
				doorY[i] = new int[count];
				doorClosed[i] = new boolean[count];
				for(int j = 0; j < count; j++) {
					
					// x, y coordinate packed
					val = in.read();
					doorX[i][j] = val >> 4;
					doorY[i][j] = val & 0xf;
					doorClosed[i][j] = j < closedCount;
				}
			}
			
			// the switches
			switchX = new int[3][];
			switchY = new int[3][];
			switchToggles = new boolean[3][];
			for(int i = 0; i < 3; i++) {
				int plainCount = in.read();
				int count = plainCount + in.read();
				
				switchX[i] = new int[count];
				switchY[i] = new int[count];
				switchToggles[i] = new boolean[count];
				for(int j = 0; j < count; j++) {
					val = in.read();
					switchX[i][j] = val >> 4;
					switchY[i][j] = val & 0xf;
					// The first plainCount entries are plain switches and the rest toggles.
					switchToggles[i][j] = j >= plainCount;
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
