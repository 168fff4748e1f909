/*
 * Plays a championship from the entry at position 4 of the main menu. It checks the preview before
 * a match, the pages and league table after a win, and the outcome that follows a jump to round
 * 13. That outcome either ends at the menu or leads to another preview.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ChampionshipTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  private static String preview() {
    // The expected opening of a preview page: string 41, string 10, the away side's name at 41
    // plus awayTeam, then the first preview label.
    return Main.strings[41] + "\n" + Main.strings[10] + "\n" + Main.strings[41 + GameScreen.awayTeam] + "\n\n"
        + Main.strings[76];
  }

  @Test
  public void eachRoundShowsItsResultsTablesAndTheNextPreviewUntilTheSeasonsEnd() throws Exception {
    Emulator.start();
    Emulator.choose(4);
    assertTrue(Emulator.page().startsWith(preview()));
    assertNull(Emulator.nextPage());
    Emulator.endMatch(20, 0);
    // Skips the stats page; the round results are expected next, opening with the group 1 heading
    // and a blank line.
    Emulator.page();
    assertTrue(Emulator.nextPage().startsWith(Main.format(103, new String[] {"1"}) + "\n\n"));
    assertTrue(Emulator.nextPage().startsWith(Main.format(103, new String[] {"1"}) + "\n" + Main.strings[83]));
    assertTrue(Emulator.nextPage().startsWith(Main.format(103, new String[] {"2"}) + "\n" + Main.strings[83]));
    assertEquals(Main.strings[29], Emulator.nextTitle());
    assertEquals(1, GameScreen.round);
    assertEquals("played, won, points", "1 1 10", GameScreen.leagueTable[0] + " " + GameScreen.leagueTable[1] + " "
        + GameScreen.leagueTable[6]);
    assertTrue(Emulator.nextPage().startsWith(preview()));
    assertNull(Emulator.nextPage());
    // Moves on to round 13 so that this win brings the playoff notice asserted below.
    GameScreen.round = 13;
    Emulator.endMatch(20, 0);
    // Steps over the stats, round results and two table pages.
    for (int i = 0; i < 4; i++) {
      Emulator.nextPage();
    }
    assertEquals(Main.strings[35], Emulator.page());
    String outcome = Emulator.nextTitle();
    assertTrue(outcome, outcome.equals(Main.strings[31]) || outcome.equals(Main.strings[32])
        || outcome.equals(Main.strings[34]));
    String next = Emulator.nextPage();
    // String 31, result 1, ends the competition at the menu; the other outcomes go on to a
    // preview.
    if (outcome.equals(Main.strings[31])) {
      assertNull(next);
      assertEquals(Emulator.MENU, GameCanvas2.screenId);
    } else {
      assertTrue(next.startsWith(preview()));
    }
  }
}
