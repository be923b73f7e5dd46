/*
 * Lists fuel entries by name in an AdapterView, using a row layout the caller picks. setItems
 * replaces the list and refreshes the view. indexOfId maps an entry's id back to its position.
 */
package app.stations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.polsat.stacjeneso.R;

import java.util.List;

import app.model.FuelPrice;

public class FuelTypeAdapter extends BaseAdapter {

    private List<FuelPrice> items;
    private LayoutInflater inflater;
    private int layoutResId;

    public FuelTypeAdapter(Context context, int layoutResId) {
        inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    /**
     * Scans in order and returns the first match. It returns -1 when no entry has the id, or when
     * no list is set, because getCount is then 0.
     */
    public int indexOfId(String id) {
        for (int i = 0; i < getCount(); i++) {
            if (items.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public FuelPrice getItem(int position) {
        return items.get(position);
    }

    public void setItems(List<FuelPrice> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }

        return items.size();
    }

    /**
     * Every row reports id 0, so rows are told apart by position only.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return createItemView(position, viewGroup);
    }

    /**
     * Inflates a fresh row per call instead of reusing the recycled view, and sets only the name.
     */
    private View createItemView(int position, ViewGroup parent) {
        View view = inflater.inflate(layoutResId, parent, false);

        TextView nameTextView = view.findViewById(R.id.fuel_type_name);
        nameTextView.setText(getItem(position).getName());

        return view;
    }
}
