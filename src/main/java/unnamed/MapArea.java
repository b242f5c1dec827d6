package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static scenery placed by event values 60..99. Its image stands on the bottom-left of its tile.
 */
public final class MapArea {
	public int objectId;// value - 60, picks /map/obj_<objectId>.png
	private int x;// left edge in map pixels
	public int y;// top edge in map pixels
	public int height;// image height, so y + height is the base line
	private Image image;
	private Hitbox hotspot;// solid box

	public MapArea(int value, int col, int row) {
		objectId = value - 60;
		image = UiRenderer.loadImage("/map/obj_" + objectId + ".png");
		height = image.getHeight();
		x = col << 4;
		y = (row << 4) + 16 - height;
		// The bottom 16 px of the image are solid.
		hotspot = new Hitbox(x, y + height - 16, image.getWidth(), 16, 0);
	}

	/**
	 * draws the image relative to the camera
	 */
	public final void drawMap(Graphics g, GameMap map) {
		g.drawImage(image, x - map.cameraX, y - map.cameraY, 20);
	}

	/**
	 * Returns the solid box in map pixels.
	 */
	public final Hitbox getHotspot() {
		return hotspot;
	}
}
