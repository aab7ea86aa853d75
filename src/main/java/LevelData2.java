/**
 * Holds a title and one path used for both the MapData and the Board, with one flag choosing
 * record store or bundled resources.
 */
public class LevelData2 {

	public String title;
	private String mapPath;
	private String levelPath;
	private boolean useRecordStore;

	public LevelData2(String title, String path, boolean useRecordStore) {
		this.title = title;
		this.mapPath = path;
		this.levelPath = path;
		this.useRecordStore = useRecordStore;
	}
	
	public MapData loadLevelData() {
		return MapData.load(levelPath, useRecordStore);
	}
	
	public Board loadMap() {
		return Board.load(mapPath, useRecordStore);
	}
}
