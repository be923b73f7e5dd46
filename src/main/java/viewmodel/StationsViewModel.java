package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import app.model.Station;

/**
 * Activity-wide station state shared by the list and the map: the stations last loaded (kept to show the
 * list again without a new lookup) and the ones the list shows now, which the map draws.
 */
public class StationsViewModel extends ViewModel {
    private boolean loaded;
    private boolean hasStations;
    private ArrayList<Station> stations;
    private final MutableLiveData<ArrayList<Station>> displayedStations = new MutableLiveData<>();
    // The stations screen checks for a news banner each time its view is made.
    private final MutableLiveData<Boolean> newsEvent = new MutableLiveData<>(true);

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public List<Station> getStations() {
        return stations;
    }

    public void setStations(ArrayList<Station> stations) {
        this.stations = stations;
    }

    public LiveData<ArrayList<Station>> getDisplayedStations() {
        return displayedStations;
    }

    public void setDisplayedStations(ArrayList<Station> stations) {
        displayedStations.setValue(stations);
    }

    public void setHasStations(boolean hasStations) {
        this.hasStations = hasStations;
    }

    public LiveData<Boolean> getNewsEvent() {
        return newsEvent;
    }
}
