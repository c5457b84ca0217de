/*
 * Stand-in for the controlP5 library: a horizontal slider showing its value; pressing or dragging
 * takes the value from the pointer across its width and calls the sketch's method of its name.
 */
package controlP5;

import processing.core.PApplet;

public class Slider extends Controller<Slider> {
  float min = 0, max = 1;

  Slider(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  public Slider setRange(float min, float max) {
    this.min = min;
    this.max = max;
    return this;
  }

  void draw(PApplet p) {
    p.noStroke();
    fill(p, BACK);
    p.rect(x, y, w, h);
    fill(p, FORE);
    p.rect(x, y, w * (value - min) / (max - min), h);
    fill(p, TEXT);
    new Label(String.valueOf((int) value), 0).draw(p, x, y, w, h);
    caption.draw(p, x + w, y, 0, h);
  }

  void press(float mx, float my) {
    value = PApplet.constrain(min + (mx - x) / w * (max - min), min, max);
    cp5.changed(this, true);
  }
}
