/**
 * 结算时棋盘上的一个已放置方块格，供洪水填充统计同色连片
 */
public final class Cell {
    public int x;
    public int y;
    /** 方块颜色代码 */
    public int kind;
    /**
     * Left false by the constructor, which only copies x, y and kind.
     */
    public boolean visited;

    public Cell(int x, int y, int kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
    }
}
