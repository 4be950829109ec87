/*
 * Callbacks for a location fix, given as latitude and longitude, or for no fix being found.
 */
package com.norvario.core.transactions;

/**
 * Told about the device's location by LocationCoordinator.
 */
public interface LocationUpdateDelegate {
    void onLocationChanged(double lat, double lon);

    void onLocationNotFound();
}
