/*
 * Stand-in for the measurement SDK of a library not served here (Play services measurement): a
 * plain stand-in with only the members the code calls. It measures nothing; it only keeps whether
 * collection is enabled.
 */
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

public final class MeasurementSdk {
    public boolean collectionEnabled;

    public static MeasurementSdk getInstance(Context context, String origin, String appId,
            String appIdOrigin, Bundle params) {
        return new MeasurementSdk();
    }

    public MeasurementSdk getSdk() {
        return this;
    }

    public void setCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
