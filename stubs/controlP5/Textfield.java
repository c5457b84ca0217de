/* Stand-in for the controlP5 library: a one-line text field with its label under it. */
package controlP5;

import processing.core.PApplet;

public class Textfield extends Controller<Textfield> {
  String text = "";

  Textfield(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  public Textfield setFocus(boolean focus) {
    cp5.focus = focus ? this : null;
    return this;
  }

  public String getText() {
    return text;
  }

  void type(char key) {
    if (key == PApplet.BACKSPACE) {
      text = text.substring(0, Math.max(0, text.length() - 1));
    } else if (key >= ' ' && key != PApplet.DELETE && key != PApplet.CODED) {
      text += key;
    } else {
      // Enter is ignored here, while controlP5's Textfield submits its text on Enter.
      return;
    }
    cp5.changed(this, false);
  }

  void draw(PApplet p) {
    p.stroke(cp5.focus == this ? ACTIVE : FORE);
    fill(p, BACK);
    p.rect(x, y, w, h);
    fill(p, TEXT);
    new Label(text + (cp5.focus == this ? "_" : ""), 0).draw(p, x, y, w, h);
    caption.draw(p, x - 4, y + h, w, 16);
  }

  void press(float mx, float my) {
    setFocus(true);
  }
}
