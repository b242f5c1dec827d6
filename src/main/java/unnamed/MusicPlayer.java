package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Single instance. Construction loads track 0 even when music is disabled.
 */
public final class MusicPlayer {
	
	public boolean enabled = false;
	private Player player;
	private InputStream stream;
	public int currentTrack;	
	private static MusicPlayer instance = null;

	private MusicPlayer() {
		System.out.println("music single");
		loadTrack(0);
	}
	/**
	 * @param track
	 */
	
	private void loadTrack(int track) {
		try {
			currentTrack = track;
			// Any previous player is closed first. If creation fails, player stays null.
			release();
			stream = this.getClass().getResourceAsStream("/music/" + track + ".mid");//to read resource in jar structure
			player = Manager.createPlayer(stream, "audio/midi");
			player.prefetch();
			player.setLoopCount(-1);// loop indefinitely
			// The stream is closed once the player is prefetched.
			stream.close();
			stream = null;
		} catch (Exception e) {
			System.out.println("create player error!");
		}
	}	
	/**
	 * @param track
	 */
	public final void playTrack(int track) {
		int current = currentTrack;
		// The requested track is remembered even while music is disabled. The player is released
		// then, so enabling loads the remembered track instead of starting an older one.
		currentTrack = track;
		//enable the flag
		if (!enabled) {
			release();
			return;
		}
		//
		if (player == null || current != track) {
			loadTrack(track);
		}
		// A track that failed to load leaves no player, and the game goes on without music.
		if (player != null && player.getState() != Player.STARTED) {		
			try {
				player.start();
			} catch (MediaException e) {
				System.out.println("player start error");
				return;
			}
		}
	}
	/**
	 */
	private void stopPlayback() {
		if (!enabled) {
			return;
		}
		if (player.getState() == Player.STARTED) {
			try {
				player.stop();
			} catch (MediaException e) {
				System.out.println("player start error");
				return;
			}
		}
	}
	/**
	 */
	public final void release() {
		if (player == null) {
			return;
		}
		stopPlayback();
		player.close();
		player = null;
	}	
	/**
	 */
	private void saveEnabledFlag() {
		// Record 1 of store "m2" holds one byte: 1 for on, 0 for off.
		byte[] b = new byte[1];
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore("m2", true);
			if (rs.getNumRecords() == 0) {
				if (enabled) {
					b[0] = 1;
				}else {
					b[0] = 0;
				}
				rs.addRecord(b, 0, b.length);
			} else {	
				if (enabled) {
					b[0] = 1;
				}else {
					b[0] = 0;
				}
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("save rms  error!");
		}
	}
	/**
	 * @return
	 */
	public final boolean loadEnabledFlag() {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore("m2", true);
			if (0 == rs.getNumRecords()) {
				rs.closeRecordStore();
				return false;
			}
			byte[] b = rs.getRecord(1);
			if (b[0] == 0) {
				enabled = false;				
			}else {
				enabled = true;
			}
			rs.closeRecordStore();
		} catch (Exception e) {		
			System.out.println("read rms  error!");
			return false;
		}
		return true;
	}
	/**
	 * @return
	 */
	public static final MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}
	
	/**
	 * @param enabled
	 */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		//set rms
		saveEnabledFlag();
	}
	
	/**
	 * @param g
	 */
	public final void drawPrompt(Graphics g) {		
		UiRenderer.drawWrappedText(g, "开启音乐？", 5, 160);	
		UiRenderer.drawSoftKeys(g);
	}
	
	/**
	 */
	public final void handleMusicPrompt() {
		// OK (keySoftLeft) turns music on and back (keySoftRight) turns it off; the keys are
		// cleared before acting. Either choice moves the canvas to state 2.
		if (GameCanvas.keySoftLeft) {
			GameCanvas.clearKeys();
			setEnabled(true);
			GameCanvas.state = 2;
			playTrack(0);
		} else if (GameCanvas.keySoftRight) {
			GameCanvas.clearKeys();
			setEnabled(false);
			GameCanvas.state = 2;
		}		
	}
}
