package app.favorites;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.Station;

/**
 * The station chosen on the stations screen (null when the list shows none), shared across the
 * activity: the stations screen sets it, the pump screen follows it (favourite state, pumps and
 * charging points).
 */
public class FavoriteStationsViewModel extends ViewModel {
    private final MutableLiveData<Station> favoriteStations = new MutableLiveData<>();

    public void setStation(Station station) {
        favoriteStations.setValue(station);
    }

    public LiveData<Station> getFavoriteStations() {
        return favoriteStations;
    }
}
