/*
 * Stand-in for the controlP5 library: what every control shares. Plain rectangles, the sketch's
 * default font; a locked control is drawn dimmed.
 */
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;

public class Controller<T extends Controller<T>> {
  static final int BACK = 0xff003652, FORE = 0xff00698c, ACTIVE = 0xff08a2cf, TEXT = 0xffffffff;

  final ControlP5 cp5;
  final String name;
  final Label caption;
  final ArrayList<Label> items = new ArrayList<Label>();
  float x, y, value;
  int w = 10, h = 10;
  boolean visible = true, locked;

  Controller(ControlP5 cp5, String name) {
    this.cp5 = cp5;
    this.name = name;
    caption = new Label(name, 0);
  }

  @SuppressWarnings("unchecked")
  T me() {
    return (T) this;
  }

  public T setPosition(float x, float y) { this.x = x; this.y = y; return me(); }
  public T setSize(int w, int h) { this.w = w; this.h = h; return me(); }
  public T setCaptionLabel(String text) { caption.set(text); return me(); }
  public T setLabel(String text) { return setCaptionLabel(text); }
  public Label getCaptionLabel() { return caption; }
  public Label captionLabel() { return caption; }
  public T setVisible(boolean visible) { this.visible = visible; return me(); }
  public T lock() { locked = true; return me(); }
  public T unlock() { locked = false; return me(); }
  /**
   * Only stores the value; controlP5's setValue also broadcasts the change to controlEvent and to
   * the sketch's method named after the control.
   */
  public T setValue(float value) { this.value = value; return me(); }
  public float getValue() { return value; }

  public void remove() {
    cp5.controllers.remove(this);
  }

  /** Items are boxes of w by h, one under the other, each with its label beside it. */
  public T addItem(String text, float value) {
    items.add(new Label(text, value));
    return me();
  }

  boolean inside(float mx, float my) {
    return mx >= x && mx < x + w && my >= y && my < y + Math.max(h, items.size() * (h + 1));
  }

  Label itemAt(float my) {
    return items.get(Math.min(items.size() - 1, (int) ((my - y) / (h + 1))));
  }

  void fill(PApplet p, int colour) {
    p.fill(locked ? (colour & 0xffffff) | 0x55000000 : colour);
  }

  void drawItems(PApplet p) {
    p.noStroke();
    for (int i = 0; i < items.size(); i++) {
      Label item = items.get(i);
      fill(p, item.active ? ACTIVE : BACK);
      p.rect(x, y + i * (h + 1), w, h);
      fill(p, TEXT);
      item.draw(p, x + w, y + i * (h + 1), 0, h);
    }
  }

  boolean onTop() {
    return false;
  }

  void draw(PApplet p) {
  }

  void press(float mx, float my) {
  }
}
