/* Stand-in for the controlP5 library: items that each toggle on a click. */
package controlP5;

import processing.core.PApplet;

public class CheckBox extends Controller<CheckBox> {
  CheckBox(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  public CheckBox activate(int index) {
    items.get(index).active = true;
    return this;
  }

  public boolean getState(int index) {
    return items.get(index).active;
  }

  void draw(PApplet p) {
    drawItems(p);
  }

  void press(float mx, float my) {
    Label item = itemAt(my);
    item.active = !item.active;
    cp5.changed(this, false);
  }
}
