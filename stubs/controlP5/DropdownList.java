/*
 * Stand-in for the controlP5 library: a list whose bar sits just above its position and shows the
 * selected item, or the caption. The bar opens and closes it; an item click selects that item,
 * closes the list and calls the sketch's controlEvent.
 */
package controlP5;

import processing.core.PApplet;

public class DropdownList extends Controller<DropdownList> {
  int barHeight = 10, itemHeight = 10, index = -1;
  boolean open;

  DropdownList(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  public DropdownList setBarHeight(int barHeight) { this.barHeight = barHeight; return this; }
  public DropdownList setItemHeight(int itemHeight) { this.itemHeight = itemHeight; return this; }
  public Label getItem(int index) { return items.get(index); }

  public DropdownList setIndex(int index) {
    this.index = index;
    value = items.get(index).value;
    return this;
  }

  /** How many items show: none while closed, else as many as fit in its height. */
  int shown() {
    return open ? Math.min(items.size(), h / itemHeight) : 0;
  }

  boolean onTop() {
    return open;
  }

  boolean inside(float mx, float my) {
    return mx >= x && mx < x + w && my >= y - barHeight && my < y + shown() * itemHeight;
  }

  void draw(PApplet p) {
    p.noStroke();
    fill(p, BACK);
    p.rect(x, y - barHeight, w, barHeight);
    fill(p, TEXT);
    (index < 0 ? caption : items.get(index)).draw(p, x, y - barHeight, w, barHeight);
    for (int i = 0; i < shown(); i++) {
      fill(p, i == index ? ACTIVE : FORE);
      p.rect(x, y + i * itemHeight, w, itemHeight - 1);
      fill(p, TEXT);
      items.get(i).draw(p, x, y + i * itemHeight, w, itemHeight);
    }
  }

  void press(float mx, float my) {
    if (my < y) {
      open = !open;
      return;
    }
    setIndex((int) ((my - y) / itemHeight));
    open = false;
    cp5.changed(this, false);
  }
}
