/*
 * Contract for something that reports whether it is active and can be released.
 */
package app.base;

public interface Host {
  boolean isActive();

  void release();
}
