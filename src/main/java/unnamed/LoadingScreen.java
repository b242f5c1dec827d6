package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Progress bar shown while loading. Nothing clears loading from outside: drawProgress advances
 * the bar one step per paint and clears it once the bar is full and no map is still loading.
 */
public final class LoadingScreen {
	private static LoadingScreen instance;
	public boolean loading;//true while the bar is shown
	private int progress;//steps drawn so far
	private static final int STEPS = 18;//paints until full, about 1.6 s at 90 ms each

	public static final LoadingScreen getInstance() {
		if (instance == null) {
			instance = new LoadingScreen();
		}
		return instance;
	}

	/**
	 * @param show true shows the bar and restarts it
	 */
	public final void setLoading(boolean show) {
		loading = show;
		if (show) {
			progress = 0;
		}
	}

	/**
	 * Draws a 160 px bar at y and advances it. A full bar waits while the current map is still
	 * in loadStage.
	 */
	public final void drawProgress(Graphics g, int y) {
		g.setColor(0xFFFFFF);
		g.drawRect(40, y, 160, 8);
		g.fillRect(42, y + 2, progress * 157 / STEPS, 5);
		if (progress < STEPS) {
			progress++;
		} else {
			GameMap map = GameCanvas.instance.map;
			if (map == null || !GameMap.isRepainting(map)) {
				loading = false;
			}
		}
	}
}
