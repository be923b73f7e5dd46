/*
 * Shows vehicle products as a list of icons loaded from URLs and passes a tapped product to the
 * listener. The constructor sorts the given list in place by name, ignoring case, before storing
 * it. The caller's list is therefore reordered too and must not be null. Rows follow that sorted
 * order.
 */
package app.stations;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.polsat.stacjeneso.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.model.VehicleProduct;

public class VehicleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final OnVehicleClickListener listener;
    private ArrayList<VehicleProduct> items;

    public VehicleAdapter(OnVehicleClickListener listener, ArrayList<VehicleProduct> items) {
        this.listener = listener;
        // Collections.sort is stable, so products whose names compare equal keep their given
        // order.
        Collections.sort(items, new VehicleNameComparator());
        this.items = items;
    }

    public interface OnVehicleClickListener
    {
        void onVehicleClick(VehicleProduct product);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_product_layout, parent, false);
        return new VehicleHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((VehicleHolder) holder).bindVehicle(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    private class VehicleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;

        private VehicleHolder(@NonNull View view) {
            super(view);
            view.setOnClickListener(this);
            iconView = view.findViewById(R.id.vehicle_icon);
        }

        /**
         * Picasso loads the image off the main thread and scales it to fit inside the view without
         * cropping. fit needs the view's size, so the load waits until the view is laid out.
         */
        private void bindVehicle(VehicleProduct vehicle) {
            Picasso.get()
                    .load(vehicle.getIconUrl())
                    .fit()
                    .centerInside()
                    .into(iconView);
        }

        @Override
        public void onClick(View view) {
            // Takes the product at the holder's adapter position when the tap happens.
            listener.onVehicleClick(items.get(getAdapterPosition()));
        }
    }

    private class VehicleNameComparator implements Comparator<VehicleProduct> {

        @Override
        public int compare(VehicleProduct p1, VehicleProduct p2) {
            // For example, "bus" sorts before "Car". A null name throws here.
            return p1.getName().compareToIgnoreCase(p2.getName());
        }
    }
}
