package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Repaints the canvas every 90 ms until the owner's loading flag is false, then ends on its own.
 */
public final class RepaintThread extends Thread {
	//process for repainting
	public final GameMap owner;	
	RepaintThread(GameMap m) {
		owner = m;
	}
	/**
	 * keeps repainting while the map is loading
	 */
	public final void run() {
		GameMap.getCanvas(owner).serviceRepaints();
		while (GameMap.isRepainting(owner)) {
			GameMap.getCanvas(owner).repaint();
			try {
				Thread.sleep(90L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
	}
}
