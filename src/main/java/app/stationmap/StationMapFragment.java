/*
 * Shows stations on a Google map as clustered markers, with a bottom sheet that lists them and,
 * for a single station, collapsible fuel-price and charging-price sections. Station lists arrive
 * from the shared view model's displayed-stations LiveData in onStationsLoaded, and from
 * StationService detail results in showStationDetails. Both paths refresh the list adapter, the
 * navigation target, the price sections and the sheet state. Tapping a marker requests that
 * station's details and, for OICP or OCHP providers, its charging points; the charging callback
 * fills the chargingPoints list only while it is empty. Markers are placed only after onMapReady
 * has set mapHandle and clusterManager.
 */
package app.stationmap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.daasuu.bl.BubbleLayout;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zenvoto.mobile_terminal.activities.FilterActivity;
import com.polsat.stacjeneso.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import androidx.core.content.ContextCompat;

import app.station.select.ChargingView;
import app.station.select.FilterListener;
import app.station.select.SelectStationFragment;
import app.station.select.StationSelectionListener;

import app.stations.ChargingPriceAdapter;
import app.stations.ProductPriceAdapter;
import app.stations.StationAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.host.LoadingOverlay;
import app.host.NavigationCallback;

import app.util.AlertDialogs;
import app.util.DimensionUtils;
import app.util.Preferences;
import app.util.ViewHeightAnimator;

import app.model.ChargingPoint;
import app.model.FuelPrice;
import app.model.Pump;
import app.model.Station;
import app.model.StationClusterItem;

import app.api.ChargingRequests;
import app.api.StationService;

import viewmodel.StationsViewModel;


public class StationMapFragment extends Fragment implements StationAdapter.StationListener, StationSelectionListener, FilterListener, ChargingView, OnMapsSdkInitializedCallback {

    /**
     * Set to true when the filter screen comes back cancelled with status "filters_changed" or
     * "close".
     */
    public static boolean filtersDirty;
    /**
     * Set to true only for the "filters_changed" status; "close" leaves it untouched.
     */
    public static boolean filtersChanged;
    private FragmentActivity hostActivity;
    /**
     * Created on the first getInstance call and then shared; being static, it outlives any one
     * view of the fragment.
     */
    private static StationMapFragment instance;
    private MapView mapView;
    private StationsViewModel viewModel;
    private RecyclerView stationsRecycler;
    private Button navigateButton;
    private ConstraintLayout unitPriceLayout;
    private ConstraintLayout chargingUnitPriceLayout;
    private ImageView fuelArrow;
    private ImageView chargingArrow;
    /**
     * Expanded flags are flipped by the toggle methods and reset to false whenever a price section
     * is rebuilt.
     */
    private boolean fuelSectionExpanded = false;
    private boolean chargingSectionExpanded = false;
    /**
     * Product counts set the expanded height of each price section as count * 32 + 16 dp.
     */
    private int fuelProductCount = 0;
    private int chargingProductCount = 0;
    /**
     * Holds a value only when the list shows exactly one station, alone or after the user-location
     * entry; openNavigation does nothing while it is null.
     */
    private LatLng selectedLatLng = null;
    /**
     * The fragment on page 1 of the host ViewPager; station clicks from the sheet list are
     * forwarded to it.
     */
    private SelectStationFragment stationsListListener;
    private ProductPriceAdapter fuelPriceAdapter;
    private ChargingPriceAdapter chargingPriceAdapter;
    private RecyclerView fuelProductsRecycler;
    private RecyclerView chargingProductsRecycler;
    private StationService stationService;
    private ChargingRequests chargingRequests;
    /**
     * Each error dialog shown by onChargingPointsLoaded is appended here.
     */
    private List<AlertDialog> dialogs = new ArrayList<>();
    private AlertDialog errorDialog;
    private GoogleMap mapHandle;
    private ClusterManager<StationClusterItem> clusterManager;
    /**
     * Camera zoom captured on each camera idle; until the first idle it stays at 1, so multi-item
     * clusters render as clusters.
     */
    private float zoomLevel = 1f;
    /**
     * A new empty list is created in onCreateView, cleared on each marker click, and filled by
     * onChargingPointsLoaded only while it is empty.
     */
    private ArrayList<ChargingPoint> chargingPoints;
    private StationAdapter stationAdapter;
    /**
     * The last entry of a single-station list, the one whose pump prices fill the fuel section.
     */
    private Station selectedStation;

    /**
     * Package-private so ExpandSheetRunnable can set its state.
     */
    BottomSheetBehavior bottomSheet;

    /**
     * Returns the saved fuel-type preference, or null when it is empty or "no_selection"; the
     * charging section uses it to collapse and expand.
     */
    private String selectedFuelType() {
        if (!Preferences.getString(getContext(), "fuel_type_search_value").isEmpty() && !Preferences.getString(getContext(), "fuel_type_search_value").equals("no_selection")) {
            return Preferences.getString(getContext(), "fuel_type_search_value");
        }
        return null;
    }

    /**
     * Same preference rule as selectedFuelType; the fuel section uses this one to filter and
     * highlight products.
     */
    private String fuelTypeFilter() {
        if (!Preferences.getString(getContext(), "fuel_type_search_value").isEmpty() && !Preferences.getString(getContext(), "fuel_type_search_value").equals("no_selection")) {
            return Preferences.getString(getContext(), "fuel_type_search_value");
        } else {
            return null;

        }
    }

    /**
     * The first call creates the fragment; every later call returns that same object.
     */
    public static StationMapFragment getInstance() {
        if (instance == null) instance = new StationMapFragment();
        return instance;
    }

    /**
     * Left empty: this callback is accepted but has no effect on this screen.
     */
    @Override
    public void showPpoiCheck(Station station, String ppoiId, String providerId) {

    }

    private void onNavigateClick(View view) {
        openNavigation();
    }

    /**
     * For a non-empty list, the method sets the navigation target, rebuilds the price sections,
     * places markers and fills the sheet list. It then expands the sheet after 700 ms for a single
     * station and collapses it otherwise. An empty or null list clears the markers and hides the
     * sheet.
     */
    private void onStationsLoaded(ArrayList<Station> list) {
        if (list != null && !list.isEmpty()) {
            viewModel.setHasStations(true);
            updateSelectedLocation(list);
            showFuelGroups(list);
            fitMapToStations(list);
            // The adapter is created only once per view, and onDestroyView resets it.
            if (stationAdapter == null) {
                stationAdapter = new StationAdapter(getContext(), this);
                stationsRecycler.setAdapter(stationAdapter);
            }
            stationAdapter.setItems(list, true);
            if (stationAdapter.hasFavorite()) {
                // 370 pixels, taller than the 290 set in onCreateView, when the list contains a
                // favourite.
                bottomSheet.setPeekHeight(370);
            }
            bottomSheet.setHideable(false);

            // The no-argument Handler posts to the main thread's looper here, so the sheet change
            // runs after the current LiveData dispatch.
            if (stationAdapter.hasSingleStation())
                new Handler().postDelayed(this::expandSheet, 700);
            else
                new Handler().postDelayed(this::collapseSheet, 700);
        } else {
            // With null, fitMapToStations only clears the markers and leaves the camera where it
            // is.
            fitMapToStations(null);

            // Must become hideable first, because a non-hideable bottom sheet does not accept the
            // hidden state.
            bottomSheet.setHideable(true);

            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    private void onFuelArrowClick(View view) {
        toggleFuelSection();
    }

    private void onChargingArrowClick(View view) {
        toggleChargingSection();
    }

    private void onFilterClick(View view) {
        // Request code 8700 is matched in onActivityResult; the transition override right after
        // the start applies the slide-up animation to that screen.
        Intent intent = new Intent(hostActivity, FilterActivity.class);
        startActivityForResult(intent, 8700);
        hostActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    /**
     * Shows the tapped station alone in the list at once and requests its full details; the result
     * arrives in showStationDetails, which hides the loading overlay shown here.
     */
    private boolean onMarkerClick(Handler handler, StationClusterItem stationClusterItem) {
        Station station = stationClusterItem.getStation();
        ArrayList<Station> stations = new ArrayList<>();
        stations.add(station);
        stationService.fetchStationDetails(stations);
        ((LoadingOverlay) getActivity()).showLoading();
        stationAdapter.setItems(stations, true);
        bottomSheet.setHideable(false);
        if (chargingPoints != null && !chargingPoints.isEmpty()) {
            // Clearing here lets onChargingPointsLoaded accept the charging points for this
            // station, because it only fills an empty list.
            chargingPoints.clear();
        }
        if (chargingRequests == null) {
            chargingRequests = new ChargingRequests(this, hostActivity);
        }
        // Charging points are only requested for roaming protocol stations
        if (station.getProvider().equals("OICP") || station.getProvider().equals("OCHP"))
            chargingRequests.fetchChargingPoints(station.getId());
        // The delayed expansion is posted only when the sheet is not already expanded;
        // showStationDetails applies the same check.
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            handler.postDelayed(new ExpandSheetRunnable(this), 500);
        }
        // Returning false lets the map's default marker-click handling run as well.
        return false;
    }

    /**
     * Zooms the camera to the bounds of every item in the tapped cluster, keeping 100 pixels of
     * padding on each side.
     */
    private boolean onClusterClick(Cluster<StationClusterItem> cluster) {
        final LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        final LatLngBounds bounds = builder.build();
        // The padding-only form of newLatLngBounds throws if the map view has not been laid out
        // yet; the error is printed and the click is still consumed.
        try {
            mapHandle.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true consumes the click, so the map's default cluster-marker handling does not
        // run.
        return true;

    }

    @Override
    public void showPinError(String message) {

    }

    public void onStationDetailsError(String message) {

    }

    public void onRequestError(String message) {

    }

    public void onInfoMessage(String message) {

    }

    public void onSearchError(String message) {

    }

    @Override
    public void showProductStations(ArrayList<Station> stationData) {

    }

    @Override
    public boolean isActive() {
        // onChargingPointsLoaded checks this to drop results that arrive after the fragment has
        // been detached.
        return isAdded();
    }

    /**
     * Stores the map and sets up clustering before the click listeners that call into
     * clusterManager are registered.
     */
    private void onMapReady(GoogleMap mapHandle) {
        this.mapHandle = mapHandle;
        // The my-location layer needs the fine-location permission, so it is enabled only after a
        // granted check.
        if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.mapHandle.setMyLocationEnabled(true);
        }
        // A 36-pixel bottom padding moves the map's own controls up from the bottom edge.
        this.mapHandle.setPadding(0, 0, 0, 36);
        setupClusterManager();
        // One Handler is shared by every later marker click to post the delayed sheet expansion.
        final Handler handler = new Handler();
        clusterManager.setOnClusterItemClickListener(stationClusterItem -> onMarkerClick(handler, stationClusterItem));
        clusterManager.setOnClusterClickListener(clusterGroup -> onClusterClick(clusterGroup));
    }

    private void expandSheet() {
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void collapseSheet() {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * A null list means the request failed: an error dialog with a single OK button appears and
     * the loading overlay is hidden. Otherwise the points are copied only into an empty list. An
     * empty response leaves the section unchanged.
     */
    @Override
    public void onChargingPointsLoaded(ArrayList<ChargingPoint> chargingPoints) {

        // Results for a fragment with no activity, or no longer added, are ignored.
        if (hostActivity == null || !isActive()) return;

        if (chargingPoints == null) {
            errorDialog = AlertDialogs.createTwoButtonDialog(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.server_error_title),
                    hostActivity.getResources().getString(R.string.server_error_stations_retrieving),
                    hostActivity.getResources().getString(R.string.ok_text),
                    this::onErrorDialogOk,
                    null,
                    null
            );
            errorDialog.show();
            dialogs.add(errorDialog);
            if (hostActivity != null) ((LoadingOverlay) hostActivity).hideLoading();

        } else {
            if (this.chargingPoints != null && this.chargingPoints.isEmpty()) {
                this.chargingPoints.addAll(chargingPoints);
                if (!this.chargingPoints.isEmpty()) {
                    showChargingGroups(this.chargingPoints);
                }
            }
        }
    }

    private void onErrorDialogOk(View view) {
        // Dismisses whichever dialog errorDialog was last set to.
        errorDialog.dismiss();
    }

    @Override
    public void showNearbyStations(ArrayList<Station> stationData) {

    }

    @Override
    public void showPinResult(boolean isMatch) {

    }

    /**
     * Receives the result of the fetchStationDetails call made on a marker click. It replaces the
     * list with the detailed station, updates navigation and the fuel section, and expands the
     * sheet after 500 ms if it is not already expanded.
     */
    @Override
    public void showStationDetails(ArrayList<Station> stationData) {
        ((LoadingOverlay) getActivity()).hideLoading();
        final Handler handler = new Handler();
        stationAdapter.setItems(stationData, true);
        updateSelectedLocation(stationData);
        showFuelGroups(stationData);
        // Charging points that came first are this station's (the marker click cleared the
        // list): shown again after showFuelGroups hid them.
        if (!chargingPoints.isEmpty())
            showChargingGroups(chargingPoints);
        bottomSheet.setHideable(false);
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }, 500);
        }
    }

    public void onStationsEmpty() {

    }

    public void onChargingError(String message) {

    }

    public void onFilterError(String message) {

    }

    public void onSessionError(String message) {

    }

    public void onLoadingStarted() {

    }

    public void onFavoriteError(String message) {

    }

    /**
     * Loads the station logo into the marker layout's logo view; there is nothing to load when the
     * URL is null or empty.
     */
    private void loadMarkerLogo(Station station, final View markerView) {

        if (station.getLogoUrl() == null || station.getLogoUrl().equals("")) return;

        final ImageView logo = markerView.findViewById(R.id.mandator_logo);

        Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable errorDrawable) {

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // A failed load hides the logo view instead of leaving an empty slot.
                logo.setVisibility(View.GONE);

            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                logo.setImageBitmap(bitmap);
                logo.setVisibility(View.VISIBLE);
                logo.invalidate();
                markerView.invalidate();
            }
        };
        // Picasso holds Target objects only weakly, so the view tag keeps this one alive until the
        // load completes.
        logo.setTag(target);
        Picasso.get().load(station.getLogoUrl()).noFade().into(target);
    }

    /**
     * Opens an external app on a geo URI for the selected coordinates, labelled with the same
     * coordinates. For latitude 52.1 and longitude 21.0 the URI is "geo:52.1,21.0?q=52.1,21.0
     * (52.1 21.0)".
     */
    private void openNavigation() {
        if (selectedLatLng != null) {

            String lastUri = "";
            Intent intentNav;
            try {
                String title = selectedLatLng.latitude + " " + selectedLatLng.longitude;
                lastUri = "geo:" + selectedLatLng.latitude + "," + selectedLatLng.longitude +
                        "?q=" + selectedLatLng.latitude + "," + selectedLatLng.longitude +
                        " (" + title + ")";
                intentNav = new Intent(Intent.ACTION_VIEW, Uri.parse(lastUri));

                // The first attempt starts the activity in a new task.
                intentNav.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentNav);

            } catch (ActivityNotFoundException ex) {

                // The same URI is tried again without the new-task flag; if that also finds no
                // handler, a toast is shown.
                try {
                    intentNav = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(lastUri));
                    startActivity(intentNav);
                } catch (ActivityNotFoundException innerEx) {
                    Toast.makeText(getContext(), "This feature requires the Maps app", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Creates the cluster manager with the custom renderer and routes the map's marker clicks to
     * it, so the item and cluster listeners set in onMapReady receive them.
     */
    private void setupClusterManager() {
        clusterManager = new ClusterManager<>(hostActivity, mapHandle);
        clusterManager.setRenderer(new ClusterStationRenderer(hostActivity, mapHandle, clusterManager));
        mapHandle.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // The zoom is stored before cluster() so the renderer's shouldRenderAsCluster() check reads the new value
                // when clusters are rebuilt.
                zoomLevel = mapHandle.getCameraPosition().zoom;
                clusterManager.cluster();
            }
        });
        // Without this, marker taps would never reach the cluster manager's click listeners.
        mapHandle.setOnMarkerClickListener(clusterManager);
    }

    private void updateNavigateButton(boolean showNavigate, Station station) {
    }

    /**
     * Shows the charging section collapsed to 48 dp with the given points. The adapter is created
     * once and reused across calls; an empty list hides the section, and the arrow appears for one
     * or more points.
     */
    private void showChargingGroups(ArrayList<ChargingPoint> chargingPointList) {

        if (chargingUnitPriceLayout != null) {
            chargingUnitPriceLayout.setVisibility(View.VISIBLE);
            chargingProductCount = chargingPointList.size();
            if (chargingPointList.isEmpty())
                chargingUnitPriceLayout.setVisibility(View.GONE);
            if (chargingPriceAdapter == null) {
                chargingPriceAdapter = new ChargingPriceAdapter(getContext());
            }
            chargingProductsRecycler.setAdapter(chargingPriceAdapter);
            chargingPriceAdapter.setItems(chargingPointList);
            // Collapsing with the preferred fuel type lets the adapter pick which points to keep
            // in the collapsed view.
            chargingPriceAdapter.collapse(selectedFuelType());
            // Rebuilding always leaves the section collapsed, so the next arrow tap expands it.
            chargingSectionExpanded = false;

            chargingArrow.setVisibility((chargingPointList.size() >= 1) ?
                    View.VISIBLE : View.GONE);
            chargingArrow.setRotation(0f);
            int collapsedPricesHeight = DimensionUtils.dpToPx(getContext(), 48);
            ViewHeightAnimator.animateHeight(chargingUnitPriceLayout, collapsedPricesHeight);
        } else {
            chargingUnitPriceLayout.setVisibility(View.GONE);
            chargingProductCount = 0;
        }
    }

    /**
     * Hides the charging section, then shows fuel prices only for a single station. A single
     * station is a list of size 1, or of size 2 whose first entry is the user location. For
     * example, [userLocation, stationA] selects stationA as the last entry.
     */
    private void showFuelGroups(ArrayList<Station> stationList) {

        // chargingPoints is created in onCreateView, so it is non-null whenever a view exists;
        // only showChargingGroups makes this section visible again.
        if (chargingSectionExpanded || chargingProductCount != 0 || !chargingPoints.isEmpty()) {
            chargingUnitPriceLayout.setVisibility(View.GONE);
        }

        if (unitPriceLayout != null) {
            if (stationList.size() == 1 || (stationList.size() == 2 && stationList.get(0).isUserLocation())) {
                unitPriceLayout.setVisibility(View.VISIBLE);
                selectedStation = stationList.get(stationList.size() - 1);
                // Prices from all pumps are merged into a HashSet, so equal FuelPrice objects, by
                // that class's equality, are counted once.
                Set<FuelPrice> fuelPriceSet = new HashSet<>();
                for (Pump pump : selectedStation.getPumps()) {
                    if (pump.getFuelPrices() != null)
                        fuelPriceSet.addAll(pump.getFuelPrices());
                }
                fuelProductCount = fuelPriceSet.size();
                if (fuelPriceSet.isEmpty())
                    unitPriceLayout.setVisibility(View.GONE);
                if (fuelPriceAdapter == null) {
                    fuelPriceAdapter = new ProductPriceAdapter();
                }
                fuelProductsRecycler.setAdapter(fuelPriceAdapter);
                fuelPriceAdapter.setProducts(fuelPriceSet);
                fuelSectionExpanded = false;

                // The fuel arrow needs more than one distinct price, while the charging arrow
                // appears for a single point.
                fuelArrow.setVisibility((fuelPriceSet.size() > 1) ?
                        View.VISIBLE : View.GONE);
                fuelArrow.setRotation(0f);
                int collapsedPricesHeight = DimensionUtils.dpToPx(getContext(), 48);
                ViewHeightAnimator.animateHeight(unitPriceLayout, collapsedPricesHeight);
            } else {
                unitPriceLayout.setVisibility(View.GONE);
                fuelProductCount = 0;
            }
        } else {
            fuelProductCount = 0;
        }
    }

    /**
     * Uses the same single-station rule as showFuelGroups: the last entry becomes the navigation
     * target and the navigate button shows. Otherwise the target is cleared, the button hidden and
     * the list shown.
     */
    private void updateSelectedLocation(ArrayList<Station> stationList) {
        if (stationList.size() == 1 || (stationList.size() == 2 && stationList.get(0).isUserLocation())) {
            selectedLatLng = new LatLng(stationList.get(stationList.size() - 1).getLatitude(), stationList.get(stationList.size() - 1).getLongitude());
            navigateButton.setVisibility(View.VISIBLE);
            updateNavigateButton(true, stationList.get(stationList.size() - 1));
        } else {
            selectedLatLng = null;
            navigateButton.setVisibility(View.GONE);
            updateNavigateButton(false, null);
            stationsRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until onMapReady has set mapHandle. It then removes all markers and cluster
     * items, adds every entry except the user location, reclusters and animates the camera to
     * their bounds.
     */
    private void fitMapToStations(ArrayList<Station> stationList) {
        if (mapHandle != null) {
            // clear() removes every marker on the map, so clusterManager's items are cleared too
            // to keep both in step.
            mapHandle.clear();
            clusterManager.clearItems();
            if (stationList != null && !stationList.isEmpty()) {
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                StationClusterItem stationClusterItem;

                for (Station station : stationList) {
                    if (!station.isUserLocation()) {
                        stationClusterItem = new StationClusterItem(station);
                        clusterManager.addItem(stationClusterItem);
                        builder.include(stationClusterItem.getPosition());
                    }
                }
                clusterManager.cluster();

                final LatLngBounds bounds = builder.build();
                // The width-and-height form of newLatLngBounds does not need the map view to be
                // laid out, which is why full display sizes are passed.
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;

                // Padding is 20% of the display width; on a 1080-pixel-wide screen that is 216
                // pixels.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, (int) (width * 0.2));


                mapHandle.animateCamera(cameraUpdate);
            }
        }
    }

    // Draws the marker layout of a station into a bitmap
    private Bitmap renderMarkerBitmap(Station station) {

        // The layout is inflated into a ConstraintLayout that is never attached to a window, so it
        // is measured and laid out by hand below before drawing.
        LayoutInflater inflater = LayoutInflater.from(getContext());

        ConstraintLayout mapLayout = new ConstraintLayout(getContext());
        View markerView = inflater.inflate(R.layout.map_marker_layout, mapLayout);

        BubbleLayout markerBubbleLayout = markerView.findViewById(R.id.marker_bubble_layout);
        TextView stationName = markerView.findViewById(R.id.station_name_tv);
        if (stationName != null) {
            stationName.setText(station.getName());
        }

        // Prices from every pump are gathered into one set, as in showFuelGroups.
        Set<FuelPrice> fuelPrices = new HashSet<>();

        for (Pump pump : station.getPumps()) {
            if (pump.getFuelPrices() != null)
                fuelPrices.addAll(pump.getFuelPrices());
        }

        ConstraintLayout chargingPriceLayout = markerView.findViewById(R.id.charging_price_cl);


        // Station type sets the bubble colour; the charging price panel stays visible only for
        // "ChargingStation". Both wash types use blue, "MixtStation" uses the charging colour with
        // the panel hidden, and every other type uses the main colour.
        switch (station.getStationType()) {
            case "WashMixt":
            case "Wash":
                markerBubbleLayout.setBubbleColor((getResources().getColor(R.color.washBlueColor)));
                chargingPriceLayout.setVisibility(View.GONE);
                break;
            case "ChargingStation":
                markerBubbleLayout.setBubbleColor((getResources().getColor(R.color.chargingColor)));
                break;
            case "MixtStation":
                markerBubbleLayout.setBubbleColor((getResources().getColor(R.color.chargingColor)));
                chargingPriceLayout.setVisibility(View.GONE);
                break;
            default:
                chargingPriceLayout.setVisibility(View.GONE);
                markerBubbleLayout.setBubbleColor((getResources().getColor(R.color.mainColor)));
                break;

        }

        if (fuelPrices.size() > 0) {

            ConstraintLayout fuelPriceCl = markerView.findViewById(R.id.fuel_price_cl);
            if (fuelPriceCl != null)
                fuelPriceCl.setVisibility(View.VISIBLE);
            TextView price = markerView.findViewById(R.id.price_tv);

            if (price != null) {
                boolean fuelFound = false;
                // The preference is matched against each price's id.
                String selectedFuelType = Preferences.getString(getContext(), "fuel_type_search_value");
                if (!selectedFuelType.isEmpty()) {
                    for (FuelPrice fuelPrice : fuelPrices) {
                        if (selectedFuelType.equals(fuelPrice.getId())) {
                            price.setText(fuelPrice.getPrice());
                            fuelFound = true;
                            break;
                        }
                    }
                }
                // Without a matching selected fuel, show diesel or else the first price
                if (!fuelFound) {
                    FuelPrice firstFuelPrice = null;
                    boolean dieselFound = false;
                    for (FuelPrice fuelPrice : fuelPrices) {
                        // The first price is captured before the diesel test, so it is set from
                        // the first iteration onward.
                        if (firstFuelPrice == null) firstFuelPrice = fuelPrice;
                        if ("diesel".equals(fuelPrice.getName().toLowerCase())) {
                            dieselFound = true;
                            price.setText(fuelPrice.getPrice());
                            break;
                        }
                    }
                    if (firstFuelPrice != null && !dieselFound) {
                        price.setText(firstFuelPrice.getPrice());
                    }
                }
            }
            ImageView priceIcon = markerView.findViewById(R.id.price_icon);
        }
        // The favourite icon is shown only for favourite stations; otherwise it keeps the
        // visibility from the layout.
        if (station.isFavorite()) {
            ImageView favorite = markerView.findViewById(R.id.favorite_icon);
            if (favorite != null) {
                favorite.setVisibility(View.VISIBLE);
            }
        }

        loadMarkerLogo(station, markerView);
        mapLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // UNSPECIFIED specs let the layout take its natural size; that size becomes the bitmap
        // dimensions below.
        mapLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mapLayout.layout(0, 0, mapLayout.getMeasuredWidth(), mapLayout.getMeasuredHeight());
        // ARGB_8888 keeps the bubble's transparent corners when it is drawn onto the map.
        Bitmap stationBubble = Bitmap.createBitmap(mapLayout.getMeasuredWidth(), mapLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stationBubble);
        mapLayout.draw(canvas);

        return stationBubble;
    }

    /**
     * Toggles the charging section between 48 dp and count * 32 + 16 dp, then flips the flag. For
     * three points the expanded height is 3 * 32 + 16 = 112 dp. The arrow rotates 180 degrees when
     * expanded.
     */
    private void toggleChargingSection() {

        if (chargingSectionExpanded) {
            // chargingPriceAdapter exists only after showChargingGroups has run.
            chargingPriceAdapter.collapse(selectedFuelType());
            int collapsedPricesHeight = DimensionUtils.dpToPx(getContext(), 48);
            ViewHeightAnimator.animateHeight(chargingUnitPriceLayout, collapsedPricesHeight);
            chargingArrow.setRotation(0f);
        } else {
            chargingPriceAdapter.expand(selectedFuelType());
            int expandedPricesHeight = DimensionUtils.dpToPx(getContext(), chargingProductCount * 32 + 16);
            int collapsedPricesHeight = DimensionUtils.dpToPx(getContext(), 48);
            ViewHeightAnimator.expandToContent(chargingUnitPriceLayout, collapsedPricesHeight, expandedPricesHeight);
            chargingArrow.setRotation(180f);
        }

        chargingSectionExpanded = !chargingSectionExpanded;

    }

    /**
     * Collapsing filters the products to the preferred fuel type; expanding highlights the first
     * match and grows the section. For four prices it grows to 4 * 32 + 16 = 144 dp. The flag is
     * flipped only after the animation starts.
     */
    private void toggleFuelSection() {
        if (fuelSectionExpanded) {
            fuelPriceAdapter.filterProducts(fuelTypeFilter());
            int collapsedPricesHeight = DimensionUtils.dpToPx(getContext(), 48);
            ViewHeightAnimator.animateHeight(unitPriceLayout, collapsedPricesHeight);
            fuelArrow.setRotation(0f);
        } else {
            fuelPriceAdapter.highlightFirst(fuelTypeFilter());
            int expandedPricesHeight = DimensionUtils.dpToPx(getContext(), fuelProductCount * 32 + 16);
            int collapsedPricesHeight = DimensionUtils.dpToPx(getContext(), 48);
            ViewHeightAnimator.expandToContent(unitPriceLayout, collapsedPricesHeight, expandedPricesHeight);
            fuelArrow.setRotation(180f);
        }

        fuelSectionExpanded = !fuelSectionExpanded;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs its host's lifecycle events forwarded to it; the same is done in onPause,
        // onDestroy and onLowMemory.
        mapView.onResume();

    }

    @Override
    public void onStationClick(Station station) {
        // Nothing happens when the host pager had no adapter, so no list fragment was found.
        if (stationsListListener != null)
            stationsListListener.onStationClick(station);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8700 is the request code of the filter screen
        if (requestCode == 8700) {
            // Only a cancelled result that carries data is examined; other result codes for 8700
            // are ignored.
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String status = data.getStringExtra("filter_status");
                if (status != null) {
                    switch (status) {
                        case "session_expired":
                            ((NavigationCallback) (hostActivity)).showSessionExpiredDialog();
                            break;
                        case "filters_changed":
                            filtersChanged = true;

                        // "filters_changed" falls through to this case, so it sets filtersDirty as
                        // well.
                        case "close":
                            filtersDirty = true;
                            break;
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view gets a new recycler, and onStationsLoaded builds a new adapter for it.
        stationAdapter = null;
        stationsRecycler = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        // The view model is scoped to the activity, so other fragments of the same activity get
        // the same instance and displayed-stations data.
        if (hostActivity != null)
            viewModel = new androidx.lifecycle.ViewModelProvider(hostActivity).get(StationsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        // Each new view starts with an empty charging list, which allows the first charging
        // response to be accepted.
        chargingPoints = new ArrayList<>();

        RelativeLayout sheetLayout = view.findViewById(R.id.bottom_sheet_layout);
        bottomSheet = BottomSheetBehavior.from(sheetLayout);
        // The sheet starts non-hideable with a 290-pixel peek; onStationsLoaded later raises or
        // hides it.
        bottomSheet.setHideable(false);
        bottomSheet.setPeekHeight(290);

        // The fragment is passed twice as listener for the service's result callbacks, which land
        // in showStationDetails and the empty error handlers.
        stationService = new StationService(this, this, hostActivity);

        stationsRecycler = view.findViewById(R.id.opts_list_sheet_rv);
        if (stationsRecycler != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            stationsRecycler.setLayoutManager(layoutManager);
            stationsRecycler.setHasFixedSize(true);
        }
        navigateButton = view.findViewById(R.id.navigate_button);
        navigateButton.setOnClickListener(this::onNavigateClick);
        unitPriceLayout = view.findViewById(R.id.unit_price_cl);
        chargingUnitPriceLayout = view.findViewById(R.id.charging_unit_price_cl);
        fuelArrow = view.findViewById(R.id.down_arrow);
        fuelSectionExpanded = false;
        if (fuelArrow != null) fuelArrow.setOnClickListener(this::onFuelArrowClick);
        chargingArrow = view.findViewById(R.id.charging_down_arrow);
        chargingSectionExpanded = false;
        if (chargingArrow != null) chargingArrow.setOnClickListener(this::onChargingArrowClick);
        ImageView fuelIcon = view.findViewById(R.id.fuel_icon);
        fuelProductsRecycler = view.findViewById(R.id.fuel_products_rv);
        if (fuelProductsRecycler != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            fuelProductsRecycler.setLayoutManager(layoutManager);
            fuelProductsRecycler.setHasFixedSize(true);
        }
        chargingProductsRecycler = view.findViewById(R.id.charging_products_rv);
        if (chargingProductsRecycler != null) {
            LinearLayoutManager layoutManagerCharging = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            chargingProductsRecycler.setLayoutManager(layoutManagerCharging);
            chargingProductsRecycler.setHasFixedSize(true);
        }

        view.findViewById(R.id.filter_search_rl).setOnClickListener(this::onFilterClick);

        mapView = view.findViewById(R.id.map_view);
        // MapView requires onCreate to be forwarded before it can deliver a map; onResume is
        // forwarded right away as well.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        if (hostActivity != null) {
            try {
                // Requests the latest map renderer; the outcome is reported to
                // onMapsSdkInitialized, and any exception is printed without stopping setup.
                MapsInitializer.initialize(hostActivity.getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // onMapReady runs once the map is available, on the main thread.
            mapView.getMapAsync(this::onMapReady);

        }
        if (viewModel != null)
            viewModel.getDisplayedStations().observe(getViewLifecycleOwner(), this::onStationsLoaded);

        // The container is cast to ViewPager, so this fragment must be hosted as one of its pages.
        ViewPager host = (ViewPager) container;
        FragmentPagerAdapter pagerAdapter = ((FragmentPagerAdapter) host.getAdapter());
        if (pagerAdapter != null)
            stationsListListener = (SelectStationFragment) pagerAdapter.getItem(1);
        host.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The map is refitted to the current stations once paging settles.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    fitMapToStations(viewModel.getDisplayedStations().getValue());
                }

            }
        });

        final View topSwipe = sheetLayout.findViewById(R.id.top_swipe);

        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Reads the behaviour's current state, which matches newState here. The top handle
                // shows an up arrow when collapsed and a down arrow in every other state.
                topSwipe.setBackgroundResource((StationMapFragment.this.bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED ? R.drawable.up_arrow : R.drawable.down_arrow));

            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }



    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // Logs which renderer the SDK chose; any other renderer value returns without logging.
        String versionMessage = "";
        switch (renderer) {
            case LATEST:
                versionMessage = "The latest version of the renderer is used.";
                break;
            case LEGACY:
                versionMessage = "The legacy version of the renderer is used.";
                break;
            default:
                return;
        }
        Log.d("MAP_TAG", versionMessage);
    }

    @Override
    public void onFilterResult(boolean isEmpty, String text) {

    }

    public void onLoadingFinished() {

    }

    @Override
    public void onStationsByProduct(ArrayList<Station> stationList, String type) {

    }

    /**
     * Inner class, so it reads the fragment's zoomLevel and uses renderMarkerBitmap for each
     * station marker.
     */
    private class ClusterStationRenderer extends DefaultClusterRenderer<StationClusterItem> {

        ClusterStationRenderer(Context context, GoogleMap mapHandle, ClusterManager<StationClusterItem> clusterManager) {
            super(context, mapHandle, clusterManager);
        }

        @Override
        protected int getColor(int size) {
            // Every cluster uses the main colour, whatever its size.
            return getResources().getColor(R.color.mainColor);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<StationClusterItem> cluster, MarkerOptions options) {
            super.onBeforeClusterRendered(cluster, options);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<StationClusterItem> cluster) {
            // Groups render as clusters only with more than one item and zoom below 15. At zoom 15
            // or more every station gets its own marker.
            return cluster.getSize() > 1 && zoomLevel < 15.0;
        }

        @Override
        protected void onBeforeClusterItemRendered(StationClusterItem stationClusterItem, MarkerOptions options) {
            // Each single-station marker is the rendered layout bitmap passed through
            // DimensionUtils.scaleBitmap with 280.
            Bitmap markerBitmap = DimensionUtils.scaleBitmap(renderMarkerBitmap(stationClusterItem.getStation()), 280);
            options.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
        }
    }

}
