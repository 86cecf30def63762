package app.consent;

import com.google.android.gms.internal.measurement.r2_2;

public class ConsentBridge {
    private final r2_2 measurement;

    public ConsentBridge(r2_2 measurement) {
        this.measurement = measurement;
    }

    public final void setCollectionEnabled(boolean enabled) {
        this.measurement.d(enabled);
    }

}
