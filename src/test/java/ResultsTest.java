/*
 * Tests GameScreen's competition rules on the game's data with the loop paused. Each test calls
 * its own init, sets the score statics and calls a result method, whose return value tells what
 * comes next. Seeds on GameCanvas2.random make the draws and simulated scores repeatable.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of GameScreen's competitions, on the real data file. */
public class ResultsTest {
  @BeforeClass
  public static void start() throws Exception {
    Emulator.start();
    // the canvas hidden: the loop stops and leaves the competitions to the tests
    Emulator.pause();
  }

  @AfterClass
  public static void stop() throws Exception {
    Emulator.stop();
  }

  private static void score(int home, int away) {
    GameScreen.homeScore = home;
    GameScreen.awayScore = away;
  }

  @Test
  public void league() {
    GameScreen.initLeague();
    score(0, 10);
    // Return values as used here: 0 plays on, 1 ends the competition, and 3 wins it.
    assertEquals("a loss ends it", 1, GameScreen.resultLeague());
    score(10, 10);
    assertEquals("a draw", 0, GameScreen.resultLeague());
    assertEquals("is replayed", 1, GameScreen.awayTeam);
    score(30, 10);
    assertEquals(0, GameScreen.resultLeague());
    assertEquals(2, GameScreen.awayTeam);
    assertEquals(2, GameScreen.round);
    // The win by 20 counts 20 plus half of 20, which is 30 in all.
    assertEquals("the margin and half again", 30, GameScreen.homeTotal);
    GameScreen.round = 15;
    assertEquals("the last team beaten wins it", 3, GameScreen.resultLeague());
  }

  @Test
  public void cupLegsAndAggregate() {
    GameCanvas2.random.setSeed(1);
    GameScreen.initCup();
    int opponent = GameScreen.awayTeam;
    score(0, 0);
    // A goalless first leg is not counted as a leg, so the next result is the first leg again.
    assertEquals("a goalless first leg", 0, GameScreen.resultCup());
    score(20, 10);
    assertEquals("is still a first leg", 0, GameScreen.resultCup());
    assertEquals(20, GameScreen.homeTotal);
    score(0, 10);
    // Over the two legs, 20 + 0 against 10 + 10 is level at 20-20, so the tie is replayed with the
    // same opponent. Another 0-10 then leaves the player behind.
    assertEquals("level on aggregate: played again", 0, GameScreen.resultCup());
    assertEquals(opponent, GameScreen.awayTeam);
    score(0, 10);
    assertEquals("behind on aggregate: out", 1, GameScreen.resultCup());
  }

  @Test
  public void cupRoundsToTheFinal() {
    GameCanvas2.random.setSeed(2);
    GameScreen.initCup();
    int bank = GameScreen.homeBank;
    for (int round = 0; round < 3; round++) {
      score(10, 0);
      GameScreen.resultCup();
      score(10, 0);
      assertEquals("through to the next round", 2, GameScreen.resultCup());
      assertEquals(8 >> round, GameScreen.groupA.length);
      assertTrue(GameScreen.getCupDraw().indexOf(Main.strings[41]) > 0);
    }
    assertEquals("the bank doubles after the second and third rounds", bank << 2, GameScreen.homeBank);
    assertEquals(0, GameScreen.groupA[0] * GameScreen.groupA[1]);
    score(10, 0);
    GameScreen.resultCup();
    score(10, 0);
    assertEquals("the final won", 3, GameScreen.resultCup());
  }

  @Test
  public void cupDrawPairsEveryTeamOnce() {
    GameCanvas2.random.setSeed(3);
    GameScreen.initCup();
    String draw = GameScreen.getCupDraw();
    assertTrue(draw.startsWith(Main.strings[113] + "\n\n"));
    boolean[] seen = new boolean[16];
    for (int i = 0; i < 16; i += 2) {
      int first = GameScreen.groupA[i];
      int second = GameScreen.groupA[i + 1];
      // Each pair is listed as the first team's name, string 85, then the second name, with names
      // taken from strings 41 + team.
      assertTrue(draw.indexOf(Main.strings[41 + first] + "\n" + Main.strings[85] + "\n" + Main.strings[41 + second]) > 0);
      assertTrue(!seen[first] && !seen[second]);
      seen[first] = seen[second] = true;
      if (first == 0 || second == 0) {
        // One of the pair is 0, so the sum is the other team, who must be the away side.
        assertEquals("the player meets his pair", first + second, GameScreen.awayTeam);
      }
    }
  }

  @Test
  public void championshipRounds() {
    GameCanvas2.random.setSeed(4);
    GameScreen.initChampionship(false);
    int opponent = GameScreen.awayTeam;
    score(20, 0);
    assertEquals(0, GameScreen.resultChampionship());
    assertEquals(1, GameScreen.round);
    int[] table = GameScreen.leagueTable;
    // The player's row is the first nine ints of leagueTable, and a 20-0 win shows there as 2
    // goals for and 10 points.
    assertArrayEquals("played, won, drawn, lost, for, against, points", new int[] {1, 1, 0, 0, 2, 0, 10},
        new int[] {table[0], table[1], table[2], table[3], table[4], table[5], table[6]});
    assertEquals("the opponent lost", 1, table[opponent * 9 + 3]);
    for (int team = 0; team < 16; team++) {
      assertEquals("every team played once", 1, table[team * 9]);
    }
    GameScreen.round = 6;
    assertEquals(0, GameScreen.resultChampionship());
    assertEquals("the second half of the season kicks off the other way", 4, GameScreen.kickoffSide);
    GameScreen.round = 13;
    assertEquals("the season's end", 5, GameScreen.resultChampionship());
  }

  @Test
  public void championshipPlayoffMatch() {
    GameScreen.initChampionship(false);
    GameScreen.round = 15;
    score(10, 10);
    assertEquals("a drawn play-off is played again", 4, GameScreen.resultChampionship());
    score(0, 10);
    assertEquals(1, GameScreen.resultChampionship());
    score(10, 0);
    assertEquals("won: the second stage", 2, GameScreen.resultChampionship());
    assertEquals(1, GameScreen.stage);
    assertEquals(0, GameScreen.round);
    assertEquals(0, GameScreen.leagueTable[6]);
  }

  /**
   * Groups and rankings get separate copies, so resultPlayoff can change groupA without touching
   * the test's arrays or the rankings.
   */
  private static void rank(int[] a, int[] b) {
    GameScreen.groupA = a.clone();
    GameScreen.rankingA = a.clone();
    GameScreen.groupB = b.clone();
    GameScreen.rankingB = b.clone();
  }

  @Test
  public void seasonsEnd() {
    GameScreen.initChampionship(false);
    rank(new int[] {8, 9, 10, 11, 12, 13, 14, 15}, new int[] {0, 1, 2, 3, 4, 5, 6, 7});
    // Team 0 heads groupB in stage 0, which means promotion, and groupA[7], the last place of the
    // upper group, then holds team 0.
    assertEquals("top of the lower group: promoted", 2, GameScreen.resultPlayoff());
    assertEquals(1, GameScreen.stage);
    assertTrue("swapped with the last of the upper group", GameScreen.groupA[7] == 0);
    GameScreen.initChampionship(false);
    rank(new int[] {8, 9, 10, 11, 12, 13, 14, 15}, new int[] {1, 0, 2, 3, 4, 5, 6, 7});
    assertEquals("second: the play-off", 4, GameScreen.resultPlayoff());
    // The play-off opponent is 14, the seventh of the upper ranking, played as round 15.
    assertEquals(14, GameScreen.awayTeam);
    assertEquals(15, GameScreen.round);
    GameScreen.initChampionship(false);
    rank(new int[] {8, 9, 10, 11, 12, 13, 14, 15}, new int[] {1, 2, 0, 3, 4, 5, 6, 7});
    assertEquals("lower down: out", 1, GameScreen.resultPlayoff());
    // In stage 1 team 0 sits in groupA: first place there wins the title, and second place gives
    // 1.
    GameScreen.stage = 1;
    rank(new int[] {0, 9, 10, 11, 12, 13, 14, 15}, new int[] {8, 1, 2, 3, 4, 5, 6, 7});
    assertEquals("top of the upper group: champions", 3, GameScreen.resultPlayoff());
    rank(new int[] {9, 0, 10, 11, 12, 13, 14, 15}, new int[] {8, 1, 2, 3, 4, 5, 6, 7});
    assertEquals(1, GameScreen.resultPlayoff());
  }

  @Test
  public void rankingsOrderPointsAndGoalsThenDifference() {
    GameScreen.initChampionship(false);
    GameScreen.groupA = new int[] {8, 9, 10, 11, 12, 13, 14, 15};
    int[] table = GameScreen.leagueTable;
    table[9 * 9 + 6] = 20;
    table[9 * 9 + 4] = 5;
    table[12 * 9 + 6] = 15;
    table[12 * 9 + 4] = 10;
    table[15 * 9 + 6] = 30;
    table[11 * 9 + 6] = 20;
    table[11 * 9 + 4] = 5;
    table[11 * 9 + 5] = 3;
    GameScreen.prepareNextMatch();
    // Ranking is by points plus goals for, with ties broken by goal difference. Team 15 has 30.
    // Teams 12, 9 and 11 each have 25, split by differences of 10, 5 and 2. The teams on 0 keep
    // their groupA order.
    assertArrayEquals(new int[] {15, 12, 9, 11, 8, 10, 13, 14}, GameScreen.rankingA);
    assertEquals("position", 1, table[12 * 9 + 7]);
    String[] rows = GameScreen.getLeagueTableRows(GameScreen.rankingA);
    assertEquals(Main.strings[41 + 15], rows[0]);
    // The seventh cell shows team 15's 30 points with its 0 goals, three digits wide.
    assertEquals("points with goals", "030", rows[6]);
  }

  @Test
  public void thePreviewRatesEachLineByItsMeanStat() {
    GameScreen.initChampionship(false);
    int sum = 0;
    for (int row = 3; row < 6; row++) {
      for (int stat = 2; stat < 10; stat++) {
        // Rows 3 to 5 and stats 2 to 9 give 24 values, and their mean is the midfield figure.
        sum += GameScreen.awaySquad[row][stat];
      }
    }
    String[] preview = GameScreen.getHomeAwayStats();
    assertEquals("the player's squad starts at 100", "100", preview[8]);
    assertEquals("the opponent's midfield", GameScreen.formatThreeDigits(sum / 24), preview[11]);
  }

  @Test
  public void simulatedScoresFavourTheStrongerTeam() throws Exception {
    Method simulate = GameScreen.class.getDeclaredMethod("simulateScore", int.class, int.class);
    simulate.setAccessible(true);
    GameScreen.initChampionship(false);
    int[] scores = (int[]) Emulator.field(GameScreen.class, "matchScores");
    int strongerWins = 0;
    for (int seed = 0; seed < 100; seed++) {
      GameCanvas2.random.setSeed(seed);
      // simulateScore writes each team's score into matchScores at that team's index. Over 100
      // seeds, team 15 has to win more than 60.
      simulate.invoke(null, 1, 15);
      assertTrue(scores[1] >= 0 && scores[15] >= 0);
      if (scores[15] > scores[1]) {
        strongerWins++;
      }
    }
    assertTrue(strongerWins + " of 100", strongerWins > 60);
  }
}
