/*
 * Starts the game at two screen sizes, plays into a match and reads the message bar before the
 * kickoff to tell which font draws it. At 240x320 the large-screen mode should be on with the big
 * font loaded, while at 132x176 the small font stays.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

public class LargeScreenTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  /** Whether the message bar at the top holds a solid 8x8 letter of the big font (flat placeholder art). */
  private static boolean bigLetterShown() throws Exception {
    BufferedImage screen = Emulator.screen();
    // Slides an 8x8 window along the top eight rows of the first 132 columns. x stops at 124 so
    // the window stays inside, and i % 8 and i / 8 walk its 64 pixels row by row, with alpha
    // masked off before each compare.
    for (int x = 0; x + 8 <= 132; x++) {
      boolean solid = true;
      for (int i = 0; i < 64 && solid; i++) {
        solid = (screen.getRGB(x + i % 8, i / 8) & 0xffffff) == 0xffbb00;
      }
      if (solid) {
        return true;
      }
    }
    return false;
  }

  private static boolean kickoffMessage(int width, int height) throws Exception {
    GameCanvas2 canvas = Emulator.start(width, height);
    Emulator.choose(2);
    Emulator.waitFor("the match", () -> Emulator.field(canvas, "game") != null);
    Emulator.waitFor("the message bar", () -> (Emulator.screen().getRGB(0, 0) & 0xffffff) == 0x215552);
    assertTrue("before the kickoff", GameScreen.hasState(128));
    return bigLetterShown();
  }

  @Test
  public void aLargerScreenDrawsTheMessagesInTheBigFont() throws Exception {
    assertTrue(kickoffMessage(240, 320));
    assertTrue(GameScreen.largeScreen);
    assertNotNull(Emulator.field(Emulator.field(Emulator.canvas, "game"), "bigFont"));
  }

  @Test
  public void theGamesOwnScreenUsesTheSmallFont() throws Exception {
    assertFalse(kickoffMessage(132, 176));
    assertFalse(GameScreen.largeScreen);
  }
}
