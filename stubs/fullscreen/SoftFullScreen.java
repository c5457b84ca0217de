/*
 * Stand-in for the `fullscreen` library, which no reachable registry serves. It holds only what
 * the sketch calls: the sketch's window covers the whole screen at 0,0 with no title bar or border.
 */
package fullscreen;

import java.awt.Frame;

import processing.core.PApplet;

public class SoftFullScreen {
  PApplet sketch;

  public SoftFullScreen(PApplet sketch) {
    this.sketch = sketch;
  }

  /** Called from setup(), before the window is shown; runSketch then shows it at this size. */
  public void enter() {
    Frame frame = sketch.frame;
    if (frame == null) {
      return;
    }
    frame.dispose(); // a window may only lose its border while it has no native peer
    frame.setUndecorated(true);
    frame.setBounds(0, 0, sketch.displayWidth, sketch.displayHeight);
  }
}
