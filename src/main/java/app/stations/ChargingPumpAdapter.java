/*
 * Shows a list of charging points, one row each, with the point's number, a status label coloured
 * by status, and three connector slots whose icons and power text are either active or greyed. The
 * list is held by reference: setItems swaps it and redraws every row, and a null list counts as
 * empty. onBindViewHolder runs bindStatus and then bindConnectors for the row's point. A tap on a
 * row hands the point at that row's adapter position to the listener given to the constructor. The
 * context is used only to resolve colours.
 */
package app.stations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.polsat.stacjeneso.R;

import java.util.ArrayList;

import app.model.ChargingPoint;
import androidx.core.content.ContextCompat;

public class ChargingPumpAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the tapped point. The holder's click handler calls it without a null check, so it
     * must not be null once rows can be tapped.
     */
    private final OnPumpSelectedListener listener;
    /**
     * Kept as the caller's own list, not a copy, so the adapter sees later changes to it but is
     * not notified of them.
     */
    private ArrayList<ChargingPoint> items;
    private Context context;

    public ChargingPumpAdapter(Context context, OnPumpSelectedListener listener, ArrayList<ChargingPoint> items) {
        this.listener = listener;
        this.items = items;
        this.context = context;
    }

    /**
     * Replaces the list and asks for a full redraw; nothing is diffed, so every visible row is
     * bound again.
     */
    public void setItems(ArrayList<ChargingPoint> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Implemented by the caller to react to a tap on a charging point row.
     */
    public interface OnPumpSelectedListener
    {
        void onPumpSelected(ChargingPoint point);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's parameters are applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.charging_pump_layout, parent, false);
        return new ChargingPumpHolder(view);
    }

    /**
     * onCreateViewHolder creates no other holder type, so both casts hold. Status is bound first,
     * then connectors.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ChargingPumpHolder) holder).bindStatus(items.get(position));
        ((ChargingPumpHolder) holder).bindConnectors(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return items == null ? 0 : items.size();
    }

    /**
     * Not static, so it can read the adapter's context, listener and items.
     */
    private class ChargingPumpHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView statusView;
        ImageView type1View;
        ImageView type2View;
        ImageView type3View;
        TextView power1View;
        TextView power2View;
        TextView power3View;

        /**
         * The whole row is the click target. The view lookups run once here and are reused on
         * every bind.
         */
        private ChargingPumpHolder(@NonNull View view) {
            super(view);
            view.setOnClickListener(this);

            titleView = view.findViewById(R.id.charging_pump_title);
            statusView = view.findViewById(R.id.charging_pump_status);
            type1View = view.findViewById(R.id.charging_type1);
            type2View = view.findViewById(R.id.charging_type2);
            type3View = view.findViewById(R.id.charging_type3);
            power1View = view.findViewById(R.id.power_tv_1);
            power2View = view.findViewById(R.id.power_tv_2);
            power3View = view.findViewById(R.id.power_tv_3);
        }

        /**
         * A slot is active when the point's connectors contain any of its names, checked with
         * contains, which is case-sensitive. The icon is set in both branches, so a recycled row
         * never keeps the previous point's icon.
         */
        private void bindConnectors(ChargingPoint point) {
            // Each power text starts in the layout's disabled colour, also in a recycled row.
            power1View.setTextColor(context.getResources().getColor(R.color.connector_disabled_color));
            power2View.setTextColor(context.getResources().getColor(R.color.connector_disabled_color));
            power3View.setTextColor(context.getResources().getColor(R.color.connector_disabled_color));
            if (point.getConnectors().contains("CHAdeMO")) {
                type1View.setImageResource(R.drawable.chademo);
                power1View.setTextColor(context.getResources().getColor(R.color.charging_power_text_color));
            }
            else type1View.setImageResource(R.drawable.chademo_disabled);

            // The second slot accepts any of three names. For example, a point listing only the
            // cable-attached type 2 connector still lights this slot and its power text.
            if(point.getConnectors().contains("Type 2 Outlet") || point.getConnectors().contains("Tesla Connector") ||
                    point.getConnectors().contains("Type 2 Connector (Cable Attached)")) {
                type2View.setImageResource(R.drawable.type_2);
                power2View.setTextColor(context.getResources().getColor(R.color.charging_power_text_color));
            } else type2View.setImageResource(R.drawable.type_2_disabled);

            // The third slot lights for either cable-attached combo plug name. A point with none
            // of the listed names shows all three slots greyed.
            if(point.getConnectors().contains("CCS Combo 2 Plug (Cable Attached)") || point.getConnectors().contains("CCS Combo 1 Plug (Cable Attached)")) {
                type3View.setImageResource(R.drawable.css_type);
                power3View.setTextColor(context.getResources().getColor(R.color.charging_power_text_color));
            } else type3View.setImageResource(R.drawable.css_type_disabled);

        }

        /**
         * The title is the point's number as text. A null or empty status shows the no-information
         * text and skips the switch.
         */
        private void bindStatus(ChargingPoint point) {
            titleView.setText(String.valueOf(point.getNumber()));

            if(point.getStatus() == null || point.getStatus().equals("")) {
                statusView.setText(R.string.no_station_information_available_text);
                return;
            }

            // The status is lowercased first, so "Available" and "AVAILABLE" both reach the first
            // case. "charging" and "occupied" share one label, and "out of order" and
            // "outofservice" share another. Occupied and reserved use the reserved colour;
            // unknown, blocked, EVSE not found and out of service use the out-of-service colour.
            switch (point.getStatus().toLowerCase())
            {
                case "available":
                    statusView.setText(R.string.status_available);
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.available_status_color));
                    break;
                case "charging":
                case "occupied":
                    statusView.setText(R.string.status_occupied);
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.reserved_status_color));
                    break;
                case "unknown":
                    statusView.setText(R.string.status_unknown);
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.outOfService_status_color));
                    break;
                case "reserved":
                    statusView.setText(R.string.status_reserved);
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.reserved_status_color));
                    break;
                case "blocked":
                    statusView.setText(R.string.status_blocked);
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.outOfService_status_color));
                    break;
                case "evsenotfound":
                    statusView.setText(R.string.status_evse_not_found);
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.outOfService_status_color));
                    break;
                case "out of order":
                case "outofservice":
                    statusView.setText(R.string.status_outOfService);
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.outOfService_status_color));
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // Looks the point up in items by the holder's adapter position when the tap happens,
            // not by the point that was bound.
            listener.onPumpSelected(items.get(getAdapterPosition()));
        }
    }
}
