/*
 * Three orientation choices, automatic, portrait or landscape, as plain enum constants.
 */
package adtypes;

public enum ScreenOrientation {
    AUTO,
    PORTRAIT,
    LANDSCAPE
}
