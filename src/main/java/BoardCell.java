import javax.microedition.lcdui.Graphics;

public abstract class BoardCell {

    /* Board coordinates of this cell. */
    public int x, y;

    public int spriteSize;

    public boolean visible;

    /* Tick at which this cell was last seen, or -1. */
    public int lastSeen = -1;

    public abstract void draw (Graphics g, int now, int time,int x, int y);

    /* Returns whether the neighbouring square in the given direction lies on the board,
       is not empty and is less than two levels higher than the current one. */
    public boolean canStepTo (int direction, Board board) {
        int delta = board.heights[x][y];
        int xx = x + GameMidlet.dirX[direction];
        int yy = y + GameMidlet.dirY[direction];
        if (xx < 0 || yy < 0 || xx > 15 || yy > 15) return false;
        int delta0 = board.heights[xx][yy];
        return delta0 != 0 && (delta0 - delta) < 2;
    }


}
