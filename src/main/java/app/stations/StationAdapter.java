/*
 * Shows a list of stations mixed with header rows, filters it by text and reports taps and filter
 * results to a StationListener. Two lists are kept: allItems holds the full content set through
 * setItems with toAll, and items is what is shown. items is either the list given to setItems or a
 * new list built by filter. getItemViewType maps each row to one of eight view types by header
 * name or station type. onCreateViewHolder turns each type into a header, station or separator
 * holder, and onBindViewHolder fills headers and stations, drawing favourites in their own
 * colours.
 */
package app.stations;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.polsat.stacjeneso.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Station;

public class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Gets station taps, and the result of every filter call and of every setItems call with a
     * non-null list.
     */
    private final StationListener listener;
    /**
     * Used to read the favourites header string and the row colours and backgrounds.
     */
    private Context context;
    /**
     * Rows currently shown. It is null after setItems(null), which getItemCount treats as empty.
     */
    private List<Station> items;
    /**
     * Full list for filter. It is created once and only refilled in place, never replaced.
     */
    private List<Station> allItems;

    public StationAdapter(Context context, StationListener listener) {
        this.context = context;
        this.listener = listener;
        items = new ArrayList<>();
        allItems = new ArrayList<>();
    }

    private void onSelectionChanged(int position) {

    }

    public interface StationListener {
        void onStationClick(Station station);

        /**
         * isEmpty tells whether the shown list is empty. text is null when called from setItems
         * and is the lowercased query when called from filter.
         */
        void onFilterResult(boolean isEmpty, String text);
    }

    /**
     * Returns the live shown list, not a copy.
     */
    public List<Station> getItems() {
        return items;
    }

    public List<Station> getAllItems() {
        return allItems;
    }
    
    /**
     * Checks only the shown list, so after a filter that left no favourites it returns false even
     * if allItems has some.
     */
    public boolean hasFavorite() {
        for(Station s : items)
            if(s.isFavorite())
                return true;
        return false;
    }

    /**
     * The given list becomes items itself. With toAll it is also copied into allItems, so a later
     * filter, which fills a new items list, leaves allItems intact. Without toAll, allItems keeps
     * its earlier content. A null list is not reported to the listener.
     */
    public void setItems(List<Station> items, boolean toAll) {
        this.items = items;
        if (items != null) {
            if (toAll) {
                allItems.clear();
                allItems.addAll(items);

                if (!items.isEmpty())
                    items.get(0).isHeader();
            }
        }
        notifyDataSetChanged();
        if (items != null)
            listener.onFilterResult(items.isEmpty(), null);
    }

    /**
     * True for one shown row, or for two rows where the first is a header, such as a header above
     * a single station. items must not be null here.
     */
    public boolean hasSingleStation() { return items.size() == 1 || (items.size() == 2 && items.get(0).isHeader());}

    @Override
    public int getItemCount() {
        if (items == null)
            return 0;
        return items.size();
    }

    /**
     * Headers are told apart by name: only a name equal to the favourites header string gets the
     * header type, and every other header is a separator. Station types are matched exactly and
     * case-sensitively, so "chargingstation" falls through to type 7.
     */
    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        Station item = items.get(position);
        if (item.isHeader()) {
            if (item.getName().equals(context.getResources().getString(R.string.favorites_stations_header)))
                return HEADER_HOLDER_LAYOUT;
            return SEPARATOR_HOLDER_LAYOUT;
        }
        switch (item.getStationType()) {
            case "StandardStation":
            case "H2Station":
            case "LNGStation":
                return STATION_HOLDER_LAYOUT;
            case "ChargingStation":
                return CHARGING_HOLDER_LAYOUT;
            case "Wash":
                return WASH_HOLDER_LAYOUT;
            case "WashMixt":
                return WASH_MIXED_HOLDER_LAYOUT;
            case "MixtStation":
                return MIXED_HOLDER_LAYOUT;
        }
        // other station types get their own view type and are shown as a separator
        return 7;
    }

    /**
     * View type ids. They must differ from one another and from 7, which getItemViewType returns
     * for unknown station types.
     */
    private static final int HEADER_HOLDER_LAYOUT = 0;
    private static final int SEPARATOR_HOLDER_LAYOUT = 1;
    private static final int STATION_HOLDER_LAYOUT = 2;
    private static final int CHARGING_HOLDER_LAYOUT = 3;
    private static final int WASH_HOLDER_LAYOUT = 4;
    private static final int WASH_MIXED_HOLDER_LAYOUT = 5;
    private static final int MIXED_HOLDER_LAYOUT = 6;

    /**
     * Only header and station holders are filled; a separator holder keeps its inflated look.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            Station item = items.get(position);
            headerHolder.bindHeader(item.getName());

            // The favourites header gets the favourite background colour, and any other header
            // name gets the plain one.
            if (item.getName().equals(context.getString(R.string.favorites_stations_header)))
                headerHolder.frameLayout.setBackgroundColor(context.getResources().getColor(R.color.rectBackground));
            else
                headerHolder.frameLayout.setBackgroundColor(context.getResources().getColor(R.color.backgroundColor));
        }
        else if (holder instanceof StationHolder) {
            StationHolder stationHolder = (StationHolder) holder;
            Station item = items.get(position);
            stationHolder.bindStation(item);
            // The favourite branch sets the icon, frame colour and item background together, and
            // the other branch resets all three, so a recycled holder never keeps the previous
            // station's look.
            if (item.isFavorite()) {
                stationHolder.favoriteIcon.setVisibility(View.VISIBLE);
                stationHolder.frameLayout.setBackgroundColor(context.getResources().getColor(R.color.rectBackground));
                stationHolder.mainLayout.setBackground(context.getResources().getDrawable(R.drawable.recycler_view_favorite_item_background));
            }
            else {
                stationHolder.favoriteIcon.setVisibility(View.GONE);
                // A lone non-favourite row gets a transparent frame, and with more rows the
                // non-favourite frame colour is used. This is the size of the whole list, so a
                // header plus one station counts as two.
                if (items.size() == 1)
                    stationHolder.frameLayout.setBackgroundColor(context.getResources().getColor(R.color.transparentBackgroundColor));
                else
                    stationHolder.frameLayout.setBackgroundColor(context.getResources().getColor(R.color.nonFavoriteFrameColor));
                stationHolder.mainLayout.setBackground(context.getResources().getDrawable(R.drawable.recycler_view_item_background));
            }
        }
    }

    /**
     * Type 0 gets HeaderHolder, and five types share StationHolder with different layouts. Types 1
     * and 7 both fall through to the separator layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == HEADER_HOLDER_LAYOUT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_layout, parent, false);
            return new HeaderHolder(view);
        }
        else if (viewType == STATION_HOLDER_LAYOUT) {
            View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.standard_station_layout, parent, false);
            return new StationHolder(view);
        }
        else if (viewType == CHARGING_HOLDER_LAYOUT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.charging_station_layout, parent, false);
            return new StationHolder(view);
        }
        else if (viewType == WASH_HOLDER_LAYOUT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wash_station_layout, parent, false);
            return new StationHolder(view);
        }
        else if (viewType == WASH_MIXED_HOLDER_LAYOUT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wash_mixed_station_layout, parent, false);
            return new StationHolder(view);
        }
        else if (viewType == MIXED_HOLDER_LAYOUT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mixed_station_layout, parent, false);
            return new StationHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_separator, parent, false);
        return new SeparatorHolder(view);
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        FrameLayout frameLayout;

        HeaderHolder(@NonNull View view) {
            super(view);
            titleView = view.findViewById(R.id.header_title_tv);
            frameLayout = view.findViewById(R.id.station_layout_frame);
        }

        private void bindHeader(String title) {
            titleView.setText(title);
        }
    }

    /**
     * onBindViewHolder reads these fields to switch between the favourite and plain look. Every
     * station layout needs these ids, or the lookups give null.
     */
    private class StationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        TextView addressView;
        ImageView favoriteIcon;
        FrameLayout frameLayout;
        ConstraintLayout mainLayout;

        StationHolder(@NonNull View view) {
            super(view);
            nameView = view.findViewById(R.id.opt_name);
            addressView = view.findViewById(R.id.opt_address);
            frameLayout = view.findViewById(R.id.station_layout_frame);
            mainLayout = view.findViewById(R.id.station_layout_main);
            favoriteIcon = view.findViewById(R.id.favorite_icon_state);
            view.setOnClickListener(this);
        }

        /**
         * Builds "city, street postal" or "city, postal". The literal "null" counts as missing.
         * For example, "City", "Street 1", "00-000" gives "City, Street 1 00-000". A result that
         * is empty or only "null" hides the view with INVISIBLE, so the row keeps its height; any
         * other shows it.
         */
        private void bindStation(Station station) {
            String name = station.getName();
            nameView.setText(name);
            String city  = station.getCity();
            String postalCode = station.getPostalCode();
            String street = station.getStreet();

            if(!TextUtils.isEmpty(street) && !street.equals("null")) {
                city += ", ";
                city += street;
                if(!TextUtils.isEmpty(postalCode) && !postalCode.equals("null"))
                    city += " " + postalCode;
            }
            else if(!TextUtils.isEmpty(postalCode) && !postalCode.equals("null")) {
                city += ", ";
                city += postalCode;
            }

            // Shown again first, as the row may have been hidden for another station.
            addressView.setVisibility(View.VISIBLE);
            if(city.isEmpty() || city.equals("null") || city.equals("null, null"))
                addressView.setVisibility(View.INVISIBLE);
            else
                addressView.setText(city);
        }

        @Override
        public void onClick(View view) {
            // onSelectionChanged gets the position first. The listener then gets the station at
            // that position in the shown list, so after a filter it is the filtered station.
            int adapterPosition = getAdapterPosition();
            onSelectionChanged(adapterPosition);
            listener.onStationClick(items.get(adapterPosition));
        }
    }

    private class SeparatorHolder extends RecyclerView.ViewHolder {
        SeparatorHolder(@NonNull View view) { super(view); }
    }

    /**
     * text must not be null. Fewer than 3 characters shows the whole list. Otherwise stations are
     * kept when the postal code, name, street or city contains the text, ignoring case, and header
     * rows are dropped. Only the street is allowed to be null. items becomes a new list, so the
     * list handed to setItems stays as it was.
     */
    public void filter(String text) {
        // Because of this, the listener also receives the lowercased text.
        text = text.toLowerCase();

        items = new ArrayList<>();

        if(!text.isEmpty() && text.length() >= 3) {
            // String.valueOf turns a null street into "null", so the query "null" matches every
            // station without a street. A null postal code, name or city throws.
            for (Station station : allItems)
                if (!station.isHeader() && (station.getPostalCode().toLowerCase().contains(text) || station.getName().toLowerCase().contains(text) ||
                        String.valueOf(station.getStreet()).toLowerCase().contains(text) || station.getCity().toLowerCase().contains(text)))
                    items.add(station);
        }
        else
            items.addAll(allItems);

        // The listener hears the result before the redraw is requested. The position passed to
        // onSelectionChanged skips a leading header.
        if(items != null) {
            listener.onFilterResult(items.isEmpty(), text);
            if(!items.isEmpty()) {
                if (items.get(0).isHeader())
                    onSelectionChanged(1);
                else
                    onSelectionChanged(0);
            }
        }
        notifyDataSetChanged();
    }
}
