/*
 * Tests that settings survive a restart. The test runs Run in a separate JVM on a fresh folder and
 * requires it to exit with code 0 within 60 s. Run changes each saved setting through the menu
 * window, then closes that window, which must write config.json and end the program. The test then
 * reads config.json and starts a new program on the same folder to check that every control is
 * restored.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.data.JSONObject;

/**
 * The settings a user changes are saved when a window is closed and come back at the next start.
 */
public class SettingsTest {

  /**
   * Run in a JVM of its own, since closing a window ends the program: changes every saved setting
   * as a user does, then closes the menu window.
   */
  public static class Run {
    /**
     * Sets the IP, unticks yellow, moves the node-size slider to 3/4 and the transparency slider
     * to 0.6, and picks connection type 1 and baud item 0.
     */
    public static void main(String[] args) {
      Sketch s = new Sketch(Paths.get(args[0]));
      mesh_viewer app = s.app;
      s.typeIp("127.0.0.1");
      s.click(app.Gui_tglYellow, PApplet.LEFT);
      float[] p = Sketch.at(app.Gui_slNodeSize, 0.75f, 0.5f);
      Sketch.click(app.gui, p[0], p[1], PApplet.LEFT);
      p = Sketch.at(app.Gui_slTransparencyBackgr, 0.6f, 0.5f);
      Sketch.click(app.gui, p[0], p[1], PApplet.LEFT);
      // Bar heights as the GUI lays them out; the two lists use different fractions.
      int bar = (int)(0.8f * (int)(0.06f * app.gui.iGuiHeight));
      s.choose(app.Gui_ScLConnectChoice, 1, bar, bar);
      bar = (int)(0.5f * (int)(0.1f * app.gui.iGuiHeight));
      s.choose(app.Gui_ScLBaudrate, 0, bar, bar);

      Window menu = SwingUtilities.getWindowAncestor((java.awt.Component)app.gui.getSurface().getNative());
      // The closing event is dispatched on the event thread, just as a user closing the window
      // would send it.
      EventQueue.invokeLater(() -> menu.dispatchEvent(new WindowEvent(menu, WindowEvent.WINDOW_CLOSING)));
      // If closing does not end the JVM within 30 s, exit code 1 makes the test fail.
      Sketch.pause(30000);
      System.exit(1);
    }
  }

  @Test
  void savesTheSettingsOnCloseAndRestoresThem() throws Exception {
    Path dir = Sketch.folder();
    Process run = Sketch.java("SettingsTest$Run", dir.toString());
    assertTrue(run.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, run.exitValue());

    JSONObject saved = PApplet.loadJSONArray(dir.resolve("data/config.json").toFile()).getJSONObject(0);
    assertEquals(1, saved.getInt("CONN"));
    assertEquals("127.0.0.1", saved.getString("IP"));
    // Baud item 0 is saved as the text 115200.
    assertEquals("115200", saved.getString("BAUD"));
    assertTrue(saved.getBoolean("R_QL"));
    assertFalse(saved.getBoolean("Y_QL"));
    assertTrue(saved.getBoolean("G_QL"));
    // A tolerance of 1 allows for the rounding when a click position becomes a slider value.
    assertEquals(75, saved.getInt("NSIZ"), 1);
    assertEquals(60, saved.getInt("TRAN"), 1);

    mesh_viewer app = new Sketch(dir).app;
    assertEquals(1, app.i_CurrConnType);
    assertEquals("127.0.0.1", app.Gui_tIP.getText());
    assertEquals(0, (int)app.Gui_ScLBaudrate.getValue());
    // Whatever port was selected is saved, and the same port must be selected again.
    assertEquals(saved.getString("COM"), app.ComPortList.get((int)app.Gui_ScLComPort.getValue()));
    assertEquals(1, (int)app.Gui_tglRed.getValue());
    assertEquals(0, (int)app.Gui_tglYellow.getValue());
    assertEquals(saved.getInt("NSIZ"), (int)app.Gui_slNodeSize.getValue());
    assertEquals(saved.getInt("TRAN"), (int)app.Gui_slTransparencyBackgr.getValue());
    // The saved transparency must reach both the slider and the field the drawing uses.
    assertEquals(saved.getInt("TRAN"), app.Gui_BackgroundTransparency);
  }
}
