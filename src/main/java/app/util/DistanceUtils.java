package app.util;

import java.util.ArrayList;

import app.model.Station;

public class DistanceUtils {

    /**
     * Radius in kilometres of the nearby-station search, within which saved stations still count
     * as near.
     */
    public static final double NEARBY_RANGE_KM = 100;

    /**
     * Great-circle distance in kilometres.
     */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The stations within NEARBY_RANGE_KM of the given point.
     */
    public static ArrayList<Station> stationsInRange(double latitude, double longitude, ArrayList<Station> stations) {
        ArrayList<Station> inRange = new ArrayList<>();
        for (Station station : stations) {
            if (distanceKm(latitude, longitude, station.getLatitude(), station.getLongitude()) <= NEARBY_RANGE_KM) {
                inRange.add(station);
            }
        }
        return inRange;
    }
}
