/*
 * Thin wrapper that passes collection-enabled changes on to the MeasurementSdk it was built with.
 */
package app.consent;

import com.google.android.gms.internal.measurement.MeasurementSdk;

public class ConsentBridge {
    private final MeasurementSdk measurement;

    public ConsentBridge(MeasurementSdk measurement) {
        this.measurement = measurement;
    }

    public final void setCollectionEnabled(boolean enabled) {
        this.measurement.setCollectionEnabled(enabled);
    }

}
