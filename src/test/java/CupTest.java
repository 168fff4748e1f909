/*
 * Plays both legs of a cup's first round. The draw shows before the first leg, and the second leg
 * keeps the same opponent. Winning on aggregate brings the next round's draw with eight teams and
 * a new opponent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class CupTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void twoLegsWonOnAggregateLeadToTheNextRoundsDraw() throws Exception {
    Emulator.start();
    Emulator.choose(3);
    assertTrue(Emulator.page().startsWith(Main.strings[113]));
    assertNull(Emulator.nextPage());
    int opponent = GameScreen.awayTeam;
    Emulator.endMatch(10, 0);
    Emulator.page();
    // Result 0 against the same opponent gives string 30, and no draw follows since beforeMatch
    // gets false.
    assertEquals("the second leg", Main.strings[30], Emulator.nextTitle());
    assertNull(Emulator.nextPage());
    assertEquals(opponent, GameScreen.awayTeam);
    Emulator.endMatch(10, 0);
    Emulator.page();
    // String 32 is result 2, a new round, so the draw page follows.
    assertEquals(Main.strings[32], Emulator.nextTitle());
    String draw = Emulator.nextPage();
    assertTrue(draw, draw.startsWith(Main.strings[113]));
    assertEquals("eight teams left", 8, GameScreen.groupA.length);
    assertNull(Emulator.nextPage());
    Emulator.match();
    assertEquals(1, GameScreen.round);
    assertTrue(GameScreen.awayTeam != opponent);
  }
}
