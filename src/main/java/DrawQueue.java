/*
 * Keeps a growable list of board cells and draws them back to front, so that cells nearer the
 * viewer are painted over those behind them. Cells are added between frames, and `add` sets the
 * `dirty` flag. `draw` re-sorts only while `dirty` is set and the array is out of order, then
 * passes each cell to `Board.drawCell`. The order is by `x + y`, then by `y`, then by `drawOrder`.
 */
import javax.microedition.lcdui.Graphics;

public class DrawQueue {
    private BoardCell[] items = new BoardCell[16];
    
    private int count = 0;
    
    public boolean dirty = true;
    
    public void clear() {
        count = 0;
    }
    
    public void add(BoardCell c) {
        ensureCapacity(count + 1);
        items[count] = c;
        count++;
        dirty = true;
    }
    
    public void draw(Graphics g, int frame, int tick, Board board) {
        // Draw sprites in the correct order
        // Calculate the order
        int count = this.count;
        
        if (dirty) {
            boolean inOrder = true;
            for (int i = 0; i < count - 1; i++) {
                BoardCell e1 = items[i];
                BoardCell e2 = items[i + 1];
                // A positive `d` means `e1` lies on a later diagonal. For example, (2,1) has sum 3
                // and goes before (0,4), which has sum 4; (1,2) and (2,1) share sum 3, so the
                // smaller `y` goes first.
                int d = (e1.x + e1.y) - (e2.x + e2.y);
                if (d > 0 || (d == 0 && e1.y > e2.y) || (d == 0 && e1.y == e2.y && e1.drawOrder > e2.drawOrder)) {
                    inOrder = false;
                    break;
                }
            }
            
            if (!inOrder) {
                // The quadratic sort swaps `items[i]` with any later cell that must be drawn
                // earlier, so after pass `i` slot `i` holds the earliest cell of the rest.
                for (int i = 0; i < count - 1; i++) {
                    for (int j = i + 1; j < count; j++) {
                        BoardCell e1 = items[i];
                        BoardCell e2 = items[j];
                        int d = (e1.x + e1.y) - (e2.x + e2.y);
                        if (d > 0 || (d == 0 && e1.y > e2.y) || (d == 0 && e1.y == e2.y && e1.drawOrder > e2.drawOrder)) {
                            items[i] = e2;
                            items[j] = e1;
                        }
                    }
                }
            }
            
            dirty = false;
        }
        
        for (int i = 0; i < this.count; i++) {
            board.drawCell(g, items[i], frame, tick);
        }
    }
    
    private void ensureCapacity(int minCapacity) {
        int cap = items.length;
        if (cap >= minCapacity)
            return;
        
        // Capacity doubles until it fits, so a full array of 16 that needs 17 grows to 32; only
        // the first `count` slots are copied.
        cap *= 2;
        while (cap < minCapacity) {
            cap *= 2;
        }
        
        BoardCell[] oldItems = items;
        items = new BoardCell[cap];
        System.arraycopy(oldItems, 0, items, 0, count);
    }
}
