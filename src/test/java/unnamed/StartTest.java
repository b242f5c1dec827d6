package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The splash logos, then the music prompt on the first run, answered with the soft keys. */
public class StartTest extends GameHarness {

     @Test
     public void splashLeadsToMusicPromptAndOkTurnsMusicOnAndKeepsIt() throws Exception {
          startGame();
          assertTrue("splash then the music prompt", waitScene(1, 300));
          press(OK);
          assertTrue(waitScene(2, 20));
          MusicPlayer music = MusicPlayer.getInstance();
          assertTrue(music.enabled);
          assertEquals(0, music.currentTrack);
          RecordStore rs = RecordStore.openRecordStore("m2", false);
          assertEquals(1, rs.getRecord(1)[0]);
          rs.closeRecordStore();
     }
}
