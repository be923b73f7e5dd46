package app.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A station as a marker the map clusters: placed at the station's coordinates, titled with its name.
 */
public class StationClusterItem implements ClusterItem {
    private final Station station;

    public StationClusterItem(Station station) {
        this.station = station;
    }

    public Station getStation() {
        return station;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(station.getLatitude(), station.getLongitude());
    }

    @Override
    public String getTitle() {
        return station.getName();
    }

    @Override
    public String getSnippet() {
        return station.getCity();
    }
}
