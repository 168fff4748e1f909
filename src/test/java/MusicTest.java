/*
 * Follows the music player that GameView keeps in a static field. The menu loops track 0, and the
 * sound option stops and restarts it. A match stops it, and canvas.playerUpdate starts the pending
 * loopingTrack when a track ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Test;

public class MusicTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  private static Object player() throws Exception {
    return Emulator.field(GameView.class, "player");
  }

  @Test
  public void theMenuPlaysItsTrackUntilSoundIsOffOrAMatchStarts() throws Exception {
    Emulator.start();
    Emulator.waitFor("the menu track", () -> player() != null);
    assertEquals(0, GameView.trackId);
    assertEquals(true, GameView.looping);
    Emulator.choose(6);
    Emulator.tap(Emulator.FIRE);
    Emulator.waitFor("sound off to stop it", () -> player() == null);
    Emulator.tap(Emulator.FIRE);
    Emulator.waitFor("sound on plays it again", () -> player() != null);
    // The right soft key leaves the options for the menu.
    Emulator.tap(Emulator.RIGHT_SOFT);
    Emulator.choose(0);
    Emulator.match();
    assertNull("a match stops it", player());
    assertEquals(-1, GameCanvas2.loopingTrack);
  }

  @Test
  public void theEndOfTrackOneRestartsThePendingTrack() throws Exception {
    GameCanvas2 canvas = Emulator.start();
    Emulator.waitFor("the menu track", () -> player() != null);
    GameView.stopMusic();
    // -1 leaves no track pending, so the end of media brings silence.
    GameCanvas2.loopingTrack = -1;
    canvas.playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
    // The sleeps give any restart time to show, since waitFor cannot wait for something that must
    // not happen.
    Thread.sleep(1200);
    assertNull("nothing pending: silence", player());
    GameCanvas2.loopingTrack = 0;
    canvas.playerUpdate(null, PlayerListener.STARTED, null);
    Thread.sleep(1200);
    assertNull("only the end of a track restarts", player());
    canvas.playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
    Emulator.waitFor("the pending track", () -> player() != null);
    assertNotNull(player());
    assertEquals(0, GameView.trackId);
  }
}
