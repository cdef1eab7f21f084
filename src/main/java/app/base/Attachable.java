/*
 * Lets an object receive a reference to its counterpart through attach.
 */
package app.base;

public interface Attachable<T> {

  void attach(T t);

}
