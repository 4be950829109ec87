/*
 * A callback that takes one argument and returns nothing.
 */
package com.norvario.core.transactions;

/**
 * An action that is handed one value when it runs (a picked image's Uri, a progress count,
 * the feature an extension opens).
 */
public interface ValueDelegate<T> {
    void execute(T value);
}
