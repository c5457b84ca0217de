/*
 * Stand-in for the controlP5 library: items of which at most one is active. Its value is the active
 * item's value, or -1 when none is; each change calls the sketch's method of its name with it.
 */
package controlP5;

import processing.core.PApplet;

public class RadioButton extends Controller<RadioButton> {
  RadioButton(ControlP5 cp5, String name) {
    super(cp5, name);
    value = -1;
  }

  public RadioButton activate(int index) {
    for (Label item : items) {
      item.active = false;
    }
    items.get(index).active = true;
    value = items.get(index).value;
    cp5.changed(this, true);
    return this;
  }

  void draw(PApplet p) {
    drawItems(p);
  }

  /** A click on the active item deactivates it; on another, activates that one alone. */
  void press(float mx, float my) {
    Label item = itemAt(my);
    if (item.active) {
      item.active = false;
      value = -1;
      cp5.changed(this, true);
    } else {
      activate(items.indexOf(item));
    }
  }
}
