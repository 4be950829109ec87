/*
 * Success and failure callbacks for a job that returns no value.
 */
package com.norvario.core.transactions;

/**
 * The two outcomes of a job that can fail, e.g. verifying or registering a push channel.
 */
public interface FailableDelegate {
    void onSuccess();

    void onFailure();
}
