package app.station.select;

import java.util.ArrayList;

import app.model.Station;

/**
 * Receives the results of the station requests (StationService). A null list means the request
 * failed.
 */
public interface StationSelectionListener {
    boolean isActive();

    void showStationDetails(ArrayList<Station> stations);

    void showNearbyStations(ArrayList<Station> stations);

    /**
     * Called with null when the stations by product could not be fetched.
     */
    void showProductStations(ArrayList<Station> stations);

    /**
     * ppoiId and providerId are null when the station has no matching PACE point of interest.
     */
    void showPpoiCheck(Station station, String ppoiId, String providerId);

    void showPinResult(boolean isMatch);

    void showPinError(String message);
}
