/*
 * Starts the entry at position 1 of the main menu as mode 4 and checks that the computer controls
 * both sides. The match must reach full time within 90 seconds without a replay offer, and
 * pressing fire then leads back to the menu, since modes above 2 show no result pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class DemoTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void theComputerPlaysBothSidesForOneHalfThenTheMenuReturns() throws Exception {
    Emulator.start();
    Emulator.choose(1);
    Emulator.waitFor("the demo", () -> GameScreen.gameMode == 4 && GameScreen.homeSelected != null);
    assertTrue("the computer plays both sides", GameScreen.hasState(1) && GameScreen.hasState(2) && GameScreen.hasState(16));
    Emulator.waitFor("the kickoff", () -> !GameScreen.hasState(128));
    Emulator.waitFor("full time", 90000, () -> GameScreen.hasState(128) && GameScreen.homeSelected.stage.period == 2);
    assertTrue("no replay was offered", GameCanvas2.screenId == 0 || GameCanvas2.screenId == 3);
    // Fire is tapped on every poll until the menu shows.
    Emulator.waitFor("the result to show", () -> {
      if (GameCanvas2.screenId != 4) {
        Emulator.tap(Emulator.FIRE);
      }
      return GameCanvas2.screenId == 4;
    });
    assertEquals("back on the main menu", 4, GameCanvas2.screenId);
  }
}
