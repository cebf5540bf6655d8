package unnamed;

import java.util.function.Consumer;

/**
 * A lifecycle: each observer is told of the state it holds when added and of every state it
 * moves to after that.
 */
public abstract class n8 {
    public abstract void addObserver(Consumer<m8> observer);

    public abstract void removeObserver(Consumer<m8> observer);
}
