/*
 * A single-result callback whose error hook is empty by default, so a failure is dropped unless
 * the receiver overrides it.
 */
package com.norvario.core.transactions;

/**
 * Receives the result of an asynchronous job (a download, a parse, a dialog choice).
 * {@link #error(String)} is called instead of {@link #receive(Object)} when the job fails;
 * receivers that have nothing to do on failure need not override it.
 */
public interface ReturnDelegate<T> {
    void receive(T value);

    default void error(String error) {
    }
}
