/*
 * Plays a League from the menu, forcing results through Emulator.endMatch and reading the pages
 * that follow. A win moves on to the next away team and round, and a draw replays the same team. A
 * loss returns to the menu, where the first entry then starts Training.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LeagueTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void aWinLeadsOnADrawIsReplayedAndALossEndsTheLeague() throws Exception {
    Emulator.start();
    Emulator.choose(2);
    assertEquals(0, GameScreen.gameMode);
    assertEquals(1, GameScreen.awayTeam);
    Emulator.endMatch(20, 10);
    String stats = Emulator.page();
    assertTrue(stats, stats.startsWith(Main.strings[41] + "\n" + Main.strings[10] + "\n" + Main.strings[42]));
    // Scores are padded to three digits, so 20 shows as 020.
    assertEquals("the outcome and the score", Main.strings[29] + "\n\n020 - 010", Emulator.nextPage());
    assertNull(Emulator.nextPage());
    assertEquals("the next team", 2, GameScreen.awayTeam);
    assertEquals(2, GameScreen.round);
    Emulator.endMatch(10, 10);
    Emulator.page();
    assertEquals(Main.strings[30], Emulator.nextTitle());
    assertNull(Emulator.nextPage());
    assertEquals("the same team again", 2, GameScreen.awayTeam);
    Emulator.endMatch(0, 10);
    Emulator.page();
    assertEquals(Main.strings[31], Emulator.nextTitle());
    assertNull(Emulator.nextPage());
    assertEquals(Emulator.MENU, GameCanvas2.screenId);
    Emulator.choose(0);
    assertEquals("no competition to continue: the first entry is Training", 6, GameScreen.gameMode);
  }
}
