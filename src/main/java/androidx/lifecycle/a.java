package androidx.lifecycle;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import unnamed.m8;
import unnamed.n8;

/**
 * The lifecycle registry that its owner moves: c is the current state, and setCurrentState tells
 * every observer of the new one.
 */
public final class a extends n8 {
    public m8 c = m8.INITIALIZED;
    private final CopyOnWriteArrayList<Consumer<m8>> observers = new CopyOnWriteArrayList<>();

    @Override
    public void addObserver(Consumer<m8> observer) {
        observers.add(observer);
        observer.accept(c);
    }

    @Override
    public void removeObserver(Consumer<m8> observer) {
        observers.remove(observer);
    }

    public void setCurrentState(m8 state) {
        c = state;
        for (Consumer<m8> observer : observers) {
            observer.accept(state);
        }
    }
}
