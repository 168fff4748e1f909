/*
 * Checks that a league quit from the pause menu resumes from its saved state after a restart. The
 * emulator keeps its records in files under a fresh temporary home directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class ContinueTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void aLeagueQuitMidMatchContinuesWhereItWasAfterARestart() throws Exception {
    // A fresh directory starts with no saved store, and the file-backed store outlasts the stop.
    System.setProperty("user.home", Files.createTempDirectory("records").toString());
    Emulator.start(132, 176, "--rms", "file");
    Emulator.choose(2);
    Emulator.endMatch(20, 0);
    Emulator.page();
    Emulator.nextPage();
    assertNull(Emulator.nextPage());
    Emulator.match();
    Emulator.waitFor("the kickoff", 20000, () -> !GameScreen.hasState(128));
    // The right soft key pauses; one step down and fire pick the quit entry.
    Emulator.tap(Emulator.RIGHT_SOFT);
    Emulator.waitFor("the pause menu", () -> GameCanvas2.screenId == 5);
    Emulator.down();
    Emulator.tap(Emulator.FIRE);
    Emulator.waitFor("the main menu", () -> GameCanvas2.screenId == Emulator.MENU);
    assertEquals("the quit match counts for nothing", 2, GameScreen.round);
    Emulator.stop();
    // Scrambles the statics so that only the saved record can bring back the values asserted
    // below.
    GameScreen.gameMode = 6;
    GameScreen.round = 0;
    GameScreen.awayTeam = 0;
    GameScreen.homeSquad = null;
    Emulator.start(132, 176, "--rms", "file");
    // Position 0 is now the continue entry, shown because record 2 holds the league.
    Emulator.choose(0);
    Emulator.match();
    assertEquals(0, GameScreen.gameMode);
    assertEquals(2, GameScreen.round);
    assertEquals(2, GameScreen.awayTeam);
  }
}
