/* Stand-in for the controlP5 library: a text that takes no input, wrapped within its size if multiline. */
package controlP5;

import processing.core.PApplet;

public class Textlabel extends Controller<Textlabel> {
  boolean multiline;

  Textlabel(ControlP5 cp5, String name) {
    super(cp5, name);
    caption.set("");
  }

  public Textlabel setText(String text) { caption.set(text); return this; }
  public Textlabel setMultiline(boolean multiline) { this.multiline = multiline; return this; }

  /** The stand-in draws with the sketch's default font only. */
  public Textlabel setFont(int font) {
    return this;
  }

  boolean inside(float mx, float my) {
    return false;
  }

  void draw(PApplet p) {
    fill(p, TEXT);
    p.textAlign(PApplet.LEFT, PApplet.TOP);
    if (multiline) {
      p.text(caption.text, x, y, w, h);
    } else {
      p.text(caption.text, x, y);
    }
  }
}
