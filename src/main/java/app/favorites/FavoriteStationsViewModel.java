package app.favorites;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.Station;

/**
 * Activity-wide stream of a station whose favourite state or details changed.
 */
public class FavoriteStationsViewModel extends ViewModel {
    private final MutableLiveData<Station> favoriteStations = new MutableLiveData<>();

    public LiveData<Station> getFavoriteStations() {
        return favoriteStations;
    }
}
