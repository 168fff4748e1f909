/*
 * Checks single match rules on one paused Training match shared by all tests. Helpers place the
 * ball, pick home players and call private methods by reflection. State one test leaves, such as
 * the ball's place, carries into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a match, on a Training match from the menu whose loop is stopped at the kickoff. */
public class MatchTest {
  private static GameScreen game;

  @BeforeClass
  public static void start() throws Exception {
    Emulator.start();
    Emulator.choose(0);
    game = Emulator.match();
    Emulator.waitFor("the launcher to drop the ball", () -> !GameScreen.hasState(128));
    // the canvas hidden: the loop stops and leaves the match to the tests
    Emulator.pause();
  }

  @AfterClass
  public static void stop() throws Exception {
    Emulator.stop();
  }

  /**
   * Invokes the first method with that name declared on the object's own class, whatever its
   * parameters, so inherited methods are never reached. When none matches, it throws
   * NoSuchMethodException.
   */
  private static void call(Object owner, String name, Object... args) throws Exception {
    for (Method m : owner.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        m.setAccessible(true);
        m.invoke(owner, args);
        return;
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Sprite homePlayer(boolean keeper) {
    for (Sprite player : game.players) {
      // Takes a sprite with flag 8 other than the selected one. Role 0 is required when keeper is
      // true and excluded when it is false.
      if (player.hasFlag(8) && player != GameScreen.homeSelected && (player.role == 0) == keeper) {
        return player;
      }
    }
    throw new AssertionError("no such player");
  }

  private static void placeBall(int x, int y, int velocityX, int velocityY) {
    GameScreen.ballCarrier = null;
    // in play: a goal takes the ball off the pitch
    game.ball.flags &= ~128;
    game.ball.posX = x;
    game.ball.posY = y;
    game.ball.velocityX = velocityX;
    game.ball.velocityY = velocityY;
  }

  @Test
  public void theBallBouncesOffTheWallsBackIntoThePitch() {
    placeBall(100, 10, 4, -4);
    game.ball.facing = 1;
    // Above the top edge and moving up and right, only the vertical direction flips: facing 1
    // becomes 3 and velocityY turns positive. Past the right side at x 630, the horizontal
    // direction flips instead, so 1 becomes 7.
    game.ball.clampToBounds(24);
    assertEquals("up and right off the end: down and right", 3, game.ball.facing);
    assertTrue(game.ball.velocityY > 0);
    placeBall(630, 500, 4, -4);
    game.ball.facing = 1;
    game.ball.clampToBounds(24);
    assertEquals("up and right off the side: up and left", 7, game.ball.facing);
  }

  @Test
  public void anOwnGoalCountsForTheOtherSide() throws Exception {
    int homeGoals = GameScreen.homeGoals;
    int awayGoals = GameScreen.awayGoals;
    int homeScore = GameScreen.homeScore;
    int awayScore = GameScreen.awayScore;
    // State 128 is cleared, as after the kickoff, so checkGoal is not skipped. The last touch by a
    // home outfield player makes the goal an own goal.
    GameScreen.stateFlags &= ~128;
    GameScreen.lastTouch = homePlayer(false);
    // the home side scores at the top: the ball rolls into the bottom goal
    placeBall(320, 1130, 0, 8);
    game.ball.currentFrame = 0;
    call(game, "checkGoal");
    assertEquals(homeScore, GameScreen.homeScore);
    assertTrue(GameScreen.awayScore > awayScore);
    assertEquals("no home goal", homeGoals, GameScreen.homeGoals);
    assertEquals("an away goal", awayGoals + 1, GameScreen.awayGoals);
  }

  @Test
  public void aPlayerGoesForAPassOnlyIntoHisOwnRows() throws Exception {
    Sprite selected = GameScreen.homeSelected;
    Sprite mate = homePlayer(false);
    // Flag 16 and frame 94 on the selected player set up the pass. The flag is cleared again at
    // the end because the match is shared.
    selected.flags |= 16;
    selected.currentFrame = 94;
    mate.flags &= ~1;
    // nobody within reach: the player neither tackles nor marks
    for (int i = 0; i < mate.distances.length; i++) {
      mate.distances[i] = Short.MAX_VALUE;
    }
    placeBall(320, (mate.minY + mate.maxY) / 2, 0, 0);
    call(mate, "chooseAiAction");
    assertEquals("the pass in his rows", game.ball.posY, mate.targetY);
    // Puts the ball 100 past the mate's rows: below them if that stays short of 1152, otherwise
    // above. targetY must then be clamped into minY..maxY.
    placeBall(320, mate.maxY + 100 < 1152 ? mate.maxY + 100 : mate.minY - 100, 0, 0);
    call(mate, "chooseAiAction");
    assertTrue("the pass beyond his rows", mate.targetY >= mate.minY && mate.targetY <= mate.maxY);
    selected.flags &= ~16;
  }

  @Test
  public void theKeeperCoversTheGoalOnTheBallsSide() throws Exception {
    Sprite keeper = homePlayer(true);
    Sprite carrier = homePlayer(false);
    int edgeY = keeper.side == 0 ? 1120 : 32;
    GameScreen.ballCarrier = carrier;
    carrier.velocityX = carrier.velocityY = 0;
    carrier.posY = keeper.side == 0 ? edgeY - 200 : edgeY + 200;
    carrier.posX = 240;
    call(keeper, "chaseBall");
    int left = keeper.targetX;
    carrier.posX = 400;
    call(keeper, "chaseBall");
    // The two ball positions mirror each other around 320, so the targets must too. Halfway, 240
    // gives 280 and 400 gives 360, each 40 from 320.
    assertEquals("halfway between the goal's middle and the ball, left and right", 320 - left, keeper.targetX - 320);
    assertTrue(keeper.targetX > 320);
  }

  @Test
  public void aBoostOnTheFirstStatIsDroppedAndPlayedAgain() throws Exception {
    Sprite player = GameScreen.homeSelected;
    Sprite2 pickup = (Sprite2) Emulator.field(game, "boostPickup");
    short before = player.stats[0];
    // Frame 24 makes the pickup a boost of the first stat, which applyBoost raises to 250.
    pickup.currentFrame = 24;
    call(game, "applyBoost", player, pickup);
    assertEquals(250, player.stats[0]);
    game.dropBoost(player);
    assertEquals("the stat back", before, player.stats[0]);
    assertFalse("the boost back on the pitch", pickup.hasFlag(128));
    assertTrue(((Integer) Emulator.field(game, "boostStat")).intValue() != 0);
  }
}
