import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ManagerTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  /** How many frames the match plays in 3 s with fire held, counted from its clock's 40 ms a frame. */
  private static int framesIn3sWithFireHeld(GameScreen game) throws Exception {
    int millis = 0;
    int last = (Integer) Emulator.field(game, "tickTime");
    for (int i = 0; i < 300; i++) {
      // held, pressed again now and then: a kickoff after a goal forgets the keys held
      if (i % 50 == 0) {
        Emulator.press(Emulator.FIRE);
      } else if (i % 50 == 40) {
        Emulator.release(Emulator.FIRE);
      }
      Thread.sleep(10);
      int now = (Integer) Emulator.field(game, "tickTime");
      millis += (last - now + 1000) % 1000;
      last = now;
    }
    return millis / 40;
  }

  @Test
  public void theComputerPlaysTheHomeSideAndFireHeldFastForwards() throws Exception {
    Emulator.start();
    Emulator.choose(5);
    Emulator.page();
    assertNull(Emulator.nextPage());
    GameScreen game = Emulator.match();
    assertEquals(1, GameScreen.gameMode);
    assertTrue("the computer plays the home side", GameScreen.hasState(1));
    Emulator.waitFor("the kickoff", 20000, () -> !GameScreen.hasState(128));
    // 75 frames in 3 s at the normal pace; the computer's own fire (bit 32) speeds it now and then, up to
    // some 200; fire held by the player runs five frames of six without waiting
    int fast = framesIn3sWithFireHeld(game);
    assertTrue(fast + " frames in 3 s with fire held", fast > 260);
  }
}
