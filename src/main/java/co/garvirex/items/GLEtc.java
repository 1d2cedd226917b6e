/*
 * Holds shared integer constants for textures: zero for no texture, plus the external OES target.
 */
package co.garvirex.items;

public class GLEtc {

  public static final int NO_TEXTURE = 0;
  public static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
}
