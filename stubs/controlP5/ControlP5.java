/*
 * Stand-in for the controlP5 library, which no reachable registry serves. It holds only what the
 * sketch calls: it makes the controls, draws them over the sketch after each frame, and hands the
 * sketch's mouse and key events to them. Events arrive on the sketch's animation thread.
 */
package controlP5;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class ControlP5 {
  final PApplet papplet;
  final ArrayList<Controller<?>> controllers = new ArrayList<Controller<?>>();
  Textfield focus;
  Controller<?> pressed;

  public ControlP5(PApplet papplet) {
    this.papplet = papplet;
    papplet.registerMethod("draw", this);
    papplet.registerMethod("mouseEvent", this);
    papplet.registerMethod("keyEvent", this);
  }

  /** The stand-in draws with the sketch's default font only. */
  public void setFont(int font) {
  }

  <C extends Controller<?>> C add(C controller) {
    controllers.add(controller);
    return controller;
  }

  public Button addButton(String name) { return add(new Button(this, name)); }
  public Textfield addTextfield(String name) { return add(new Textfield(this, name)); }
  public CheckBox addCheckBox(String name) { return add(new CheckBox(this, name)); }
  public Textlabel addTextlabel(String name) { return add(new Textlabel(this, name)); }
  public RadioButton addRadioButton(String name) { return add(new RadioButton(this, name)); }
  public Slider addSlider(String name) { return add(new Slider(this, name)); }
  public DropdownList addDropdownList(String name) { return add(new DropdownList(this, name)); }

  public Controller<?> get(String name) {
    for (Controller<?> c : controllers) {
      if (c.name.equals(name)) {
        return c;
      }
    }
    return null;
  }

  public Controller<?> getController(String name) { return get(name); }
  public Controller<?> getGroup(String name) { return get(name); }

  /** Removing the sketch removes every control made for it. */
  public void remove(Object owner) {
    if (owner == papplet) {
      controllers.clear();
      focus = null;
      pressed = null;
    }
  }

  /** A copy of the controls from bottom to top: open lists come last, over the rest. */
  ArrayList<Controller<?>> stack() {
    ArrayList<Controller<?>> all = new ArrayList<Controller<?>>(controllers);
    Collections.sort(all, (a, b) -> Boolean.compare(a.onTop(), b.onTop()));
    return all;
  }

  public void draw() {
    papplet.pushStyle();
    papplet.textSize(10);
    for (Controller<?> c : stack()) {
      if (c.visible) {
        c.draw(papplet);
      }
    }
    papplet.popStyle();
  }

  public void mouseEvent(MouseEvent e) {
    if (e.getAction() == MouseEvent.DRAG && pressed instanceof Slider) {
      pressed.press(e.getX(), e.getY());
    }
    if (e.getAction() != MouseEvent.PRESS) {
      return;
    }
    pressed = null;
    ArrayList<Controller<?>> all = stack();
    for (int i = all.size() - 1; i >= 0; i--) {
      Controller<?> c = all.get(i);
      if (c.visible && !c.locked && c.inside(e.getX(), e.getY())) {
        pressed = c;
        c.press(e.getX(), e.getY());
        return;
      }
    }
  }

  public void keyEvent(KeyEvent e) {
    if (e.getAction() == KeyEvent.TYPE && focus != null) {
      focus.type(e.getKey());
    }
  }

  /** A control that changed calls the sketch's method of its own name where named, then controlEvent. */
  void changed(Controller<?> c, boolean named) {
    if (named) {
      call(c.name, c.value);
    }
    call("controlEvent", new ControlEvent(c));
  }

  /** Calls the sketch's public method of that name, if it has one, with the argument it takes. */
  void call(String name, Object arg) {
    for (Method m : papplet.getClass().getMethods()) {
      Class<?>[] types = m.getParameterTypes();
      if (!m.getName().equals(name) || types.length > 1) {
        continue;
      }
      try {
        if (types.length == 0) {
          m.invoke(papplet);
        } else if (types[0] == int.class && arg instanceof Float) {
          m.invoke(papplet, (int) (float) (Float) arg);
        } else if (types[0] == float.class && arg instanceof Float || types[0].isInstance(arg)) {
          m.invoke(papplet, arg);
        } else {
          continue;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return;
    }
  }
}
