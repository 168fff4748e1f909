import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the game's MIDlet in MicroEmulator's headless host and presses keys through the emulator's key path. */
final class Emulator {
  /**
   * Number keys send their characters: 53 is '5'.
   */
  static final int FIRE = 53;
  static final int UP = 50;
  static final int DOWN = 56;
  static final int LEFT = 52;
  static final int RIGHT = 54;
  static final int LEFT_SOFT = -1;
  static final int RIGHT_SOFT = -4;
  /**
   * These must equal GameCanvas2's private MENU and PAGES.
   */
  static final int MENU = 4;
  static final int PAGES = 6;
  static GameCanvas2 canvas;

  private Emulator() {
  }

  /** Starts Main on a screen of the given size; extra emulator arguments (such as "--rms", "file") go first. */
  static GameCanvas2 start(int width, int height, String... extra) throws Exception {
    String[] args = new String[extra.length + 5];
    // Emulator options go before "Main", the MIDlet's class name, which ends the arguments.
    System.arraycopy(extra, 0, args, 0, extra.length);
    // This keeps the MIDlet's classes the ones the test reads, static fields included.
    args[extra.length] = "--usesystemclassloader";
    args[extra.length + 1] = "--resizableDevice";
    args[extra.length + 2] = "" + width;
    args[extra.length + 3] = "" + height;
    args[extra.length + 4] = "Main";
    Headless.main(args);
    if (!(MIDletBridge.getCurrentMIDlet() instanceof Main)) {
      throw new AssertionError("Main did not start");
    }
    waitFor("the canvas shown", () -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas2
        && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent().isShown());
    canvas = (GameCanvas2) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    return canvas;
  }

  static GameCanvas2 start() throws Exception {
    return start(132, 176);
  }

  static void stop() throws Exception {
    MIDletAccess access = MIDletBridge.getMIDletAccess();
    if (access != null) {
      access.destroyApp(true);
    }
  }

  private static J2SEInputMethod input() {
    return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
  }

  private static J2SEButton button(int keyCode) {
    for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
      J2SEButton b = (J2SEButton) e.nextElement();
      if (b.getKeyCode() == keyCode) {
        return b;
      }
    }
    return null;
  }

  static void press(int keyCode) throws Exception {
    J2SEButton b = button(keyCode);
    // Without a matching button, the key code goes as a character.
    input().buttonPressed(b, b != null ? '\0' : (char) keyCode);
    handedOn();
  }

  static void release(int keyCode) throws Exception {
    J2SEButton b = button(keyCode);
    input().buttonReleased(b, b != null ? '\0' : (char) keyCode);
    // the emulator sends a release on 50 ms later from its own timer: a task later on that timer follows it
    CountDownLatch sent = new CountDownLatch(1);
    ((Timer) field(input(), "keyReleasedDelayTimer")).schedule(new TimerTask() {
      public void run() {
        sent.countDown();
      }
    }, 60);
    await(sent);
    handedOn();
  }

  /** Waits until the emulator's event thread, which queues the keys, has handed the game all sent so far. */
  private static void handedOn() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    // Runs once the events queued before it are handled.
    Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
    await(done);
  }

  private static void await(CountDownLatch latch) throws Exception {
    if (!latch.await(10, TimeUnit.SECONDS)) {
      throw new AssertionError("the emulator did not hand on the key");
    }
  }

  /** Stops the game loop as a hidden canvas does, and waits until the loop sleeps after a pass that saw it stopped. */
  static void pause() throws Exception {
    GameCanvas2.paused = true;
    waitFor("the game loop to stop", () -> {
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
        for (int i = 1; i < stack.length; i++) {
          // The frame under sleep must be GameCanvas2's own loop.
          if (stack[i].getClassName().equals("GameCanvas2") && stack[i - 1].getMethodName().startsWith("sleep")) {
            return true;
          }
        }
      }
      return false;
    });
  }

  /** Presses and releases a key, then gives the game a few frames to take it. */
  static void tap(int keyCode) throws Exception {
    press(keyCode);
    // 60 ms spans more than one 40 ms frame, so the key is seen held. The 200 ms afterwards gives
    // about five frames.
    Thread.sleep(60);
    release(keyCode);
    Thread.sleep(200);
  }

  /** Moves the choice of the menu shown one entry down, and waits until the game has moved it. */
  static void down() throws Exception {
    Object before = field(canvas, "selected");
    tap(DOWN);
    // equals is used because a field read returns a new boxed Integer each time.
    waitFor("the next entry", () -> !field(canvas, "selected").equals(before));
  }

  /** Chooses the entry at the given position of the main menu, and waits until the menu is left. */
  static void choose(int position) throws Exception {
    // Positions count from the top of the list shown, which lacks entry 17 when no competition is
    // saved.
    waitFor("the main menu", () -> GameCanvas2.screenId == MENU);
    for (int i = 0; i < position; i++) {
      down();
    }
    tap(FIRE);
    waitFor("the entry chosen", () -> GameCanvas2.screenId != MENU);
  }

  static Object field(Object owner, String name) throws Exception {
    // Given a Class, the field read is static.
    Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner instanceof Class ? null : owner);
  }

  /** The text of the page shown. */
  static String page() throws Exception {
    waitFor("a page", () -> GameCanvas2.screenId == PAGES);
    // Joining with '\n' restores the page's text, since showPage split it at each '\n'.
    return String.join("\n", (String[]) field(canvas, "lines"));
  }

  /** Goes on from the page shown and returns the next one's text, or null when a match or the menu follows. */
  static String nextPage() throws Exception {
    Object shown = field(canvas, "lines");
    tap(FIRE);
    // showPage builds a new array each time, so the reference changes even when the text repeats.
    waitFor("the next screen", () -> GameCanvas2.screenId != PAGES || field(canvas, "lines") != shown);
    return GameCanvas2.screenId == PAGES ? page() : null;
  }

  /** The first line of the next page. */
  static String nextTitle() throws Exception {
    String page = nextPage();
    return page.indexOf('\n') < 0 ? page : page.substring(0, page.indexOf('\n'));
  }

  static GameScreen match() throws Exception {
    waitFor("a match", () -> GameCanvas2.screenId == 0 && GameScreen.homeSelected != null);
    return GameScreen.homeSelected.stage;
  }

  /** Plays the match shown from its kickoff straight to full time, ends it with the given score and presses on to its result. */
  static void endMatch(int home, int away) throws Exception {
    GameScreen game = match();
    waitFor("the kickoff", 20000, () -> !GameScreen.hasState(128));
    // Period 1 with one tick left jumps the match to full time.
    game.period = 1;
    Field timeLeft = GameScreen.class.getDeclaredField("timeLeft");
    timeLeft.setAccessible(true);
    timeLeft.setInt(game, 1);
    waitFor("full time", () -> GameScreen.hasState(128) && game.period == 2);
    // The score is set only at full time, so play cannot change it before the result reads it.
    GameScreen.homeScore = home;
    GameScreen.awayScore = away;
    waitFor("the match's end", 20000, () -> {
      if (GameCanvas2.screenId == 0 || GameCanvas2.screenId == 3) {
        tap(FIRE);
      }
      return GameCanvas2.screenId > 3;
    });
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static void waitFor(String what, Condition condition) throws Exception {
    waitFor(what, 10000, condition);
  }

  static void waitFor(String what, long millis, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      // Polls every 10 ms; an exception from the condition ends the wait.
      Thread.sleep(10);
    }
  }

  static BufferedImage screen() {
    return (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
  }

  static void saveScreen(String name) throws Exception {
    new File("target").mkdirs();
    ImageIO.write(screen(), "png", new File("target", name + ".png"));
  }
}
