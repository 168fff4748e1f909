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
    return left ? Emulator.LEFT : Emulator.RIGHT;
  }

  /** Plays the home side as a player would: runs to the ball, carries it up the pitch and shoots at the top goal. */
  static void scoreAtTheTop(long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    int held = 0;
    while (GameCanvas2.screenId == 0 && System.currentTimeMillis() < end) {
      Sprite me = GameScreen.homeSelected;
      Sprite2 ball = me.stage.ball;
      int want;
      if (GameScreen.ballCarrier != me) {
        want = keyTowards(me, ball.posX, ball.posY);
      } else if (me.posY > 160) {
        want = keyTowards(me, 320, 100);
      } else {
        want = Emulator.FIRE;
      }
      if (want != held) {
        if (held != 0) {
          Emulator.release(held);
        }
        Emulator.press(want);
        held = want;
      } else if (want == Emulator.FIRE) {
        Emulator.release(held);
        held = 0;
      }
      Thread.sleep(40);
    }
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
    scoreAtTheTop(40000);
    assertEquals("the replay offer after the goal", 2, GameCanvas2.screenId);
    assertEquals(1, GameScreen.homeGoals);
    assertTrue(GameScreen.homeScore >= 10);
    Emulator.tap(Emulator.FIRE);
    assertEquals("the replay", 1, GameCanvas2.screenId);
    Emulator.waitFor("the replay's end", () -> GameCanvas2.screenId == 0);
    Emulator.waitFor("the restart", 20000, () -> !GameScreen.hasState(128));
    Emulator.tap(Emulator.LEFT_SOFT);
    assertEquals("the pause menu", 5, GameCanvas2.screenId);
    Emulator.tap(Emulator.DOWN);
    Emulator.tap(Emulator.FIRE);
    assertEquals("back on the main menu", 4, GameCanvas2.screenId);
  }
}
