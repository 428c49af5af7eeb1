/*
 * Declares an empty abstract class with no members, state or behavior.
 */
package app.errors;

public abstract class PushBase {
}
