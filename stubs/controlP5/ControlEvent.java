/*
 * Stand-in for the controlP5 library: what the sketch's controlEvent(ControlEvent) is handed when a
 * control changes.
 */
package controlP5;

public class ControlEvent {
  final Controller<?> controller;

  ControlEvent(Controller<?> controller) {
    this.controller = controller;
  }

  public String getName() { return controller.name; }
  public Controller<?> getGroup() { return controller; }
}
