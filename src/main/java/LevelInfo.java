/**
 * Names a level; index is its place in the bundled list, or -1 for a downloaded level, whose
 * LevelData and Board load from the record store.
 */
public class LevelInfo {
	
	public int index;
	public String name;
	private String path;

	public LevelInfo(int index, String name, String path) {
		this.index = index;
		this.name = name;
		this.path = path;
	}
	
	public LevelData loadLevelData() {
		return LevelData.load(path, index == -1);
	}
	
	public Board loadMap() {
		return Board.load(path, index == -1);
	}
}
