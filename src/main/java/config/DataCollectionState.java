package config;

/**
 * Payload of the event published when the data-collection flag changes.
 */
public final class DataCollectionState {
    public final boolean enabled;

    public DataCollectionState(boolean enabled) {
        this.enabled = enabled;
    }
}
