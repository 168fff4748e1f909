/*
 * Opens the resource pack and reads named entries from it, then checks how Main.format fills
 * placeholders in the string table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class ResourceTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  @Test
  public void thePackHoldsEveryEntryTheGameReads() throws Exception {
    Emulator.start();
    GameCanvas2.loadResource("/res_0.bin");
    String[] entries = {"adata", "amap", "ball.png", "ballbig.png", "diamond.png", "font1.png", "font2.png",
        "icons.png", "launcher.png", "medic.png", "player.png", "status.png", "tiles.png", "tokens.png"};
    for (int i = 0; i < entries.length; i++) {
      assertNotNull(entries[i], GameCanvas2.readResource(entries[i]));
    }
    // The map entry is an 8-byte header plus one byte for each of 20 x 36 = 720 tiles.
    assertEquals("the map's header and 20x36 tiles", 8 + 720, GameCanvas2.readResource("amap").length);
    assertNull(GameCanvas2.readResource("missing.png"));
    // After closeResource, every read gives null, even for an entry found before.
    GameCanvas2.closeResource(true);
    assertNull("closed", GameCanvas2.readResource("adata"));
  }

  @Test
  public void formatFillsEachPlaceholderInTurn() throws Exception {
    Emulator.start();
    // Placeholders are filled in order, so the first argument, 012, comes before the second.
    assertEquals("012 - 003", Main.format(4, new String[] {"012", "003"}));
    assertEquals("GROUP 2", Main.format(103, new String[] {"2"}));
    assertEquals("a text without placeholders stays", Main.strings[10], Main.format(10, new String[] {"X"}));
  }
}
