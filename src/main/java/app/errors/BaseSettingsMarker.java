/*
 * Empty abstract base class with no members, state or behavior.
 */
package app.errors;

public abstract class BaseSettingsMarker {};
