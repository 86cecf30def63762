/*
 * Stand-in for the data collection change event of a library not served here (Firebase): a plain
 * stand-in with only the member the code reads.
 */
package core;

public final class DataCollectionChange {
    public final boolean enabled;

    public DataCollectionChange(boolean enabled) {
        this.enabled = enabled;
    }
}
