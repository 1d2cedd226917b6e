/*
 * Two values for screen orientation: portrait or landscape.
 */
package co.garvirex;

public enum Orientation {
    PORTRAIT,

    LANDSCAPE
}
