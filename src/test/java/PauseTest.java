/*
 * Checks that the match clock, read from the private timeLeft field, stops while the canvas is
 * hidden or the MIDlet is paused. Showing the canvas again lands on the pause menu with the clock
 * still frozen until fire resumes play. A second test wraps the emulated device in a proxy that
 * counts vibrate calls, to see which tackles vibrate.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class PauseTest {
  @After
  public void stop() throws Exception {
    Emulator.stop();
  }

  private static int timeLeft(GameScreen game) throws Exception {
    return (Integer) Emulator.field(game, "timeLeft");
  }

  @Test
  public void hidingTheCanvasStopsTheMatchAndShowingItOpensThePauseMenu() throws Exception {
    GameCanvas2 canvas = Emulator.start();
    Emulator.choose(2);
    GameScreen game = Emulator.match();
    Emulator.waitFor("the kickoff", 20000, () -> !GameScreen.hasState(128));
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    // Making a blank Form current hides the canvas, as any other screen would.
    display.setCurrent(new Form(""));
    Emulator.waitFor("the canvas hidden", () -> GameCanvas2.paused);
    int time = timeLeft(game);
    // The same time after 2.2 seconds shows the clock stopped, and the same check is repeated once
    // the pause menu is up.
    Thread.sleep(2200);
    assertEquals("the match stands still", time, timeLeft(game));
    display.setCurrent(canvas);
    Emulator.waitFor("the pause menu", () -> GameCanvas2.screenId == 5);
    assertFalse(GameCanvas2.paused);
    Thread.sleep(2200);
    assertEquals(time, timeLeft(game));
    Emulator.tap(Emulator.FIRE);
    Emulator.waitFor("the match resumed", () -> GameCanvas2.screenId == 0);
    Emulator.waitFor("the match going on", () -> timeLeft(game) < time);
    MIDletBridge.getMIDletAccess().pauseApp();
    Emulator.waitFor("the pause menu after pauseApp", () -> GameCanvas2.screenId == 5);
  }

  @Test
  public void aTackleOnTheSelectedHomePlayerVibratesWhenVibrationIsOn() throws Exception {
    Emulator.start();
    final Device device = DeviceFactory.getDevice();
    final int[] vibrations = new int[1];
    InvocationHandler spy = (proxy, method, args) -> {
      if (method.getName().equals("vibrate")) {
        vibrations[0]++;
      }
      return method.invoke(device, args);
    };
    // The proxy passes every call on to the real device and only counts vibrate, so the game
    // behaves as before.
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, spy));
    Emulator.choose(2);
    Emulator.match();
    Emulator.waitFor("the kickoff", 20000, () -> !GameScreen.hasState(128));
    // Pausing stops the loop, so the vibrations counted come only from the attackEnemy calls
    // below.
    Emulator.pause();
    Sprite home = GameScreen.homeSelected;
    Sprite away = GameScreen.awaySelected;
    away.attackEnemy(home);
    assertEquals("vibration on", 1, vibrations[0]);
    home.attackEnemy(away);
    assertEquals("not for the away side", 1, vibrations[0]);
    GameCanvas2.vibrationOn = false;
    away.attackEnemy(home);
    assertEquals("vibration off", 1, vibrations[0]);
    assertTrue(home.energy < 128);
  }
}
