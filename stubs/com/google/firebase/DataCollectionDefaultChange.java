/*
 * Stand-in for the data collection change event of Firebase common (Firebase): a plain
 * stand-in with only the member the code reads.
 */
package com.google.firebase;

public final class DataCollectionDefaultChange {
    public final boolean enabled;

    public DataCollectionDefaultChange(boolean enabled) {
        this.enabled = enabled;
    }
}
