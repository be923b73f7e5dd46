package app.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import app.model.Station;

public class ResponseParser {

    /**
     * Reads a JSON array of stations; null when the text is not one. Distances are set from the
     * stored user location.
     */
    public static ArrayList<Station> parseStations(Context context, String json) {
        try {
            ArrayList<Station> stations = new Gson().fromJson(json, new TypeToken<ArrayList<Station>>() { }.getType());
            if (stations != null) {
                updateStations(context, stations);
            }
            return stations;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Gives every station a distance and a name, so that they can be compared: an unknown
     * distance sorts last.
     */
    public static void prepareStations(ArrayList<Station> stations) {
        for (Station station : stations) {
            if (station.getDistance() == null) {
                station.setDistance(Double.MAX_VALUE);
            }
            if (station.getName() == null) {
                station.setName("");
            }
        }
    }

    /**
     * Sets each station's distance from the user's stored location (user_latitude,
     * user_longitude); without a stored location the distances stay as they are.
     */
    public static void updateStations(Context context, ArrayList<Station> stations) {
        String latitude = Preferences.getString(context, "user_latitude");
        String longitude = Preferences.getString(context, "user_longitude");
        if (latitude.isEmpty() || longitude.isEmpty()) {
            return;
        }
        double lat = Double.parseDouble(latitude);
        double lng = Double.parseDouble(longitude);
        for (Station station : stations) {
            station.setDistance(DistanceUtils.distanceKm(lat, lng, station.getLatitude(), station.getLongitude()));
        }
    }
}
