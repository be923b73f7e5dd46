package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.Station;

/**
 * The station chosen on the stations screen (null when the list shows none), shared across the activity.
 */
public class SelectedStationViewModel extends ViewModel {
    private final MutableLiveData<Station> station = new MutableLiveData<>();

    public void setStation(Station station) {
        this.station.setValue(station);
    }
}
