/*
 * Stand-in for the drop (SDrop) library: takes files dragged onto the applet's window (AWT drag
 * and drop). The applet's dropEvent(DropEvent) hears every drop, a DropListener those inside its
 * target area.
 */
package drop;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class SDrop {
  private final PApplet applet;
  private final List<DropListener> listeners = new ArrayList<DropListener>();

  public SDrop(PApplet theApplet) {
    applet = theApplet;
    new DropTarget((Component)theApplet.getSurface().getNative(), DnDConstants.ACTION_COPY, new DropTargetAdapter() {
      @Override
      public void dragEnter(DropTargetDragEvent e) {
        track(e.getLocation());
      }

      @Override
      public void dragOver(DropTargetDragEvent e) {
        track(e.getLocation());
      }

      @Override
      public void dragExit(DropTargetEvent e) {
        track(null);
      }

      @Override
      public void drop(DropTargetDropEvent e) {
        track(null);
        e.acceptDrop(DnDConstants.ACTION_COPY);
        try {
          @SuppressWarnings("unchecked")
          List<File> files = (List<File>)e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
          for (File f : files)
            dropped(new DropEvent(f), e.getLocation());
          e.dropComplete(true);
        } 
        catch (Exception ex) {
          ex.printStackTrace();
          e.dropComplete(false);
        }
      }
    });
  }

  public void addDropListener(DropListener theListener) {
    listeners.add(theListener);
  }

  private void track(Point thePoint) {
    for (DropListener l : listeners) {
      boolean inside = thePoint != null && l.contains(thePoint.x, thePoint.y);
      if (inside && !l.inside)
        l.dropEnter();
      else if (!inside && l.inside)
        l.dropLeave();
      l.inside = inside;
    }
  }

  private void dropped(DropEvent theEvent, Point thePoint) {
    try {
      Method m = applet.getClass().getMethod("dropEvent", DropEvent.class);
      m.invoke(applet, theEvent);
    } 
    catch (NoSuchMethodException e) {
      // the applet does not want every drop
    } 
    catch (Exception e) {
      e.printStackTrace();
    }
    for (DropListener l : listeners) {
      if (l.contains(thePoint.x, thePoint.y))
        l.dropEvent(theEvent);
    }
  }
}
