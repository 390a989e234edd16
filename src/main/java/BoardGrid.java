public final class BoardGrid {

  public static int cellWidth = 16;
  public static int cellHeight = 16;
  public static int tileSize = 16;

  
  public int[][] cells;

  public BoardGrid() {
    this.cells = new int[BoardGrid.cellWidth][BoardGrid.cellHeight];
  }
}
