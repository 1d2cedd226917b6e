/*
 * Two values for choosing the back or the front camera.
 */
package co.garvirex;

public enum CameraFacing {
    BACK,

    FRONT
}
