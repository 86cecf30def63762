/*
 * Keeps one process-wide Analytics object that wraps a measurement SDK in a ConsentBridge, created
 * on the first getInstance call under double-checked locking on the class. For the default
 * Firebase app, the SDK bundle carries the app's data-collection default, and
 * DataCollectionDefaultChange events are forwarded to the stored instance's bridge so later
 * changes reach the SDK.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import app.consent.ConsentBridge;

import com.google.android.gms.internal.measurement.MeasurementSdk;

import com.google.android.gms.common.internal.Preconditions;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;

import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsImpl implements Analytics {
    /**
     * Volatile so that the unlocked first null check in getInstance sees a fully constructed
     * object published by another thread.
     */
    private static volatile Analytics instance;
    final Map values;
    final ConsentBridge bridge;

    AnalyticsImpl(ConsentBridge bridge) {
        Preconditions.checkNotNull(bridge);
        this.bridge = bridge;
        this.values = new ConcurrentHashMap();
    }

    public static Analytics getInstance(FirebaseApp firebaseApp, Context context, Subscriber subscriber) {
        Preconditions.checkNotNull(firebaseApp);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsImpl.class) {
                // Rechecked under the lock so that two racing first calls cannot both create an
                // SDK wrapper.
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.isDefaultApp()) {
                        // The listener runs on the publishing thread and takes the class lock, so
                        // it waits for the assignment below to finish; checkNotNull throws if no
                        // instance exists yet.
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, (snapshot) -> {
                            boolean enabled = ((DataCollectionDefaultChange) snapshot.getPayload()).enabled;
                            synchronized (AnalyticsImpl.class) {
                                ((AnalyticsImpl) Preconditions.checkNotNull(instance)).bridge.setCollectionEnabled(enabled);
                            }

                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
                    }

                    instance = new AnalyticsImpl(new ConsentBridge(MeasurementSdk.getInstance(context, null, null, null, bundle).getSdk()));
                }
            }
        }

        return instance;
    }
}
