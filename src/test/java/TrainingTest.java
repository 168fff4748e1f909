import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TrainingTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  /** The key of the eight directions that leads from a player towards a point. */
  static int keyTowards(Sprite2 from, int x, int y) {
    // Offsets within 8 pixels count as lined up on that axis: dx = -20, dy = 5 gives LEFT; dx =
    // -20, dy = -20 gives 49.
    int dx = x - from.posX;
    int dy = y - from.posY;
    boolean left = dx < -8;
    boolean right = dx > 8;
    boolean up = dy < -8;
    boolean down = dy > 8;
    if (up) {
      return left ? 49 : right ? 51 : Emulator.UP;
    }
    if (down) {
      return left ? 55 : right ? 57 : Emulator.DOWN;
    }
    // Lined up on both axes still gives RIGHT, never no key, so the player keeps moving.
    return left ? Emulator.LEFT : Emulator.RIGHT;
  }

  /**
   * Plays the home side as a player would: runs to the ball, carries it to the middle of the pitch below the top
   * goal, faces it and taps fire for a shot along the ground.
   */
  static void scoreAtTheTop(long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    int held = 0;
    while (GameCanvas2.screenId == 0 && System.currentTimeMillis() < end) {
      Sprite me = GameScreen.homeSelected;
      Sprite2 ball = me.stage.ball;
      boolean carrying = GameScreen.ballCarrier == me;
      // The carry target (320, 200) lies inside this zone, so steering stops once the carrier is
      // within 16 pixels of x = 320 with y at most 240.
      boolean placed = carrying && me.posY <= 240 && Math.abs(me.posX - 320) <= 16;
      int want;
      if (!carrying) {
        want = keyTowards(me, ball.posX, ball.posY);
      } else if (!placed) {
        want = keyTowards(me, 320, 200);
      } else {
        want = Emulator.UP;
      }
      // no key is pressed while a shot flies: a press on the replay offer after the goal would skip the replay;
      // a kickoff forgets the keys held: a key that no longer counts is pressed again
      boolean shot = GameScreen.ballCarrier == null && ball.velocityY < 0;
      // Only the key in held is ever down: it is released before another is pressed, so two
      // directions are never held together.
      if (!shot && (want != held || GameCanvas2.keyState == 0)) {
        if (held != 0) {
          Emulator.release(held);
        }
        Emulator.press(want);
        held = want;
      }
      if (placed && me.facing == 0 && !me.hasFlag(4)) {
        // a tap: fire still held when the ball leaves the foot lobs it, and a ball in the air scores no goal
        Emulator.press(Emulator.FIRE);
        Emulator.release(Emulator.FIRE);
      }
      Thread.sleep(40);
    }
    // Released on exit so the last direction is not still down when the test moves on to the
    // replay offer.
    if (held != 0) {
      Emulator.release(held);
    }
  }

  @Test
  public void trainingFromTheMenuToAGoalItsReplayAndTheRestart() throws Exception {
    Emulator.start();
    Emulator.waitFor("the main menu", () -> GameCanvas2.screenId == 4);
    Emulator.tap(Emulator.FIRE);
    Emulator.waitFor("the training match", () -> GameScreen.gameMode == 6 && GameScreen.homeSelected != null);
    Emulator.waitFor("the launcher to drop the ball", () -> !GameScreen.hasState(128));
    Emulator.saveScreen("training");
    scoreAtTheTop(90000);
    // The loop also ends on timeout with the match still running; this assertion tells the two
    // apart.
    assertEquals("the replay offer after the goal", 2, GameCanvas2.screenId);
    assertEquals(1, GameScreen.homeGoals);
    assertTrue(GameScreen.homeScore >= 10);
    Emulator.tap(Emulator.FIRE);
    Emulator.waitFor("the replay", () -> GameCanvas2.screenId == 1);
    Emulator.waitFor("the replay's end", () -> GameCanvas2.screenId == 0);
    Emulator.waitFor("the restart", 20000, () -> !GameScreen.hasState(128));
    Emulator.tap(Emulator.LEFT_SOFT);
    Emulator.waitFor("the pause menu", () -> GameCanvas2.screenId == 5);
    Emulator.down();
    Emulator.tap(Emulator.FIRE);
    Emulator.waitFor("back on the main menu", () -> GameCanvas2.screenId == 4);
  }
}
