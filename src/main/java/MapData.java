import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MapData {
	
	public String name;
	/*
	The high four bits of each cell byte go to upperTiles,
	the low four bits to lowerTiles.
	*/
	public int[] upperTiles;
	public int[] lowerTiles;
	
	public int[][] upperValues;
	public int[][] upperKinds;
	public boolean[][] upperFlags;
	
	public int[][] lowerValues;
	public int[][] lowerKinds;
	public boolean[][] lowerFlags;
	
	private static Hashtable cache;
	private static MapData current;
	private static boolean recordMode;
	
	public static MapData load (String name, boolean record) {
		
		if (current != null && name.equals(current.name) && MapData.recordMode == record) {
			return current;
		}
		
		MapData.recordMode = record;
		
		if (cache == null) {
			cache = new Hashtable();
		}
		
		current = (MapData)cache.get((record ? "d" : "b") + name);
		if (current != null) return current;
		
		try {
			current = new MapData(name);
		} catch (NullPointerException e) {
			current = null;
		}
		
		// Hashtable does not accept null values.
		if (current != null) {
			cache.put((record ? "d" : "b") + name, current);
		}
		return current;
	}
	
	/**
	 * Reads the map from the record store of that name (record 3, or 2 if
	 * the store does not hold three records) or from the /maps resources.
	 * @param name
	 * @throws NullPointerException
	 */
	private MapData (String name) throws NullPointerException {
		
		RecordStore r = null;
		if (recordMode) {
			try {
				r = RecordStore.openRecordStore(name, false);
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		
		try {
			byte[] mapData;
			InputStream s = null;
			if (recordMode) {
				try {
					mapData = r.getRecord(r.getNumRecords() == 3 ? 3 : 2);
					s = new ByteArrayInputStream(mapData);
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			} else {
				s = GameMidlet.instance.getClass().getResourceAsStream("/maps/" + name + ".mul");
			}
			int cellCount = s.read(); // the number of cells
			upperTiles = new int[cellCount];
			lowerTiles = new int[cellCount];
			for (int i = 0; i < cellCount; ++i) {
				int c0 = s.read();
				int hi = c0 >> 4;
				int lo = c0 & 15;
				upperTiles[i] = hi;
				lowerTiles[i] = lo;
			}
			
			upperValues = new int[3][];
			upperKinds = new int[3][];
			upperFlags = new boolean[3][];
			
			for (int j = 0; j < 3; ++j) {
				cellCount = s.read(); // entries in the first group
				int p0 = cellCount + s.read(); // total number of entries
				upperValues[j] = new int[p0];
				upperKinds[j] = new int[p0];
				upperFlags[j] = new boolean[p0];
				for (int i = 0; i < p0; ++i) {
					int c0 = s.read();
					int hi = c0 >> 4;
					int lo = c0 & 15;
					upperValues[j][i] = hi;
					upperKinds[j][i] = lo;
					upperFlags[j][i] = i < cellCount;
				}
			}
			
			lowerValues = new int[3][];
			lowerKinds = new int[3][];
			lowerFlags = new boolean[3][];
			
			for (int j = 0; j < 3; ++j) {
				cellCount = s.read(); // entries in the first group
				int p0 = cellCount + s.read(); // total number of entries
				lowerValues[j] = new int[p0];
				lowerKinds[j] = new int[p0];
				lowerFlags[j] = new boolean[p0];
				for (int i = 0; i < p0; ++i) {
					int c0 = s.read();
					int hi = c0 >> 4;
					int lo = c0 & 15;
					lowerValues[j][i] = hi;
					lowerKinds[j][i] = lo;
					lowerFlags[j][i] = i >= cellCount;
				}
			}
			s.close();
			
		} catch (IOException e) {
			throw new NullPointerException();
		} finally {
			// the store is closed whether the map could be read or not
			if (recordMode) {
				try {
					r.closeRecordStore();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}
