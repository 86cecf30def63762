/*
 * Stand-in for the measurement SDK of a library not served here (Play services measurement): a
 * plain stand-in with only the members the code calls. It measures nothing; it only keeps whether
 * collection is enabled.
 */
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

public final class r2_2 {
    public boolean collectionEnabled;

    public static r2_2 q(Context context, String a, String b, String c, Bundle params) {
        return new r2_2();
    }

    public r2_2 n() {
        return this;
    }

    public void d(boolean enabled) {
        collectionEnabled = enabled;
    }
}
