/**
 * Allocates a columns-by-rows int cell grid from the static sizes on construction.
 */
public final class BoardGrid {

  public static int columns = 16;
  public static int rows = 16;
  public static int tileSize = 16;

  
  public int[][] cells;

  public BoardGrid() {
    this.cells = new int[BoardGrid.columns][BoardGrid.rows];
  }
}
