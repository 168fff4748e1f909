/*
 * Drives the options screen with key taps and checks each toggle: sound, vibration, left-handed
 * soft keys and the computer keeping goal. Each choice is saved in a file-backed record store and
 * must be read back on the next start. keyToAction is also checked directly for the soft-key swap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class OptionsTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  private static final int OPTIONS = 7;

  @Test
  public void eachOptionChangesWhatItNamesAndIsReadBackAfterARestart() throws Exception {
    // A new temporary home directory gives the file record store an empty place, so only this
    // run's choices can be read back.
    System.setProperty("user.home", Files.createTempDirectory("records").toString());
    GameCanvas2 canvas = Emulator.start(132, 176, "--rms", "file");
    Emulator.waitFor("the menu track", () -> Emulator.field(GameView.class, "player") != null);
    Emulator.choose(6);
    assertEquals(OPTIONS, GameCanvas2.screenId);
    Emulator.tap(Emulator.FIRE);
    Emulator.waitFor("sound off", () -> !GameCanvas2.soundOn);
    Emulator.waitFor("the music stopped", () -> Emulator.field(GameView.class, "player") == null);
    Emulator.down();
    Emulator.tap(Emulator.FIRE);
    Emulator.waitFor("vibration off", () -> !GameCanvas2.vibrationOn);
    Emulator.down();
    Emulator.tap(Emulator.FIRE);
    Emulator.waitFor("left-handed", () -> GameCanvas2.leftHanded);
    // Left-handed, the left soft key maps to 128, the action the right soft key has otherwise, and
    // that action takes the options back to the menu.
    assertEquals("the left soft key is now the right one", 128, canvas.keyToAction(Emulator.LEFT_SOFT));
    Emulator.tap(Emulator.LEFT_SOFT);
    Emulator.waitFor("the left soft key going back", () -> GameCanvas2.screenId == Emulator.MENU);
    Emulator.choose(6);
    for (int i = 0; i < 3; i++) {
      Emulator.down();
    }
    Emulator.tap(Emulator.FIRE);
    Emulator.waitFor("the computer keeping goal", () -> GameCanvas2.autoKeeper);
    Emulator.stop();
    // The statics are set against the saved values before the restart, so the final check sees
    // only what was loaded from the store.
    GameCanvas2.soundOn = true;
    GameCanvas2.vibrationOn = true;
    GameCanvas2.leftHanded = false;
    GameCanvas2.autoKeeper = false;
    Emulator.start(132, 176, "--rms", "file");
    assertEquals("sound, vibration, left-handed, keeper", "false false true true", GameCanvas2.soundOn + " "
        + GameCanvas2.vibrationOn + " " + GameCanvas2.leftHanded + " " + GameCanvas2.autoKeeper);
  }

  @Test
  public void theSoftKeysSwapWhenLeftHanded() throws Exception {
    GameCanvas2 canvas = Emulator.start();
    GameCanvas2.leftHanded = false;
    assertEquals(64, canvas.keyToAction(-1));
    assertEquals(128, canvas.keyToAction(-4));
    GameCanvas2.leftHanded = true;
    assertEquals(128, canvas.keyToAction(-1));
    assertEquals(64, canvas.keyToAction(-4));
    assertEquals("other keys stay", 32, canvas.keyToAction(Emulator.FIRE));
  }
}
