/*
 * Like Delegate, but execute may throw any checked exception to its caller.
 */
package com.norvario.core.transactions;

/**
 * An action that may throw; the caller decides what a failure means (e.g. a retry).
 */
public interface ThrowableDelegate {
    void execute() throws Exception;
}
