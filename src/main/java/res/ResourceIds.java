package res;

/**
 * Holds a resource ID
 */
public final class ResourceIds {
    /** Resouce ID number */
    public static final int resourceId = 2131296999;
}
