/*
 * Holds one enabled flag for data collection. The flag comes from a stored preference if there is
 * one, otherwise from the manifest meta-data, otherwise true. The constructor works it out once.
 * setEnabled either stores an explicit value or clears the stored one and re-reads the manifest.
 * applyEnabled publishes a DataCollectionState event only when the flag actually changes.
 */
package app.datacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import compat.ContextUtils;

import config.DataCollectionState;

import events.Event;
import events.EventPublisher;

public class DataCollectionManager {
    private final Context context;

    private final SharedPreferences prefs;

    /**
     * Guarded by the instance lock in getEnabled, setEnabled and applyEnabled.
     */
    private boolean enabled;

    private final EventPublisher publisher;

    public DataCollectionManager(Context context, String storageKey, EventPublisher publisher) {
        this.context = toProtectedContext(context);
        // The preference file name is suffixed with storageKey, so each key keeps its own stored
        // flag. MODE_PRIVATE keeps the file private to the app.
        this.prefs = this.context.getSharedPreferences("com.google.firebase.common.prefs:" + storageKey, Context.MODE_PRIVATE);
        this.publisher = publisher;
        // Must run after context and prefs are assigned, since the lookup reads both; no event is
        // published for this first value.
        this.enabled = this.readStoredEnabled();
    }

    private static Context toProtectedContext(Context context) {
        return ContextUtils.getProtectedContext(context);
    }

    // Falls back to the manifest meta-data when no value has been stored.
    private boolean readStoredEnabled() {
        // The default true passed to getBoolean is never used, because contains has already
        // confirmed that the key exists.
        return this.prefs.contains("firebase_data_collection_default_enabled") ? this.prefs.getBoolean("firebase_data_collection_default_enabled", true) : this.readManifestEnabled();
    }

    private boolean readManifestEnabled() {
        try {
            PackageManager packageManager = this.context.getPackageManager();
            ApplicationInfo applicationInfo;
            // GET_META_DATA requests meta-data; without it metaData is null and the manifest value
            // is never read.
            if (packageManager != null && (applicationInfo = packageManager.getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA)) != null) {
                BaseBundle bundle = applicationInfo.metaData;
                if (bundle != null && bundle.containsKey("firebase_data_collection_default_enabled")) {
                    // Bundle.getBoolean gives false when the stored entry is not a boolean.
                    return applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {}
        // Reached when there is no package manager, no application info, no meta-data, no matching
        // key, or a failed package lookup, so collection defaults to enabled.
        return true;
    }

    private synchronized void applyEnabled(boolean newEnabled) {
        if (this.enabled != newEnabled) {
            this.enabled = newEnabled;
            this.publisher.publish(new Event<>(DataCollectionState.class, new DataCollectionState(newEnabled)));
        }
    }

    public synchronized boolean getEnabled() {
        return this.enabled;
    }

    public synchronized void setEnabled(Boolean value) {
        boolean newEnabled;
        // Example: the manifest says false and the stored value is true. setEnabled(null) removes
        // the key and reads false from the manifest. applyEnabled then flips true to false and
        // publishes once.
        if (value == null) {
            this.prefs.edit().remove("firebase_data_collection_default_enabled").apply();
            newEnabled = this.readManifestEnabled();
        } else {
            newEnabled = Boolean.TRUE.equals(value);
            this.prefs.edit().putBoolean("firebase_data_collection_default_enabled", newEnabled).apply();
        }
        this.applyEnabled(newEnabled);
    }
}
