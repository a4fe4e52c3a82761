import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's J2SE device and a memory record store as Headless.main does. The MIDlet
 * runs on the test's own classes, so tests see Game's statics, and is started only on demand.
 */
public class HeadlessHost
{
  private static Common emulator;

  public static synchronized void ensure() throws Exception
  {
    // Only the first call sets up the emulator. Later calls return at once.
    if (DeviceFactory.getDevice() != null) return;
    // Headless keeps its emulator private, so it is taken by reflection.
    Field field = Headless.class.getDeclaredField("emulator");
    field.setAccessible(true);
    emulator = (Common) field.get(new Headless());
    // A memory record store and the system class loader, so that the MIDlet shares the test's
    // classes and statics.
    emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--usesystemclassloader", "CMIDlet")),
        new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
  }

  /** Starts CMIDlet (again, after an exit) and waits for its first ticks. */
  public static synchronized Game startGame() throws Exception
  {
    ensure();
    // Starts the MIDlet only when none is running.
    if (CMIDlet.gameCanvas == null) {
      // A fresh class loader would start with this cleared; the test's classes keep it.
      Game.exitRequested = false;
      emulator.initMIDlet(true);
    }
    // Waits up to 5 s for the canvas to appear.
    for (int i = 0; i < 100 && CMIDlet.gameCanvas == null; i++)
      Thread.sleep(50);
    Thread.sleep(200);
    return CMIDlet.gameCanvas;
  }

  /** From the title, chooses 新游戏 and waits until the hero walks the first scene. */
  public static void newGame() throws Exception
  {
    startGame();
    // Up to six presses, until the first title entry is selected.
    for (int i = 0; i < 6 && AlchemyPanel.menuFlags[0] != 0; i++)
      press(-3);
    // Cleared so that the wait below can tell the new game's hero from the previous one.
    Game.hero = null;
    press(-5);
    // the scene is loaded, its music playing, once the state is 4
    for (int t = 0; t < 3000 && (Game.hero == null || Game.activeActor != Game.hero || (Integer) get(Game.class, "state") != 4); t += 20)
      Thread.sleep(20);
    Thread.sleep(100);
  }

  /** Quits as the title's exit does, so that the next start begins at the title. */
  public static void quit() throws Exception
  {
    Game.exitRequested = true;
    waitFor(() -> CMIDlet.gameCanvas == null, 3000);
    Thread.sleep(100);
  }

  public static boolean waitFor(BooleanSupplier done, int millis) throws Exception
  {
    // Polls every 20 ms and checks once more after the time runs out. Returns false rather than
    // throwing.
    for (int t = 0; t < millis && !done.getAsBoolean(); t += 20)
      Thread.sleep(20);
    return done.getAsBoolean();
  }

  /** Holds a phone key for a few ticks, then lets it go. */
  public static void press(int keyCode) throws Exception
  {
    Game game = CMIDlet.gameCanvas;
    game.keyPressed(keyCode);
    Thread.sleep(150);
    game.keyReleased(keyCode);
    Thread.sleep(150);
  }

  /** A static field that the game keeps private, read as a test reads the game's state. */
  public static Object get(Class<?> c, String name)
  {
    try {
      Field field = c.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** The id of the AlchemyPanel screen on top of the stack. */
  public static int screen() throws Exception
  {
    Field field = AlchemyPanel.class.getDeclaredField("curSel");
    field.setAccessible(true);
    return field.getInt(null);
  }

  /** What the canvas shows now, painted into a 320x240 image. */
  public static int[] snapshot() throws Exception
  {
    Image image = Image.createImage(320, 240);
    // Paints into an off-screen image, so the test reads pixels without the device screen.
    CMIDlet.gameCanvas.paint(image.getGraphics());
    int[] rgb = new int[320 * 240];
    image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
    return rgb;
  }
}
