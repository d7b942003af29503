package events;

/**
 * Hands an event on to whoever subscribed to its type.
 */
public interface EventPublisher {
    void publish(Event<?> event);
}
