/*
 * The plain callback type: one call, with no arguments and no result.
 */
package com.norvario.core.transactions;

/**
 * An action to run later: a click, a retry, the step after a download.
 */
public interface Delegate {
    void execute();
}
