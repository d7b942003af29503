package callback;

/**
 * Callback handed to ResultHandler.handle; deliver passes null for it.
 */
public interface ResultCallback {
}
