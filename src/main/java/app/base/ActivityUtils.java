/*
 * Static hooks for a Host: isEnabled always returns false and configure does nothing.
 */
package app.base;

public final class ActivityUtils {

  public static boolean isEnabled(Host host) {
    return false;
  }

  public static void configure(Host host) {
  }

}
