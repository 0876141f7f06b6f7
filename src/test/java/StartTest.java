/*
 * Tests one program started on a fresh folder, with no config.json and no gateway. The ordered
 * test runs first, before the other tests change the IP field and open help pages. The other tests
 * cover invalid IP addresses, a closed port, a listener that never sends, and help opened by F1,
 * by right-clicks and by links. The file named by XDG_OPEN_LOG receives one line for each opened
 * path.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;

/**
 * The program started without settings and without a gateway: its start, the mistakes it checks
 * on connecting, and its help.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class StartTest {
  static Path dir;
  static Sketch s;

  @BeforeAll
  static void start() throws Exception {
    dir = Sketch.folder();
    s = new Sketch(dir);
  }

  @Test
  @Order(1)
  void startsWithBothWindowsAndDefaultSettings() {
    mesh_viewer app = s.app;
    s.awaitTitle("[DISCONNECTED]", 5);
    // The window is the display size divided by 1.4, truncated. For example, 1920 × 1080 gives
    // 1371 × 771.
    assertEquals((int)(app.displayWidth / 1.4f), app.width);
    assertEquals((int)(app.displayHeight / 1.4f), app.height);
    assertEquals(app.sProgramName + " Menu", ((java.awt.Frame)javax.swing.SwingUtilities.getWindowAncestor(
      (java.awt.Component)app.gui.getSurface().getNative())).getTitle());
    // The menu window ends 5 px left of the main window's x position.
    assertEquals(app.iXPos - 5, (int)app.gui.posGui.x + app.gui.width);
    assertTrue(app.Gui_tabMenu.isActive());
    // The program writes config.json at start, since the folder had none.
    assertTrue(Files.exists(dir.resolve("data/config.json")));
    assertEquals("192.168.11.1", app.Gui_tIP.getText());
    assertEquals("230400", app.BaudrateList.get((int)app.Gui_ScLBaudrate.getValue()));
    // Waits for the first captured frame, then checks that it shows grey near the centre.
    Sketch.await(() -> s.view != null && s.shows(app.width / 2 - 10, app.height / 2 - 8, 0xff646464), 5);
    assertTrue(s.shows(20, 20, 0xffffffff));
  }

  @Test
  void refusesInvalidAddressesAndReportsFailedConnections() throws Exception {
    mesh_viewer app = s.app;
    // An octet above 255 must be refused before any connection is tried.
    s.typeIp("999.1.1.1");
    s.click(app.Gui_btnConnect, PApplet.LEFT);
    assertEquals("IP 999.1.1.1 IS INVALID", Sketch.warning(3));
    s.typeIp("");
    s.click(app.Gui_btnConnect, PApplet.LEFT);
    // The empty IP leaves two spaces between the words of the message.
    assertEquals("IP  IS INVALID", Sketch.warning(3));
    s.awaitTitle("[DISCONNECTED]", 1);

    // nobody listening on port 10001
    s.typeIp("127.0.0.1");
    long started = System.currentTimeMillis();
    s.click(app.Gui_btnConnect, PApplet.LEFT);
    s.awaitTitle("[CONNECTING TO 127.0.0.1] ...", 2);
    assertEquals("CONNECTION TO IP 127.0.0.1 FAILED", Sketch.warning(10));
    // Nothing listens on the port, so the failure is reported only after more than 4 s.
    assertTrue(System.currentTimeMillis() - started > 4000);
    s.awaitTitle("[DISCONNECTED]", 2);

    // a listener that never sends a routing message
    try (ServerSocket silent = new ServerSocket(10001)) {
      started = System.currentTimeMillis();
      s.click(app.Gui_btnConnect, PApplet.LEFT);
      assertTrue(Sketch.warning(30).startsWith("CONNECTION TO IP 127.0.0.1 FAILED!\n\nPlease ensure that the operating mode \"network monitoring\""));
      assertTrue(System.currentTimeMillis() - started > 18000);
    }
    s.awaitTitle("[DISCONNECTED]", 2);
    assertFalse(app.bConnected);
  }

  @Test
  void opensTheHelpPageOfWhatIsAsked() throws Exception {
    mesh_viewer app = s.app;
    // The log is deleted first, so its line count starts from zero.
    Path log = Paths.get(System.getenv("XDG_OPEN_LOG"));
    Files.deleteIfExists(log);

    // Key code 112 is F1. It is sent to the menu window and to the main window, which must log two
    // pages.
    Sketch.type(app.gui, (char)PApplet.CODED, 112);
    Sketch.type(app, (char)PApplet.CODED, 112);
    Sketch.await(() -> lines(log).size() == 2, 5);
    // Right-clicks on four controls and on the main window, a click on the URL, and the legend
    // manual give seven more lines, nine in all, in the order listed below.
    s.click(app.Gui_btnConnect, PApplet.RIGHT);
    s.click(app.Gui_slNodeSize, PApplet.RIGHT);
    s.click(app.Gui_tIP, PApplet.RIGHT);
    s.click(app.Gui_tglRed, PApplet.RIGHT);
    Sketch.click(app, 30, 30, PApplet.RIGHT);
    Sketch.click(app.gui, app.AhlbornUrlPos.x + 5, app.AhlbornUrlPos.y - 5, PApplet.LEFT);
    s.click(app.Gui_tabLegend, PApplet.LEFT);
    assertTrue(app.Gui_tabLegend.isActive());
    // Scans the row 17 px below the top of the link group until the pointer is over the manual
    // label.
    float[] manual = s.find("Gui_stLegendManualDE", app.Gui_grLegendLink.getAbsolutePosition()[1] + 17);
    Sketch.click(app.gui, manual[0], manual[1], PApplet.LEFT);
    Sketch.await(() -> Files.exists(log) && lines(log).size() == 9, 10);

    List<String> opened = lines(log);
    String doc = dir.resolve("data/doc").toString() + "/";
    assertEquals(List.of(doc + "MeshViewer1.htm", doc + "MeshViewer1.htm", doc + "MeshViewer6.htm", doc + "MeshViewer12.htm",
      doc + "MeshViewer17.htm", doc + "MeshViewer9.htm", doc + "MeshViewer18.htm", app.sAhlbornUrl,
      dir.resolve("data/MeshViewer.pdf").toString()), opened);
    // The first seven entries are help pages, which must exist in the folder copy.
    for (String f : opened.subList(0, 7))
      assertTrue(Files.exists(Paths.get(f)), f);
    assertTrue(Files.exists(dir.resolve("data/MeshViewer.pdf")));
  }

  /**
   * Returns an empty list while the file is missing or unreadable, so await can poll before
   * anything has been logged.
   */
  static List<String> lines(Path f) {
    try {
      return Files.readAllLines(f);
    } 
    catch (Exception e) {
      return List.of();
    }
  }
}
