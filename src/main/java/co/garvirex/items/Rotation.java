/*
 * Lists four rotation states: NORMAL plus 90, 180 and 270.
 */
package co.garvirex.items;

public enum Rotation {

  NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;
}
