import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MapData {
	
	public String name;
	/*
	The players' start cells: the high four bits of each cell byte go to startX,
	the low four bits to startY.
	*/
	public int[] startX;
	public int[] startY;
	
	public int[][] doorX;
	public int[][] doorY;
	public boolean[][] doorClosed;
	
	public int[][] switchX;
	public int[][] switchY;
	public boolean[][] switchToggles;
	
	private static Hashtable cache;
	private static MapData current;
	private static boolean useRecordStore;
	
	public static MapData load (String name, boolean useRecordStore) {
		
		if (current != null && name.equals(current.name) && MapData.useRecordStore == useRecordStore) {
			return current;
		}
		
		MapData.useRecordStore = useRecordStore;
		
		if (cache == null) {
			cache = new Hashtable();
		}
		
		current = (MapData)cache.get((useRecordStore ? "d" : "b") + name);
		if (current != null) return current;
		
		try {
			current = new MapData(name);
		} catch (NullPointerException e) {
			current = null;
		}
		
		// Hashtable does not accept null values.
		if (current != null) {
			cache.put((useRecordStore ? "d" : "b") + name, current);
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
		
		RecordStore recordStore = null;
		if (useRecordStore) {
			try {
				recordStore = RecordStore.openRecordStore(name, false);
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		
		try {
			InputStream in = null;
			if (useRecordStore) {
				try {
					in = new ByteArrayInputStream(recordStore.getRecord(recordStore.getNumRecords() == 3 ? 3 : 2));
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			} else {
				in = GameMidlet.instance.getClass().getResourceAsStream("/maps/" + name + ".mul");
			}
			int startCount = in.read(); // the number of start cells
			startX = new int[startCount];
			startY = new int[startCount];
			for (int i = 0; i < startCount; ++i) {
				int c0 = in.read();
				startX[i] = c0 >> 4;
				startY[i] = c0 & 15;
			}
			
			doorX = new int[3][];
			doorY = new int[3][];
			doorClosed = new boolean[3][];
			
			for (int j = 0; j < 3; ++j) {
				int firstCount = in.read(); // entries in the first group
				int count = firstCount + in.read(); // total number of entries
				doorX[j] = new int[count];
				doorY[j] = new int[count];
				doorClosed[j] = new boolean[count];
				for (int i = 0; i < count; ++i) {
					int c0 = in.read();
					doorX[j][i] = c0 >> 4;
					doorY[j][i] = c0 & 15;
					doorClosed[j][i] = i < firstCount;
				}
			}
			
			switchX = new int[3][];
			switchY = new int[3][];
			switchToggles = new boolean[3][];
			
			for (int j = 0; j < 3; ++j) {
				int firstCount = in.read(); // entries in the first group
				int count = firstCount + in.read(); // total number of entries
				switchX[j] = new int[count];
				switchY[j] = new int[count];
				switchToggles[j] = new boolean[count];
				for (int i = 0; i < count; ++i) {
					int c0 = in.read();
					switchX[j][i] = c0 >> 4;
					switchY[j][i] = c0 & 15;
					switchToggles[j][i] = i >= firstCount;
				}
			}
			in.close();
			
		} catch (IOException e) {
			throw new NullPointerException();
		} finally {
			// the store is closed whether the map could be read or not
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
