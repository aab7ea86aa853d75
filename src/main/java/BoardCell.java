import javax.microedition.lcdui.Graphics;

public abstract class BoardCell {

    /* Board coordinates of this cell. */
    public int x, y;

    public int drawOrder;

    public boolean visible;

    /* Frame at which this cell was taken off the board, or -1. */
    public int removedFrame = -1;

    public abstract void draw (Graphics g, int frame, int tick, int x, int y);

    /* Returns whether the neighbouring square in the given direction lies on the board,
       is not empty and is less than two levels higher than the current one. */
    public boolean canStepTo (int direction, Board board) {
        int height = board.heights[x][y];
        int nx = x + GameMidlet.dirX[direction];
        int ny = y + GameMidlet.dirY[direction];
        if (nx < 0 || ny < 0 || nx > 15 || ny > 15) return false;
        int targetHeight = board.heights[nx][ny];
        return targetHeight != 0 && (targetHeight - height) < 2;
    }


}
