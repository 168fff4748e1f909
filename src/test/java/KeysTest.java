/*
 * Checks how presses reach GameCanvas2's static key state through the emulator, read back through
 * keyState, isHeld, wasPressed and anyKeyPressed. Setup waits for the main menu, then pauses the
 * loop so only the test consumes presses, and clears keys so nothing held from start-up counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KeysTest {
  @Before
  public void start() throws Exception {
    Emulator.start();
    Emulator.waitFor("the main menu", () -> GameCanvas2.screenId == 4);
    // the canvas hidden: the loop stops, so nothing but the test takes the presses
    Emulator.pause();
    GameCanvas2.clearKeys();
  }

  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  private static void press(int keyCode) throws Exception {
    Emulator.press(keyCode);
  }

  private static void release(int keyCode) throws Exception {
    Emulator.release(keyCode);
  }

  @Test
  public void aKeyIsHeldUntilReleasedAndPressedOnce() throws Exception {
    press(Emulator.RIGHT);
    assertEquals(8, GameCanvas2.keyState);
    // A mask passes when any one of its bits is held: only 8 is set, yet 8 | 32 still answers
    // true.
    assertTrue(GameCanvas2.isHeld(8 | 32));
    assertFalse(GameCanvas2.isHeld(4));
    assertTrue(GameCanvas2.wasPressed(8));
    assertFalse("a press is taken once", GameCanvas2.wasPressed(8));
    release(Emulator.RIGHT);
    assertEquals(0, GameCanvas2.keyState);
    assertFalse(GameCanvas2.isHeld(8));
  }

  @Test
  public void diagonalKeysHoldBothDirections() throws Exception {
    press(49);
    // Key 49 sets three bits at once, 256 | 1 | 4 = 261, so both directions count as held, and
    // directionIndex maps that state to 7.
    assertEquals(256 | 1 | 4, GameCanvas2.keyState);
    assertEquals(7, GameScreen.directionIndex(GameCanvas2.keyState));
    release(49);
    press(57);
    assertEquals(3, GameScreen.directionIndex(GameCanvas2.keyState));
    release(57);
    assertEquals(0, GameCanvas2.keyState);
  }

  @Test
  public void clearingKeysForgetsPressesAndHeldKeys() throws Exception {
    press(Emulator.FIRE);
    // clearKeyAction drops only the pending press; the held bit stays until the key is released.
    GameCanvas2.clearKeyAction();
    assertFalse(GameCanvas2.wasPressed(32));
    assertTrue("still held", GameCanvas2.isHeld(32));
    release(Emulator.FIRE);
    press(Emulator.UP);
    assertTrue(GameCanvas2.anyKeyPressed());
    // Like wasPressed, anyKeyPressed answers true once for each press.
    assertFalse(GameCanvas2.anyKeyPressed());
    GameCanvas2.clearKeys();
    assertFalse(GameCanvas2.isHeld(1));
    release(Emulator.UP);
  }

  @Test
  public void zeroFiresOnlyInPlayAndReplay() throws Exception {
    press(48);
    assertEquals("0 in the menu", 16, GameCanvas2.keyState);
    release(48);
    GameCanvas2.screenId = 1;
    press(48);
    assertEquals("0 in a replay fires, held by the player", 32 | 4096, GameCanvas2.keyState);
    release(48);
  }
}
