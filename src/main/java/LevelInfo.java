/**
 * Names a level; mode -1 loads its LevelData and Board from the record store, others from
 * resources.
 */
public class LevelInfo {
	
	public int mode;
	public String name;
	private String path;

	public LevelInfo(int mode, String name, String path) {
		this.mode = mode;
		this.name = name;
		this.path = path;
	}
	
	public LevelData loadLevelData() {
		return LevelData.load(path, mode == -1);
	}
	
	public Board loadMap() {
		return Board.load(path, mode == -1);
	}
}
