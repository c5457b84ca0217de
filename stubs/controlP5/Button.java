/* Stand-in for the controlP5 library: a button; a click calls the sketch's method of its name. */
package controlP5;

import processing.core.PApplet;

public class Button extends Controller<Button> {
  Button(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  void draw(PApplet p) {
    p.noStroke();
    fill(p, FORE);
    p.rect(x, y, w, h);
    fill(p, TEXT);
    caption.draw(p, x, y, w, h);
  }

  void press(float mx, float my) {
    cp5.changed(this, true);
  }
}
