import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class ManagerTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  /**
   * How many frames the match plays for each frame it shows while fire is held: the match's clock counts the one
   * (40 ms a frame), the emulator's calls of paint() the other, so the machine's speed does not count.
   */
  private static int framesPlayedPerFrameShownWithFireHeld(GameScreen game) throws Exception {
    // Every call on the display passes through to the real one; only paint is counted.
    MIDletAccess access = MIDletBridge.getMIDletAccess();
    DisplayAccess display = access.getDisplayAccess();
    AtomicInteger shown = new AtomicInteger();
    access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
        new Class<?>[] {DisplayAccess.class}, (proxy, method, args) -> {
          if (method.getName().equals("paint")) {
            shown.incrementAndGet();
          }
          return method.invoke(display, args);
        }));
    int[] millis = new int[1];
    // One-element arrays, so the lambda can change them.
    int[] last = {(Integer) Emulator.field(game, "tickTime")};
    Emulator.waitFor("100 frames shown", 60000, () -> {
      // a kickoff after a goal forgets the keys held: fire is pressed again
      if (!GameCanvas2.isHeld(4096)) {
        Emulator.release(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
      }
      int now = (Integer) Emulator.field(game, "tickTime");
      // tickTime counts down and wraps at 1000 ms: last 30, now 990 gives (30 - 990 + 1000) % 1000
      // = 40 ms.
      millis[0] += (last[0] - now + 1000) % 1000;
      last[0] = now;
      return shown.get() >= 100;
    });
    Emulator.release(Emulator.FIRE);
    // Whole frames only: 24000 ms / 40 = 600 frames, / 100 shown = 6.
    return millis[0] / 40 / shown.get();
  }

  @Test
  public void theComputerPlaysTheHomeSideAndFireHeldFastForwards() throws Exception {
    Emulator.start();
    // Entry 5 is the manager game, gameMode 1, with a single page before the match.
    Emulator.choose(5);
    Emulator.page();
    assertNull(Emulator.nextPage());
    GameScreen game = Emulator.match();
    assertEquals(1, GameScreen.gameMode);
    assertTrue("the computer plays the home side", GameScreen.hasState(1));
    Emulator.waitFor("the kickoff", 20000, () -> !GameScreen.hasState(128));
    // each frame shown at the normal pace; fire held by the player runs five frames of six without showing them
    int played = framesPlayedPerFrameShownWithFireHeld(game);
    assertTrue(played + " frames played a frame shown with fire held", played >= 4);
  }
}
