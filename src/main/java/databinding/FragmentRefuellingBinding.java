/*
 * Shows the chosen station's name and a pump label in two text views. setStation and setPump store
 * their object and call invalidateAll, which sets the dirty flag and requests a rebind.
 * executeBindings then clears the flag and writes both texts from whatever objects are stored at
 * that moment.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.polsat.stacjeneso.R;

import app.model.Pump;
import app.model.Station;

/**
 * What the data binding compiler generates for layout fragment_refuelling (written by hand, Maven has no
 * binding compiler): the station's name and the pump's number.
 */
public class FragmentRefuellingBinding extends ViewDataBinding {
    private final TextView stationNameRefTv;
    private final TextView pumpNumberRefTv;
    private Station station;
    private Pump pump;
    /**
     * Starts true so hasPendingBindings reports work before the first pass. It is read and written
     * only under this object's monitor.
     */
    private boolean dirty = true;

    public FragmentRefuellingBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        stationNameRefTv = root.findViewById(R.id.station_name_ref_tv);
        pumpNumberRefTv = root.findViewById(R.id.pump_number_ref_tv);
        setRootTag(root);
    }

    public void setStation(Station station) {
        this.station = station;
        invalidateAll();
    }

    public void setPump(Pump pump) {
        this.pump = pump;
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirty = false;
        }
        // A null station sets the text to null, which empties the view instead of leaving an
        // earlier name.
        stationNameRefTv.setText(station != null ? station.getName() : null);
        // Joins the pump_name string, a space and the number. If that string read "Pump" and the
        // number were 3, the view would show "Pump 3". A null pump empties the view.
        pumpNumberRefTv.setText(pump != null ? getRoot().getResources().getString(R.string.pump_name) + " " + pump.getNumber() : null);
    }

    @Override
    public synchronized boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // No variable ids are recognised, so the station and pump arrive only through setStation
        // and setPump.
        return false;
    }
}
