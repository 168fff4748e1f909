/*
 * Starts the emulated game, waits for screen 4 (the main menu), saves that screen as "menu", then
 * checks the first loaded string and that idle animations exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

public class StartTest {
  @After
  public void stop() throws Exception {
    // Runs after every test, so each test starts with its own fresh emulator.
    Emulator.stop();
  }

  @Test
  public void startsOnTheMainMenu() throws Exception {
    Emulator.start();
    Emulator.waitFor("the main menu", () -> GameCanvas2.screenId == 4);
    Thread.sleep(1500);
    Emulator.saveScreen("menu");
    assertEquals("CHROME KICK", Main.strings[0]);
    assertNotNull(Sprite.idleAnims);
  }
}
