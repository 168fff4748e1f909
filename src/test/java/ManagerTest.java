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

  private static int secondsPlayedIn(GameScreen game, long millis) throws Exception {
    int before = (Integer) Emulator.field(game, "timeLeft");
    Thread.sleep(millis);
    return before - (Integer) Emulator.field(game, "timeLeft");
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
    int normal = secondsPlayedIn(game, 3000);
    Emulator.press(Emulator.FIRE);
    int fast = secondsPlayedIn(game, 3000);
    Emulator.release(Emulator.FIRE);
    assertTrue(normal + " s, then " + fast + " s with fire held", fast >= 2 * normal + 2);
  }
}
