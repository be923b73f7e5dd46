package app.station.select;

import java.util.ArrayList;

import app.model.ChargingPoint;

/**
 * Receives the results of the charging requests (ChargingRequests). Screens that only list
 * charging points leave the start and stop results to their defaults.
 */
public interface ChargingView {
    boolean isActive();

    /**
     * Called with null when the charging points could not be fetched.
     */
    void onChargingPointsLoaded(ArrayList<ChargingPoint> chargingPoints);

    /** A remote start (OICP) was authorised and charging runs as this transaction. */
    default void onChargingStarted(String transactionGuid) { }

    default void onStartChargingError(String message) { }

    /** The selected EVSE (OCHP) was reserved under this direct id. */
    default void onDirectIdReceived(String directId) { }

    default void showSelectEvseFailure(String message) { }

    /** Charging started with the direct id. */
    default void openChargingPoint() { }

    default void showChargingStartFailure(String message) { }

    default void onChargingStopped() { }

    default void onStopChargingFailed(String message) { }

    default void onRemoteStopSucceeded() { }

    default void onRemoteStopFailed(String message) { }
}
