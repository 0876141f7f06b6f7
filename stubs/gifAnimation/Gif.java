/*
 * Stand-in for the gifAnimation library, which no reachable registry serves: a PImage that holds
 * every frame of a GIF from the sketch's data folder and, once play() is called, shows them in a
 * loop at the delays the file gives.
 */
package gifAnimation;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * Composites each GIF frame at its offset onto a canvas the size of the logical screen, keeping a
 * pixel snapshot and a delay per frame, and clears a frame's area afterwards when its disposal
 * method asks. Registered as a pre method, it advances one frame per check once play() has been
 * called and the current delay has elapsed, wrapping to the first frame.
 */
public class Gif extends PImage {
  private final PApplet applet;
  private final List<int[]> frames = new ArrayList<int[]>();
  private final List<Integer> delays = new ArrayList<Integer>();
  private boolean playing;
  private int frame, nextFrameAt;

  public Gif(PApplet theApplet, String theFilename) {
    applet = theApplet;
    try (InputStream in = theApplet.createInput(theFilename)) {
      ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
      reader.setInput(ImageIO.createImageInputStream(in));
      IIOMetadataNode screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
      int w = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
      int h = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
      BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = canvas.createGraphics();

      for (int i = 0; i < reader.getNumImages(true); i++) {
        IIOMetadataNode meta = (IIOMetadataNode)reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
        IIOMetadataNode place = child(meta, "ImageDescriptor");
        IIOMetadataNode control = child(meta, "GraphicControlExtension");
        BufferedImage img = reader.read(i);
        int left = Integer.parseInt(place.getAttribute("imageLeftPosition"));
        int top = Integer.parseInt(place.getAttribute("imageTopPosition"));
        g.drawImage(img, left, top, null);
        frames.add(canvas.getRGB(0, 0, w, h, null, 0, w));
        // a delay of 0 is shown for 100 ms, as browsers do
        int delay = control == null ? 0 : 10 * Integer.parseInt(control.getAttribute("delayTime"));
        delays.add(delay > 0 ? delay : 100);
        if (control != null && control.getAttribute("disposalMethod").equals("restoreToBackgroundColor"))
          g.clearRect(left, top, img.getWidth(), img.getHeight());
      }
      g.dispose();
      init(w, h, ARGB);
      showFrame(0);
    } 
    catch (Exception e) {
      System.err.println("Gif: could not read " + theFilename);
      e.printStackTrace();
    }
    theApplet.registerMethod("pre", this);
  }

  private static IIOMetadataNode child(Object theNode, String theName) {
    return (IIOMetadataNode)((IIOMetadataNode)theNode).getElementsByTagName(theName).item(0);
  }

  public void play() {
    playing = true;
    nextFrameAt = applet.millis() + delays.get(frame);
  }

  public void pre() {
    if (playing && frames.size() > 1 && applet.millis() >= nextFrameAt) {
      showFrame((frame + 1) % frames.size());
      nextFrameAt = applet.millis() + delays.get(frame);
    }
  }

  private void showFrame(int theFrame) {
    frame = theFrame;
    loadPixels();
    System.arraycopy(frames.get(frame), 0, pixels, 0, pixels.length);
    updatePixels();
  }
}
