/*
 * Stand-in for the drop (SDrop) library: hears drags entering and leaving its target area and
 * files dropped inside it.
 */
package drop;

public abstract class DropListener {
  int targetX, targetY, targetWidth, targetHeight;
  boolean inside;

  public void setTargetRect(int theX, int theY, int theWidth, int theHeight) {
    targetX = theX;
    targetY = theY;
    targetWidth = theWidth;
    targetHeight = theHeight;
  }

  boolean contains(int theX, int theY) {
    return theX >= targetX && theX < targetX + targetWidth && theY >= targetY && theY < targetY + targetHeight;
  }

  public void dropEnter() {
  }

  public void dropLeave() {
  }

  public void dropEvent(DropEvent theEvent) {
  }
}
