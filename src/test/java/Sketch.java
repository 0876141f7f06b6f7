import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import controlP5.Controller;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the program in a sketch folder of its own, with the repo's data, and works it the way a
 * user's pointer and keyboard do: through the events of its windows.
 */
public class Sketch {
  final mesh_viewer app;
  /**
   * Written on the program's animation thread in post() and read by test threads in shows().
   */
  volatile PImage view;

  Sketch(Path dir) {
    app = new mesh_viewer();
    // The sketch path makes data/ resolve inside the temporary folder.
    PApplet.runSketch(new String[] { "--sketch-path=" + dir, "mesh_viewer" }, app);
    // Both windows must be initialised and have drawn three frames before a test touches them; up
    // to 30 s.
    await(() -> app.gui != null && app.gui.bGuiIsInitialized && app.gui.frameCount > 2 && app.frameCount > 2, 30);
    // Processing then calls post() after each frame of the viewer.
    app.registerMethod("post", this);
  }

  /**
   * The network view as the last whole frame left it.
   */
  public void post() {
    // get() copies the canvas, so shows() reads a finished frame, not one being drawn.
    view = app.viewerCanvas.getGraphics().get();
  }

  /**
   * Copies the repo's data without the three files the program writes, so each test starts with no
   * settings, layout or floor map.
   */
  static Path folder() throws IOException {
    Path dir = Files.createTempDirectory("sketch");
    Path data = Paths.get("data");
    try (Stream<Path> files = Files.walk(data)) {
      // Files.walk gives a folder before its contents, so each folder is created before its files
      // are copied.
      for (Path f : (Iterable<Path>)files::iterator) {
        String name = f.getFileName().toString();
        if (!name.equals("config.json") && !name.equals("lastnodes.json") && !name.equals("plan.jpg"))
          Files.copy(f, dir.resolve(f.toString()));
      }
    }
    return dir;
  }

  static void await(BooleanSupplier condition, double seconds) {
    long end = System.currentTimeMillis() + (long)(seconds * 1000);
    // The condition is tried before the deadline is checked, so one already true never fails; it
    // is polled every 50 ms.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("not within " + seconds + " s");
      pause(50);
    }
  }

  static void pause(int ms) {
    try {
      Thread.sleep(ms);
    } 
    catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  String title() {
    return ((java.awt.Frame)javax.swing.SwingUtilities.getWindowAncestor((java.awt.Component)app.getSurface().getNative())).getTitle();
  }

  void awaitTitle(String state, double seconds) {
    String expected = app.sProgramName + " v1.5 " + state;
    await(() -> title().equals(expected), seconds);
  }

  static void mouse(PApplet a, int action, float x, float y, int button) {
    a.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, (int)x, (int)y, button, 1));
  }

  static void click(PApplet a, float x, float y, int button) {
    mouse(a, MouseEvent.MOVE, x, y, 0);
    mouse(a, MouseEvent.PRESS, x, y, button);
    mouse(a, MouseEvent.RELEASE, x, y, button);
    // Gives the program's draw loop time to handle the queued events.
    pause(300);
  }

  /**
   * A point inside a control of the menu window, given as fractions of its width and height.
   */
  static float[] at(Controller<?> c, float fx, float fy) {
    float[] p = c.getAbsolutePosition();
    // fx 1 is the right edge, fy 0.5 the vertical middle.
    return new float[] { p[0] + fx * c.getWidth(), p[1] + fy * c.getHeight() };
  }

  void click(Controller<?> c, int button) {
    float[] p = at(c, 0.5f, 0.5f);
    click(app.gui, p[0], p[1], button);
  }

  /**
   * Opens a drop-down list by moving onto its bar and clicks the item with that index.
   */
  void choose(controlP5.ScrollableList list, int item, int barHeight, int itemHeight) {
    float[] p = list.getAbsolutePosition();
    // Hovering over the bar opens the list; item i's centre is barHeight + itemHeight × (i + 0.5)
    // below the top, e.g. 33 + 33 × 1.5 = 82.5 for item 1.
    mouse(app.gui, MouseEvent.MOVE, p[0] + 10, p[1] + barHeight / 2, 0);
    pause(300);
    click(app.gui, p[0] + 10, p[1] + barHeight + itemHeight * (item + 0.5f), PApplet.LEFT);
    // Moves the pointer away so the list closes again.
    mouse(app.gui, MouseEvent.MOVE, 1, app.gui.height - 60, 0);
    pause(300);
  }

  /**
   * Moves the pointer along a row of the menu window until it is over the named control.
   */
  float[] find(String name, float y) {
    // Steps of 6 px with 40 ms each, so the menu has redrawn and updated its hover list before the
    // check.
    for (int x = 2; x < app.gui.width; x += 6) {
      mouse(app.gui, MouseEvent.MOVE, x, y, 0);
      pause(40);
      java.util.List<Controller<?>> over = app.gui.cp5.getWindow().getMouseOverList();
      if (!over.isEmpty() && over.get(0).getName().equals(name))
        return new float[] { x, y };
    }
    throw new AssertionError(name + " not found");
  }

  /**
   * Starts a program beside the tests; what it prints goes to target/children.log.
   */
  static Process run(String... command) throws IOException {
    return new ProcessBuilder(command).redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.appendTo(new java.io.File("target/children.log"))).start();
  }

  static Process java(String mainClass, String... args) throws IOException {
    // The child runs on the same java binary and class path as the tests.
    String[] command = { Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), mainClass };
    return run(PApplet.concat(command, args));
  }

  /**
   * Starts the gateway stand-in on port 10001, sending every 200 ms, and waits until it listens.
   */
  static Process gateway(Path network) throws IOException {
    Process p = java("gateway.MeshGateway", network.toString(), "10001", "200");
    // A probe that connects means the gateway listens; the probe is closed at once.
    await(() -> {
      try (java.net.Socket probe = new java.net.Socket("127.0.0.1", 10001)) {
        return true;
      } 
      catch (IOException e) {
        return false;
      }
    }, 20);
    pause(300);
    return p;
  }

  static void type(PApplet a, char key, int keyCode) {
    // Press and release only; the program must act on these events.
    a.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, keyCode, false));
    a.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.RELEASE, 0, key, keyCode, false));
  }

  void typeIp(String ip) {
    click(app.Gui_tIP, PApplet.LEFT);
    // One backspace per character already in the field clears it.
    for (int i = app.Gui_tIP.getText().length(); i > 0; i--)
      type(app.gui, PApplet.BACKSPACE, PApplet.BACKSPACE);
    for (char c : ip.toCharArray())
      type(app.gui, c, 0);
    pause(300);
  }

  /**
   * The message of the warning dialog that the program shows next; the dialog is closed.
   */
  static String warning(double seconds) {
    String[] message = new String[1];
    await(() -> {
      for (Window w : Window.getWindows()) {
        // The first component of a JOptionPane dialog's content pane is the option pane; the
        // dialog is disposed so the next call finds the next warning.
        if (w.isShowing() && w instanceof JDialog && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane) {
          message[0] = String.valueOf(((JOptionPane)((JDialog)w).getContentPane().getComponent(0)).getMessage());
          w.dispose();
          return true;
        }
      }
      return false;
    }, seconds);
    return message[0];
  }

  /**
   * Whether the network view shows that colour within 2 px of (x, y).
   */
  boolean shows(int x, int y, int colour) {
    // Read once so a concurrent post() cannot swap the image during the scan.
    PImage v = view;
    for (int dx = -2; dx <= 2; dx++) {
      for (int dy = -2; dy <= 2; dy++) {
        int c = v.get(x + dx, y + dy);
        // Each colour channel must differ by less than 40 and alpha is ignored; 0xff333333 thus
        // matches greys up to 0x5a5a5a.
        if (Math.abs((c >> 16 & 255) - (colour >> 16 & 255)) < 40 && Math.abs((c >> 8 & 255) - (colour >> 8 & 255)) < 40
          && Math.abs((c & 255) - (colour & 255)) < 40)
          return true;
      }
    }
    return false;
  }
}
