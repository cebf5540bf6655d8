package unnamed;

/**
 * The states of a lifecycle, in order.
 */
public enum m8 {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
