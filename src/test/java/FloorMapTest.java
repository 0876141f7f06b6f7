/*
 * Tests loading a floor map through the menu window. It writes an 800 × 500 PNG with a black bar
 * and a text file into a fresh sketch folder. It loads the text file first, expecting a warning
 * and no data/plan.jpg, then the PNG, expecting a restart prompt, the copied file and a preview. A
 * second program on the same folder, fed by the gateway process, must take the map's size, draw
 * the map behind the nodes, fade it with the transparency slider and delete it with the preview's
 * close button.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

/**
 * A floor map chosen with the Load button becomes the background after a restart.
 */
public class FloorMapTest {

  /**
   * Searches the component tree depth first and returns the first JFileChooser found, or null when
   * neither the component nor any descendant is one.
   */
  static JFileChooser chooser(Component c) {
    if (c instanceof JFileChooser)
      return (JFileChooser)c;
    if (c instanceof Container)
      for (Component child : ((Container)c).getComponents())
        if (chooser(child) != null)
          return chooser(child);
    return null;
  }

  /**
   * Clicks Load and picks the file in the file chooser that opens.
   */
  static void load(Sketch s, File file) throws Exception {
    // The chooser opens after the click is handled, so the open windows are polled for it instead
    // of being read at once.
    s.click(s.app.Gui_btnLoadFloorMap, PApplet.LEFT);
    // A one-element array lets the lambda store its result, since captured locals must be
    // effectively final.
    JFileChooser[] found = new JFileChooser[1];
    // Sketch.await retries every 50 ms and throws AssertionError after 5 s.
    Sketch.await(() -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && chooser(w) != null)
          found[0] = chooser(w);
      return found[0] != null;
    }, 5);
    // Swing components are changed on the event dispatch thread; invokeAndWait returns only after
    // the approval has been dispatched.
    SwingUtilities.invokeAndWait(() -> {
      found[0].setSelectedFile(file);
      found[0].approveSelection();
    });
  }

  @Test
  void loadsTheMapAndShowsItAfterARestart() throws Exception {
    // With native selection off, Processing's file selection uses a Swing JFileChooser, which
    // chooser can find among Window.getWindows().
    PApplet.useNativeSelect = false;
    Path dir = Sketch.folder();
    Path map = dir.resolve("map.png");
    // The bar covers x 10–29 and y 10–489, so (20, 250) lies on it and everything else is white.
    BufferedImage img = new BufferedImage(800, 500, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 800, 500);
    g.setColor(Color.BLACK);
    g.fillRect(10, 10, 20, 480);
    ImageIO.write(img, "png", map.toFile());
    Path notes = Files.writeString(dir.resolve("notes.txt"), "no image");

    // Sketch.folder does not copy plan.jpg, so this program starts with no map.
    Sketch s = new Sketch(dir);
    load(s, notes.toFile());
    assertTrue(Sketch.warning(5).contains("is no valid Image"));
    assertFalse(Files.exists(dir.resolve("data/plan.jpg")));
    load(s, map.toFile());
    assertTrue(Sketch.warning(5).startsWith("Please restart"));
    assertTrue(Files.exists(dir.resolve("data/plan.jpg")));
    assertNotNull(s.app.mini_plan);

    // the restart: the window takes the map's size and, once nodes are shown, the map is behind them
    Process gateway = Sketch.gateway(Paths.get("stubs/gateway/network.json"));
    try {
      Sketch restarted = new Sketch(dir);
      mesh_viewer app = restarted.app;
      // The window takes the image's 800 × 500 size instead of the default, which is a fraction of
      // the display.
      assertEquals(800, app.width);
      assertEquals(500, app.height);
      restarted.typeIp("127.0.0.1");
      restarted.click(app.Gui_btnConnect, PApplet.LEFT);
      restarted.awaitTitle("[CONNECTED TO 127.0.0.1]", 5);
      Sketch.await(() -> app.ripnodes.size() == 5, 5);
      // 20 % transparency: the black bar drawn at 80 % strength
      Sketch.await(() -> restarted.shows(20, 250, 0xff333333), 5);

      // Fraction 1 is the slider's right edge, and one pixel left of it is the last point inside,
      // which moves the slider to its top end.
      float[] p = Sketch.at(app.Gui_slTransparencyBackgr, 1, 0.5f);
      Sketch.click(app.gui, p[0] - 1, p[1], PApplet.LEFT);
      Sketch.await(() -> restarted.shows(20, 250, 0xffffffff) && !restarted.shows(20, 250, 0xff333333), 5);

      // the red cross on the preview deletes the map
      {
        mesh_viewer.GUI.MyDropListener box = app.gui.mDropListener;
        // The close button is treated as a square: closeBtnWidth gives both its width and its
        // height, so this clicks its centre.
        Sketch.click(app.gui, box.closeBtnX + box.closeBtnWidth / 2, box.closeBtnY + box.closeBtnWidth / 2, PApplet.LEFT);
      }
      Sketch.await(() -> !Files.exists(dir.resolve("data/plan.jpg")), 3);
      assertNull(app.plan);
    } 
    finally {
      // Destroying the gateway in finally frees port 10001 for the other tests, even when an
      // assertion fails.
      gateway.destroy();
    }
  }
}
