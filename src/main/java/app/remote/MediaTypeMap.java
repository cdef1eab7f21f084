/*
 * Declares an empty final class that has no members.
 */
package app.remote;

final public class MediaTypeMap {

}
