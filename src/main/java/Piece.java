/**
 * 队列中待放置的方块
 */
public final class Piece {
    /** 方块形状，cells[x][y] == 1 为占用格 */
    public int[][] cells = new int[4][4];
    public int shape;
    public int rotation;
    public int colorCode;
    /** 队列序号（1-3），对应数字键1、2、3 */
    public int queueOrder;
    /**
     * False after reset, which marks the slot as empty.
     */
    public boolean available;
    public boolean dragging;

    /**
     * 清空方块槽位
     */
    public static void reset(Piece piece) {
        // Clears cells, both flags and rotation, while shape, colorCode and queueOrder keep their
        // previous values.
        RandomUtil.fill(piece.cells, 0);
        piece.available = false;
        piece.dragging = false;
        piece.rotation = 0;
    }
}
