/*
 * Three fixed int constants, held as compile-time values for other code to reference.
 */
package resources;

/**
 * Resource identifiers.
 */
public final class ResourceIds {
    public static final int firstId = 2130968625;
    public static final int secondId = 2130969174;
    public static final int thirdId = 2130969393;
}
