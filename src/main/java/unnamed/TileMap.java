package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One 16x16 tile layer of a map: tile images plus a byte[rows][cols] of values indexing them.
 */
public final class TileMap {
	private Image[] tiles;// tile images, null for the event layer
	private byte[][] data;// tile values, [row][col]
	private int cols;
	private int rows;
	private int offsetX;// draw origin, the negative camera position
	private int offsetY;

	public TileMap(Image[] tiles, byte[][] data, int cols, int rows) {
		this.tiles = tiles;
		this.data = data;
		this.cols = cols;
		this.rows = rows;
	}

	/**
	 * sets the screen position of tile (0, 0)
	 */
	public final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Draws the cells within the 240x320 screen. Value 0 is empty; values without a tile image
	 * are skipped.
	 */
	public final void drawTiles(Graphics g) {
		if (tiles == null) {
			return;
		}
		int startCol = -offsetX >> 4;
		int startRow = -offsetY >> 4;
		int endCol = startCol + 16 > cols ? cols : startCol + 16;
		int endRow = startRow + 21 > rows ? rows : startRow + 21;
		startCol = startCol < 0 ? 0 : startCol;
		startRow = startRow < 0 ? 0 : startRow;
		for (int row = startRow; row < endRow; row++) {
			for (int col = startCol; col < endCol; col++) {
				int v = data[row][col];
				if (v <= 0 || v >= tiles.length) {
					continue;
				}
				g.drawImage(tiles[v], (col << 4) + offsetX, (row << 4) + offsetY, 20);
			}
		}
	}

	/**
	 * Returns the value at the cell, or 0 outside the map.
	 */
	public final byte getTile(int col, int row) {
		if (col < 0 || row < 0 || col >= cols || row >= rows) {
			return 0;
		}
		return data[row][col];
	}
}
