/*
 * Stand-in for the controlP5 library: a control's caption, or one item of a list, checkbox or
 * radio button.
 */
package controlP5;

import processing.core.PApplet;

public class Label {
  String text;
  float value;
  boolean active, hidden;
  int alignX = PApplet.LEFT;
  /** Kept for the caller; the stand-in centres every label vertically. */
  public int marginTop;

  Label(String text, float value) {
    this.text = text;
    this.value = value;
  }

  public Label set(String text) { this.text = text; return this; }
  public String getText() { return text; }
  public Label hide() { hidden = true; return this; }
  public Label style() { return this; }

  /** Only the horizontal alignment is kept: labels are always centred vertically. */
  public Label align(int alignX, int alignY) {
    this.alignX = alignX;
    return this;
  }

  void draw(PApplet p, float x, float y, float w, float h) {
    if (!hidden) {
      p.textAlign(alignX, PApplet.CENTER);
      p.text(text, alignX == PApplet.CENTER ? x + w / 2 : x + 4, y + h / 2);
    }
  }
}
