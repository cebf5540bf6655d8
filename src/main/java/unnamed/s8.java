package unnamed;

/**
 * A lifecycle owner.
 */
public interface s8 {
    n8 getLifecycle();
}
