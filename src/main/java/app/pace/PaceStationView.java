package app.pace;

import app.model.Station;

/**
 * The screen of a PACE station; PaceStationLoader hands it the station's fresh data.
 */
public interface PaceStationView {
    void showStation(Station station);

    boolean handleBackPress();
}
