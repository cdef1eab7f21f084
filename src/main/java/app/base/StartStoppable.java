/*
 * Lifecycle contract with a paired start call and stop call.
 */
package app.base;

public interface StartStoppable {

  void start();

  void stop();
}
