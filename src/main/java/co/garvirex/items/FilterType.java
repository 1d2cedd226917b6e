/*
 * Lists the image filter kinds as constants, with NONE meaning no filter.
 */
package co.garvirex.items;

public enum FilterType {
  NONE, MULTIPLY, WALDEN, CRAYON, FRESH, PIXELIZE, CHROMATIC, NOISE_WARP, MAPPING, BRANNAN
}
