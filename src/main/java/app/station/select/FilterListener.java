package app.station.select;

import java.util.ArrayList;

import app.model.Station;

/**
 * Receives the stations found for a product or around a location. type is the caller's search
 * type, or "empty_list" when nothing was found; stations is null when the answer could not be read.
 */
public interface FilterListener {
    void onStationsByProduct(ArrayList<Station> stations, String type);
}
