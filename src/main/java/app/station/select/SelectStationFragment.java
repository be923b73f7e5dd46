/*
 * Lists fuel and charging stations near the user, finds the device position to do so, and starts a
 * fueling or payment flow when a station is picked. onCreate builds a location client and
 * onCreateView connects it. The connection callback then runs a chain of checks (network, GPS,
 * permission) before fused location updates start; an accurate fix leads to a nearby-station
 * fetch. Station lists are filtered, sorted and shown through StationAdapter and kept in
 * activity-scoped ViewModels. A pick leads to a PIN check, an indoor reservation ending on the QR
 * payment screen, or a pump or PaceStationFragment screen. Static flags carry reservation progress
 * across pause and resume, and most settings pass through Preferences.
 */
package app.station.select;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.CardAliasApi;
import app.api.ReservationService;
import app.api.StationService;
import app.cards.CardResultListener;
import app.cards.CardsFragment;
import app.host.LoadingOverlay;
import app.host.DrawerHost;
import app.host.NavigationCallback;
import app.model.AliasAssertResult;
import app.model.AliasInsertResult;
import app.model.CardItem;
import app.model.CardList;
import app.model.ChargingPoint;
import app.model.ErrorInfo;
import app.model.FleetCardData;
import app.model.Station;
import app.pace.PaceStationFragment;
import app.zenretec.SelectPumpFragment;
import app.stationmap.StationMapFragment;
import app.stations.StationAdapter;
import app.transaction.QrPaymentFragment;
import app.util.AlertDialogs;
import app.util.ApiErrorMessages;
import app.util.DistanceUtils;
import app.util.ViewExtensionsKt;
import app.util.NetworkUtils;
import app.util.PaymentState;
import app.util.Preferences;
import app.util.ResponseParser;
import app.favorites.FavoriteStationsViewModel;
import viewmodel.StationsViewModel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tapadoo.alerter.Alerter;
import com.zenvoto.mobile_terminal.activities.MainActivity;
import com.zenvoto.mobile_terminal.activities.fragments.news.NewsActivity;
import com.polsat.stacjeneso.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The fragment implements the location client callbacks, the search callbacks and several service
 * listener interfaces itself. Each service it creates is handed this fragment, and the overridden
 * methods below are where their replies land.
 */
public class SelectStationFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, StationSelectionListener, ReservationListener, StationAdapter.StationListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, FilterListener, CardResultListener, ChargingView {

    /**
     * Static, so the value is shared by every instance of this class. onPause sets it and onResume
     * clears it. showReservation reads it to decide whether the QR screen may open at once or must
     * wait for the next resume.
     */
    private static boolean paused;
    /**
     * Set by onConnected just before it starts the location checks. startLocationUpdates requests
     * fixes only when this is true and the client is connected. onResume uses it to decide whether
     * the ten-minute refresh applies.
     */
    private static boolean locationRequested;
    /**
     * Set by showReservation when a reservation reply arrives. Together with
     * stationSelectionPending, it lets onResume open the QR screen after a pause.
     */
    private static boolean stationSelectionReady;
    /**
     * Static and package-visible. It is true from the moment selectStation sends an indoor
     * reservation until the QR screen opens or showMessage reports a failure. While it is true,
     * onPause leaves dialogs and the spinner alone, and onResume skips the periodic refresh.
     */
    static boolean stationSelectionPending;
    private static boolean locationDeniedShown; // shown (toast) one time on first denial

    /**
     * Counts fixes received since the last reset. onLocationChanged compares it against the
     * max_location_updates resource and sets it back to zero when that limit is passed or when an
     * accurate fix arrives.
     */
    private static int locationUpdateCount;//number of location updates

    /**
     * Set by showStationDetails from the details reply. showPinResult reuses it once the PIN has
     * been confirmed.
     */
    Station selectedStation;

    private StationService stationService;
    private ReservationService reservationService;
    private ArrayList<Station> stations;
    /**
     * Only onChargingPointsLoaded writes to it, appending each non-null result to what is already
     * there.
     */
    private ArrayList<ChargingPoint> chargingPoints;
    private StationAdapter stationAdapter;
    /**
     * Activity-scoped, so it outlives this fragment's view. onCreateView uses it to refill the
     * list without a new fetch, and its loaded flag decides which branch loadStations takes.
     */
    private StationsViewModel stationListModel;// for list save/restore and filter
    /**
     * Activity-scoped model that holds the single currently selected station, or null. It is
     * written by updateSelectedStation and by the non-reservation branch of selectStation.
     */
    private FavoriteStationsViewModel selectedStationModel;
    /**
     * Taken once in onCreate. Methods cast it to LoadingOverlay, DrawerHost or NavigationCallback,
     * so the host activity has to implement all three interfaces.
     */
    private FragmentActivity hostActivity;

    private SwipeRefreshLayout refreshLayout;
    private TextView noStationsText;
    private FloatingActionButton locationOffButton;

    /**
     * Every shown dialog is added here so that onPause can dismiss them together.
     */
    private List<AlertDialog> dialogs = new ArrayList<>();
    /**
     * Each dialog kind has its own field so that its button handler dismisses the right instance.
     * Showing the same kind again overwrites the field, while the dialogs list keeps every
     * instance created.
     */
    private AlertDialog locationDetectedDialog;
    private AlertDialog moreStationsDialog;
    private AlertDialog errorDialog;
    private AlertDialog gpsDisabledDialog;
    private AlertDialog locationFailedDialog;
    private AlertDialog locationPermissionDialog;
    private AlertDialog locationRequirementsDialog;
    private AlertDialog noInternetDialog;
    private AlertDialog noStationsDialog;
    private AlertDialog aliasErrorDialog;
    private AlertDialog reserveFailedDialog;
    private AlertDialog pinDialog;
    private AlertDialog messageDialog;
    private AlertDialog ppoiMatchDialog;
    private AlertDialog noGpsSignalDialog;

    private SearchView searchView;
    private FrameLayout searchViewContainer;
    /**
     * Read from the payment_type_value preference in onCreateView. When it is true,
     * onStationsByProduct does not go on to the card fetch in onStationsLoaded.
     */
    private boolean otherPaymentType;
    /**
     * Set once onCardsLoaded sees a default fleet card and never cleared in this class. After
     * that, card loads skip the branch that chooses or sets a default card.
     */
    private boolean fleetCardSet;

    /**
     * Gates the one-time location check in onConnected, onConnectionFailed and
     * onConnectionSuspended. onPause sets it, as does a fresh view with no saved state, and each
     * of those callbacks clears it after acting.
     */
    private boolean firstResume = false;
    // Location stuff
    @SuppressLint("StaticFieldLeak")
    private static SelectStationFragment instance = null;
    /**
     * Built in onCreate and connected from resetStationsIfNeeded. onDestroyView disconnects it,
     * and onDestroy unregisters this fragment from it and drops the reference.
     */
    private GoogleApiClient locationClient = null;

    /**
     * Set by onStationClick from whether the tapped station has an e-wallet. Together with the
     * is_car_e_wallet_user preference, it decides whether a selection goes through the PPOI check.
     */
    private boolean ewalletStation = false;
    /**
     * Holds the match code from the latest reservation, which openQrCodeFragment passes on to the
     * QR screen. It stays empty until showReservation sets it.
     */
    private String transactionMatchCode = "";

    /**
     * Elapsed-realtime timestamp of the last indoor reservation attempt. selectStation uses it to
     * drop repeat taps within one second; it starts at zero, so the first tap always passes.
     */
    private long lastSelectionTime = 0;

    /**
     * Keeps onResume from showing the app-settings dialog again while one is already pending. It
     * is set when the dialog appears and cleared when the user picks settings or cancel.
     */
    private boolean locationSettingsPrompted = false;

    public void onMessageReceived(String message) {

    }

    /**
     * Handles the loaded card list. If a default fleet card is found, its PIN-bypass and mileage
     * flags are stored in Preferences. Otherwise the number of cards decides the next step, which
     * is described below.
     */
    @Override
    public void onCardsLoaded(CardList responseObject, ErrorInfo errorInfo) {
        // onStationsLoaded shows the overlay before it asks for cards, so the overlay is hidden
        // here for every reply, a null one included.
        if (hostActivity != null) {
            ((LoadingOverlay) hostActivity).hideLoading();
        }
        if (responseObject != null) {
            List<FleetCardData> fleetCards = responseObject.getFleetCards();
            // The loop stops at the first default card. pinBypass is the inverse of isPinRequired,
            // so a card that needs a PIN stores ignore_pin_flag as false.
            for (FleetCardData card : fleetCards) {
                if (card.isDefault()) {
                    fleetCardSet = true;
                    Preferences.putBoolean(getContext(), "default_fleet_card_set", true);

                    boolean pinBypass = !card.isPinRequired();
                    boolean mileage = card.isMileageRequired();

                    Preferences.putBoolean(getContext(), "ignore_pin_flag", pinBypass);
                    Preferences.putBoolean(getContext(), "request_mileage", mileage);

                    break;
                }
            }
        }
        // Two or more cards with no default send the user to pick one. Exactly one card is made
        // the default; with none there is nothing to choose.
        if (!fleetCardSet && responseObject != null) {
            // Example: three cards with no default open CardsFragment with set_default_fleet_card
            // set to true, and the drawer item at index 3 is checked to match.
            if (responseObject.getFleetCards().size() >= 2) {
                Preferences.putBoolean(getContext(), "default_fleet_card_set", false);
                Fragment cardsFragment = new CardsFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("set_default_fleet_card", true);
                bundle.putBoolean("enable_back_button", true);
                bundle.putString("fragment_name", "SELECT_STATION_FRAGMENT");
                cardsFragment.setArguments(bundle);
                ((NavigationCallback) hostActivity).showFragment(cardsFragment, "CARDS_FRAGMENT");

                ((DrawerHost) hostActivity).setMenuItemChecked(3, true);
            } else if (!responseObject.getFleetCards().isEmpty()) {
                // With a single card, the card is wrapped in a CardItem of type FLEETCARD and
                // passed to openFleetCard, which sends only its id to CardAliasApi.setCardDefault.
                FleetCardData cardData = responseObject.getFleetCards().get(0);
                int ccValidYear = 0;
                String ccValidMonth = "";
                // The expiry text must have at least seven characters. The first four are parsed
                // as the year, and the characters at indexes 5 and 6 become the month text. With
                // no expiry, year 0 and an empty month are used.
                if (cardData.getExpiryDate() != null) {
                    ccValidYear = Integer.parseInt(cardData.getExpiryDate().substring(0, 4));
                    ccValidMonth = cardData.getExpiryDate().substring(5, 7);
                }
                boolean isDefault = cardData.isDefault();
                // The flags are written only when this single card is already the default.
                // Otherwise the stored flags keep their previous values.
                if (isDefault) {
                    boolean pinBypass = !cardData.isPinRequired();
                    boolean mileage = cardData.isMileageRequired();

                    Preferences.putBoolean(getContext(), "ignore_pin_flag", pinBypass);
                    Preferences.putBoolean(getContext(), "request_mileage", mileage);
                }
                String ccHolderName = cardData.getHolderName();
                CardItem cardItem = new CardItem(
                        cardData.getCardId(),
                        null,
                        null,
                        "FLEETCARD",
                        cardData.getCardNumber(),
                        ccHolderName,
                        null,
                        ccValidYear,
                        ccValidMonth,
                        null,
                        null,
                        null,
                        isDefault
                );
                openFleetCard(cardItem);
            }
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     * Because the field is static, the reference outlives the fragment's lifecycle, which is why
     * the lint warning is suppressed on it.
     */
    public static SelectStationFragment getInstance() {

        if (instance == null) {
            instance = new SelectStationFragment();
        }
        return instance;
    }

    /**
     * The overlay is hidden first. The literal text "null" counts as having no message and is
     * replaced by the generic alias failure text. An actual null message shows no dialog at all.
     */
    @Override
    public void showPinError(String message) {
        ((LoadingOverlay) hostActivity).hideLoading();
        if (message != null) {
            if (message.equals("null")) {
                messageDialog = AlertDialogs.createTwoButtonDialog(getContext(), null,
                        getResources().getString(R.string.fail_alias_assert_insert_body), getResources().getString(R.string.ok_text),
                        this::onAliasNullOk, null, null);
            } else {
                messageDialog = AlertDialogs.createTwoButtonDialog(getContext(), null,
                        message, getResources().getString(R.string.ok_text),
                        this::onAliasMessageOk, null, null);
            }
            dialogs.add(messageDialog);
            messageDialog.show();
        }

    }

    /**
     * Handles the return from system settings screens. Code 131 comes back from the app-details
     * screen and code 133 from the location-source screen opened by the GPS dialogs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LocationManager locationManager = (LocationManager) hostActivity.getSystemService(Context.LOCATION_SERVICE);
        switch (requestCode) {
            // Case 131 has no break, so after its own work it continues into case 133. A return
            // from app settings therefore also calls requestLocationPermission whenever GPS is on.
            case 131:
                if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    if (locationOffButton != null) {
                        hostActivity.findViewById(R.id.filter_search_rl).setEnabled(true);
                        if (locationOffButton.getVisibility() == View.VISIBLE) {
                            locationOffButton.setVisibility(View.GONE);
                        }
                    }
                    // Permission is now granted, so updates start. Default filtering is switched
                    // back on, which makes onResume and onStationsByProduct apply the 300 radius
                    // again.
                    startLocationUpdates();
                    Preferences.putBoolean(hostActivity, "is_default_filtering", true);
                }
            case 133:
                // This proceeds only if GPS is now on. If the user left it off, nothing happens
                // until the location-off button is tapped.
                if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    requestLocationPermission();
                }
                break;
        }

    }

    /**
     * Builds the location client with this fragment as both the connection listener and the
     * failure listener. The client is not connected here; resetStationsIfNeeded does that from
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hostActivity = getActivity();
        if (hostActivity != null) {
            locationClient = new GoogleApiClient.Builder(hostActivity.getApplicationContext())
                    .addConnectionCallbacks(this)// connection callbacks
                    .addOnConnectionFailedListener(this)// connection failures
                    .addApi(LocationServices.API)
                    .build();
            // ViewModel for current Station - a shared instance
            selectedStationModel = new ViewModelProvider(hostActivity).get(FavoriteStationsViewModel.class);
            stationListModel = new ViewModelProvider(hostActivity).get(StationsViewModel.class);

            // This fragment is passed as both of the first two constructor arguments.
            stationService = new StationService(SelectStationFragment.this, this, hostActivity);

        }

        // The lists are created even when there is no activity, so later code can always add to
        // them.
        stations = new ArrayList<>();
        chargingPoints = new ArrayList<>();

        // Marks selection as active so that resetStationsIfNeeded clears old lists and the
        // connection callbacks run the location check. onCreateView may turn it off again if the
        // ViewModel already holds stations.
        MainActivity.stationSelectionActive = true;
        // Cleared on every creation so the denial toast can appear again. Because the field is
        // static, this also affects any other instance.
        locationDeniedShown = false;
    }

    /**
     * Inflates the station list and restores the saved stations.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, since the fragment manager
        // adds it.
        View contentView = inflater.inflate(R.layout.fragment_select_station, container, false);
        // Compares the stored payment type with the OTHER_PAYMENT enum name. The result is kept
        // for onStationsByProduct.
        otherPaymentType = Preferences.getString(getContext(), "payment_type_value").equals(PaymentState.PaymentType.OTHER_PAYMENT.name());
        if (hostActivity != null) {
            ((DrawerHost) hostActivity).setBackButtonVisibility(View.GONE);
            ((DrawerHost) hostActivity).setToolbarTitle(getString(R.string.select_opt_activity_title));

            ((DrawerHost) hostActivity).setDrawerEnabled(true, true);
            ((DrawerHost) hostActivity).setMenuItemChecked(0, true);

            SearchManager searchManager = (SearchManager) hostActivity.getSystemService(Context.SEARCH_SERVICE);
            searchView = contentView.findViewById(R.id.filter_stations_list_sv);
            searchViewContainer = contentView.findViewById(R.id.search_view_cont);
            // Without a SearchManager the search view gets no listeners, so typing does not filter
            // the list.
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(hostActivity.getComponentName());
                searchView.setSearchableInfo(searchableInfo);
                searchView.setIconifiedByDefault(false);
                searchView.setOnQueryTextListener(this);
                searchView.setOnCloseListener(this);
                // Dropping focus keeps the keyboard closed when the screen appears.
                searchView.setFocusable(false);
                searchView.clearFocus();
            }
        }
        // The location-off button is part of the activity layout, not this fragment's view, so it
        // is looked up on hostActivity.
        locationOffButton = hostActivity.findViewById(R.id.location_off_button);
        if (locationOffButton != null) {
            locationOffButton.setOnClickListener(this::onLocationOffClicked);
        }

        refreshLayout = contentView.findViewById(R.id.stations_container_str);
        if (refreshLayout != null) {
            // Pull-to-refresh calls refreshStations, which clears the lists and restarts the
            // location chain.
            refreshLayout.setOnRefreshListener(this::refreshStations);
        }

        noStationsText = contentView.findViewById(R.id.no_stations_found_tv);

        RecyclerView stationListView = contentView.findViewById(R.id.opts_list_rv);

        // This runs on the stations as they are at this point, before the adapter exists. When the
        // list is empty, sortStations returns at once.
        sortStations();

        if (stationListView != null) {
            stationListView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            stationListView.setHasFixedSize(true);
            stationAdapter = new StationAdapter(getContext(), this);
            stationListView.setAdapter(stationAdapter);
        }

        // firstResume is set only for a fresh state. After a restore, onConnected depends on the
        // list being empty instead.
        if (savedInstanceState == null) {
            firstResume = true;
        }

        // This must come after the adapter is created, because it clears the adapter. It also
        // starts the location client connection.
        resetStationsIfNeeded();

        // Stations the ViewModel already holds are reused with the "back" action. loadStations
        // runs before the flag is cleared, so whether it fetches again depends on the flag's value
        // at that moment. Clearing the flag afterwards makes the next onConnected skip the
        // location check.
        if (stationListModel.isLoaded() && stationListModel.getStations() != null) {

            stations.addAll(stationListModel.getStations());

            loadStations("back");
            MainActivity.stationSelectionActive = false;
        } else {
            MainActivity.stationSelectionActive = true;
        }
        // The banner is tied to the ViewModel's news event. checkNewsBanner ignores the event's
        // value and looks only at Preferences and MainActivity.appReady.
        stationListModel.getNewsEvent().observe(getViewLifecycleOwner(), active -> checkNewsBanner(active));


        return contentView;
    }

    @Override
    public void onAliasAssertInsertResult(AliasAssertResult responseObject, ErrorInfo errorInfo) {

    }

    @Override
    public void onAliasAssertRetryResult(AliasAssertResult responseObject, ErrorInfo errorInfo) {

    }

    /**
     * Pace callback
     */
    @Override
    public void showPpoiCheck(Station paceStation, String ppoiId, String providerId) {
        ((LoadingOverlay) hostActivity).hideLoading();
        // The station receives the returned ids before it is bundled, so the next screen gets them
        // along with it.
        Bundle stationBundle = new Bundle();
        paceStation.setProviderId(providerId);
        paceStation.setPoiId(ppoiId);
        stationBundle.putSerializable("selected_station", paceStation);

        // Pump selection needs both PPOI id and provider id. If either is missing, the user can only
        // navigate to the station or dismiss.
        if (ppoiId != null && providerId != null) {
            Fragment selectPumpFragment = new SelectPumpFragment();
            selectPumpFragment.setArguments(stationBundle);
            ((NavigationCallback) hostActivity).showFragment(selectPumpFragment, "SELECT_PUMP_FRAGMENT");
        } else {
            // The navigate button opens an external maps app at the station. The OK button only
            // dismisses the dialog.
            ppoiMatchDialog = AlertDialogs.createTwoButtonDialog(hostActivity, getString(R.string.ppoi_matching_dialog_title),
                    getString(R.string.ppoi_matching_dialog_text), getString(R.string.bottom_sheet_navigate_button_text),
                    view -> onNavigateClicked(paceStation, view), getResources().getString(R.string.ok_text), this::onPpoiCancel);

            ppoiMatchDialog.show();
            dialogs.add(ppoiMatchDialog);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops fixes and disconnects when the view is destroyed. The next onCreateView reconnects
        // through resetStationsIfNeeded.
        super.onDestroyView();

        if (locationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
            locationClient.disconnect();
        }
    }

    public void onDataReset() {

    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        // Setting paused lets a reservation reply that arrives in the background wait for
        // onResume. Setting firstResume lets the next connection callback run the location check
        // again.
        paused = true;
        firstResume = true;
        // While a reservation is pending, open dialogs and the refresh spinner are left as they
        // are.
        if (!stationSelectionPending) {
            if (hostActivity != null && !hostActivity.isDestroyed()) {
                // Dismissed dialogs stay in the list as well, so isShowing picks out the ones
                // still on screen.
                for (AlertDialog dialog : dialogs) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
            stopRefreshing();
        }
    }

    @Override
    public void onChargingPointsLoaded(ArrayList<ChargingPoint> responseObject) {
        // Points are appended to the existing list. A null result shows a server error and clears
        // both the spinner and the overlay.
        if (hostActivity != null && this.isAdded()) {
            if (responseObject != null) {
                chargingPoints.addAll(responseObject);
            } else {
                errorDialog = AlertDialogs.createTwoButtonDialog(hostActivity, hostActivity.getResources().getString(R.string.server_error_title),
                        hostActivity.getResources().getString(R.string.server_error_stations_retrieving),
                        hostActivity.getResources().getString(R.string.ok_text), this::onServerErrorOk, null, null);
                errorDialog.show();
                dialogs.add(errorDialog);

                if (hostActivity != null) {
                    ((LoadingOverlay) hostActivity).hideLoading();
                }
                stopRefreshing();
            }
        }
    }


    private void onAliasNullOk(View view) {
        messageDialog.dismiss();
    }

    private void onAliasMessageOk(View view) {
        messageDialog.dismiss();
    }

    private void onPpoiCancel(View view) {
        ppoiMatchDialog.dismiss();
    }

    private void onNavigateClicked(Station station, View view) {
        ppoiMatchDialog.dismiss();
        openMapsNavigation(station);
    }

    private void onIncorrectPinOk(@NonNull View v) {
        messageDialog.dismiss();
    }

    /**
     * Cancelling disables the filter and search row and shows the location-off button, which can
     * offer the settings steps again later.
     */
    private void onLocationDeniedCancel(@NonNull View v) {
        locationPermissionDialog.dismiss();
        hostActivity.findViewById(R.id.filter_search_rl).setEnabled(false);
        if (locationOffButton != null) {
            locationOffButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clearing locationSettingsPrompted lets onResume show the dialog again if permission is still
     * missing on return. The settings screen returns to onActivityResult with code 131.
     */
    private void onLocationDeniedSettings(View view) {
        locationSettingsPrompted = false;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", hostActivity.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 131);
    }

    /**
     * Cancel behaves like a permission denial: the search row is disabled and the location-off
     * button becomes the way back.
     */
    private void onLocationRetryCancel(View view) {
        locationSettingsPrompted = false;
        hostActivity.findViewById(R.id.filter_search_rl).setEnabled(false);
        if (locationOffButton != null) {
            locationOffButton.setVisibility(View.VISIBLE);
        }
        locationPermissionDialog.dismiss();
    }

    private void onServerErrorOk(View v) {
        errorDialog.dismiss();
    }

    @Override
    public void showProductStations(ArrayList<Station> responseObject) {
        // The list is replaced and the ViewModel is marked loaded, so later loadStations calls
        // take the fetch branch. A null response leaves the list empty and shows a server error
        // instead.
        if (hostActivity != null && this.isAdded()) {

            stations.clear();

            if (responseObject != null) {//server responded, stations!
                stations.addAll(responseObject);

                stationListModel.setStations(responseObject);
                stationListModel.setLoaded(true);
                loadStations("continue");
            } else {//error, null response
                errorDialog = AlertDialogs.createTwoButtonDialog(hostActivity, hostActivity.getResources().getString(R.string.server_error_title),
                        hostActivity.getResources().getString(R.string.server_error_stations_retrieving),
                        hostActivity.getResources().getString(R.string.ok_text), this::onServerErrorDismiss, null, null);
                errorDialog.show();
                dialogs.add(errorDialog);

                if (hostActivity != null) {
                    ((LoadingOverlay) hostActivity).hideLoading();
                }
                stopRefreshing();
            }
        }
    }

    @Override
    public void showNearbyStations(ArrayList<Station> responseObject) {
        // Handles the nearby-station reply. A real list replaces the stations and goes through
        // loadStations with stations_found_in_area. A single entry whose id is the text "null"
        // means nothing is nearby. A null or empty reply shows the same message, but its button
        // reloads the list.
        if (hostActivity != null && this.isAdded()) {
            if (responseObject != null && !responseObject.isEmpty()) {
                // With more than one entry and a "null" first id, neither branch runs, and only
                // the overlay and spinner are cleared below.
                if (!responseObject.get(0).getId().equals("null")) {
                    stations.clear();
                    stations.addAll(responseObject);
                    stationListModel.setStations(responseObject);
                    loadStations("stations_found_in_area");
                } else if (responseObject.get(0).getId().equals("null") && responseObject.size() == 1) {
                    // Saved near stations are cleared so that fetchNearbyStations asks the server
                    // next time instead of reusing them.
                    Preferences.clearNearStations(getContext());
                    if (hostActivity != null) {
                        noStationsDialog = AlertDialogs.createTwoButtonDialog(hostActivity, hostActivity.getResources().getString(R.string.no_near_station_title),
                                hostActivity.getResources().getString(R.string.no_near_station_body),
                                hostActivity.getResources().getString(R.string.ok_text), this::onNoNearStationOk, null, null);
                        noStationsDialog.show();
                        dialogs.add(noStationsDialog);
                    }
                }
            } else {
                Preferences.clearNearStations(getContext());
                if (hostActivity != null) {
                    errorDialog = AlertDialogs.createTwoButtonDialog(hostActivity, hostActivity.getResources().getString(R.string.no_near_station_title),
                            hostActivity.getResources().getString(R.string.no_near_station_body),
                            hostActivity.getResources().getString(R.string.ok_text), this::onNoNearStationRetry, null, null);
                    errorDialog.show();
                    dialogs.add(errorDialog);
                }
            }
        }
        // This runs for every outcome, even when the fragment is no longer added.
        if (hostActivity != null) {
            ((LoadingOverlay) hostActivity).hideLoading();
        }
        stopRefreshing();
    }

    @Override
    public void onDeleteCardResult(ErrorInfo errorInfo) {

    }

    public void onWarningReceived(String warning) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 131: {//location permission for foreground
                // Cleared so that the next onConnected only restores the flag rather than starting
                // another location check.
                MainActivity.stationSelectionActive = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //location permission granted to app-we can get and provide location updates now
                    hostActivity.findViewById(R.id.filter_search_rl).setEnabled(true);
                    if (locationOffButton != null) {
                        if (locationOffButton.getVisibility() == View.VISIBLE) {
                            locationOffButton.setVisibility(View.GONE);
                        }
                    }
                    startLocationUpdates();
                    Preferences.putBoolean(hostActivity, "is_default_filtering", true);
                } else {
                    //denied
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        //the permission dialog is no longer shown, point to the app settings instead
                        locationPermissionDialog = AlertDialogs.createTwoButtonDialog(hostActivity, getString(R.string.no_gps_connection_title),
                                getString(R.string.location_on_required_body), getString(R.string.settings_text), view -> openAppSettings(view),
                                getResources().getString(R.string.cancel_label), view -> onLocationDeniedCancel(view));
                        locationPermissionDialog.show();
                        dialogs.add(locationPermissionDialog);
                    } else {
                        // The system can still ask the user in-app, so the request is repeated at
                        // once, and each further denial comes back to this method.
                        requestLocationPermission();
                    }
                    // The flag is static and is reset only in onCreate, so the toast appears once per
                    // creation of this fragment, not once per denial.
                    if (!locationDeniedShown) {
                        // show the toast only once
                        Toast.makeText(getContext(), getResources().getString(R.string.location_denied_title), Toast.LENGTH_LONG).show();
                        locationDeniedShown = true;
                    }
                }
            }
        }
    }

    @Override
    public void showReservation(Station madeReservationForStation, String matchCode, boolean requestMileage) {
        if (hostActivity != null) {

            // The match code is kept for the QR screen. If paused, only readiness is recorded and
            // onResume opens the screen on return.
            transactionMatchCode = matchCode;
            stationSelectionReady = true;
            // If paused, stationSelectionPending is left true, so onResume later finds both flags
            // set.
            if (!paused) {
                openQrCodeFragment(madeReservationForStation);
                stationSelectionPending = false;
            }

        }
    }

    @Override
    public void onStationClick(Station station) {
        // Only the e-wallet flag is decided here; the rest of the choice happens once the details
        // arrive in showStationDetails.
        boolean distanceCheckOn = Preferences.getBoolean(getContext(), "is_distance_check_on");
        // Reset on every tap so that a previous station's value does not carry over.
        ewalletStation = false;
        if (station.getEwallet() != null) {
            ewalletStation = true;
        }

        // The details request takes a list, so the single tapped station is wrapped in one.
        ArrayList<Station> stationArrayList = new ArrayList<>();
        stationArrayList.add(station);
        stationService.fetchStationDetails(stationArrayList);
        ((LoadingOverlay) getActivity()).showLoading();
    }

    /**
     * A match continues with selectStation, using the station that showStationDetails saved. A
     * mismatch shows an incorrect-PIN dialog and leaves the selection unchanged.
     */
    @Override
    public void showPinResult(boolean isMatch) {
        ((LoadingOverlay) hostActivity).hideLoading();
        if (isMatch) {
            selectStation(selectedStation);
        } else {
            messageDialog = AlertDialogs.createTwoButtonDialog(getContext(), null,
                    getResources().getString(R.string.incorrect_pin_error_body_117), getResources().getString(R.string.ok_text),
                    this::onIncorrectPinOk, null, null);
            dialogs.add(messageDialog);
            messageDialog.show();
        }
    }

    public void onCardsReset() {

    }

    @Override
    public void onLocationChanged(Location location) {

        try {
            // Both limits come from integer resources. Location.getAccuracy reports meters, so the
            // accuracy limit is read in meters.
            int locationAccuracy = getResources().getInteger(R.integer.location_accuracy);
            int maxLocationUpdates = getResources().getInteger(R.integer.max_location_updates);

            // A fix counts only if it reports an accuracy within the limit; a fix without an
            // accuracy value is treated as too coarse. Example: with a limit of 50, a 30 m fix
            // stops updates, saves the coordinates and fetches stations, while a 70 m fix only
            // raises the counter.
            if (location.hasAccuracy() && location.getAccuracy() <= locationAccuracy) {

                locationUpdateCount = 0;
                LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);

                Preferences.putString(getContext(), "user_latitude", String.valueOf(location.getLatitude()));
                Preferences.putString(getContext(), "user_longitude", String.valueOf(location.getLongitude()));
                Preferences.putBoolean(getContext(), "user_coordinates_saved", true);

                fetchNearbyStations(location.getLatitude(), location.getLongitude());
            }

            // This also runs after an accurate fix, so the counter ends at 1, not 0, in that case.
            locationUpdateCount = locationUpdateCount + 1;
            // Too many coarse fixes stop the updates and show a no-signal dialog. Its OK button
            // loads stations using whatever coordinates were saved before.
            if (locationUpdateCount > maxLocationUpdates) {

                locationUpdateCount = 0;
                // stop location updates
                if (locationClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
                }
                if (hostActivity != null && this.isAdded()) {
                    noGpsSignalDialog = AlertDialogs.createTwoButtonDialog(hostActivity, hostActivity.getResources().getString(R.string.no_gps_signal_title),
                            hostActivity.getResources().getString(R.string.no_gps_signal_body), hostActivity.getResources().getString(R.string.ok_text),
                            this::onNoGpsSignalOk, null, null);
                    noGpsSignalDialog.show();
                    dialogs.add(noGpsSignalDialog);
                }
            }

        } catch (Exception anyEx) {
            anyEx.printStackTrace();
            Log.e("SELECT_STATION_FRAGMENT", "Error occurred onLocationChanged", anyEx);
        }
    }

    /**
     * Falls back to a normal load using the coordinates already stored in Preferences.
     */
    private void onNoGpsSignalOk(View view) {
        noGpsSignalDialog.dismiss();
        loadStations("continue");
    }

    @Override
    public void onStationsByProduct(ArrayList<Station> foundStations, final String action) {

        // Default filtering forces the 300 radius and location-based search before anything is
        // shown.
        if (Preferences.getBoolean(hostActivity, "is_default_filtering")) {

            Preferences.putInt(hostActivity, "radius_search_value", 300);
            Preferences.putString(getContext(), "filter_search_method", "user_loc_stations_search");
        }

        // skip inactive stations and, unless enabled, charging stations
        ArrayList<Station> shownStations = new ArrayList<>();
        boolean chargingVisibility = Preferences.getBoolean(hostActivity, "charging_stations_active");
        // A null list is treated as empty.
        for (Station station : foundStations != null ? foundStations : new ArrayList<Station>()) {
            if (!station.isInactive()) {
                shownStations.add(station);
                // When charging stations are hidden, an active charging station is added and then
                // removed at once, so it never reaches the adapter.
                if (!chargingVisibility && station.getStationType().equals("ChargingStation")) {
                    shownStations.remove(station);
                }
            }
        }

        ResponseParser.updateStations(hostActivity, shownStations);
        stationAdapter.setItems(shownStations, true);

        // store the displayed stations
        this.stationListModel.setDisplayedStations(shownStations);

        if (shownStations.size() > 0) {
            // The confirm dialog for a detected station appears only for the
            // stations_found_in_area action.
            if (action.equals("stations_found_in_area")) {
                showStationsFound(shownStations);
            }
            if (noStationsText != null) {
                noStationsText.setVisibility(View.INVISIBLE);
            }
            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
            }

            ViewExtensionsKt.setVisible(searchViewContainer, true);

        } else {
            String noStationsFound = hostActivity.getResources().getString(R.string.no_stations_by_filter);
            if (noStationsText != null) {
                noStationsText.setText(noStationsFound);
                noStationsText.setVisibility(View.VISIBLE);
            }

            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
            }

            // An empty result shows a dialog and resets the fuel filter to no_selection, so the
            // next load searches without a fuel type. It also hides the search box.
            noStationsDialog = AlertDialogs.createTwoButtonDialog(hostActivity, hostActivity.getResources().getString(R.string.no_stations_found),
                    getString(R.string.no_station_found_for_current_radius_body), hostActivity.getResources().getString(R.string.ok_text),
                    this::onNoStationsFoundOk, null, null);
            noStationsDialog.show();
            dialogs.add(noStationsDialog);

            Preferences.putString(hostActivity, "fuel_type_search_value", "no_selection");

            ViewExtensionsKt.setVisible(searchViewContainer, false);
        }

        if (hostActivity != null) {
            ((LoadingOverlay) hostActivity).hideLoading();
        }
        stopRefreshing();
        // Unless the user pays by other means, every list shown here leads to a card fetch through
        // onStationsLoaded.
        if (!otherPaymentType) {
            onStationsLoaded();
        }

    }

    @Override
    public void onAliasInsertResult(AliasInsertResult responseObject, ErrorInfo errorInfo) {

    }

    public void onCodeReceived(String code) {

    }

    public void onRefreshRequested() {

    }

    @Override
    public void onFilterResult(boolean noResult, String query) {
        // For an empty result, a query shorter than three characters, or a missing query, keeps
        // the list visible, in line with onQueryTextChange, which filters only from three
        // characters. Example: "ab" with no match keeps the list, while "abc" shows the not-found
        // text with abc inserted.
        if (noResult) {
            if (hostActivity == null || query == null || query.equals("") || query.length() < 3) {
                if (noStationsText != null) {
                    noStationsText.setVisibility(View.INVISIBLE);
                }
                if (refreshLayout != null) {
                    refreshLayout.setVisibility(View.VISIBLE);
                }
                // The early return still updates the selected station, just as the normal path
                // does at the end.
                updateSelectedStation();
                return;
            }
            String noStationFound = String.format(hostActivity.getResources().getString(R.string.no_stations_found_through_filtering_text), query);
            if (noStationsText != null) {
                noStationsText.setText(noStationFound);
                noStationsText.setVisibility(View.VISIBLE);
            }
            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            if (noStationsText != null) {
                noStationsText.setVisibility(View.INVISIBLE);
            }
            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
            }
        }
        updateSelectedStation();
    }

    @Override
    public void onAliasAssertDefaultResult(AliasAssertResult responseObject, ErrorInfo errorInfo) {
        // Reply to making a card the default. Success calls onStationsLoaded, which fetches the
        // card list again; failure shows an error dialog. Either way, default_fleet_card_set is
        // stored as true.
        if (hostActivity != null) {
            ((LoadingOverlay) hostActivity).hideLoading();
        }
        if (responseObject != null && Objects.equals(responseObject.getStatus(), "success")) {
            if (Objects.equals(responseObject.getStatus(), "success")) {
                onStationsLoaded();
            }
        } else if (hostActivity != null && this.isAdded()) {
            aliasErrorDialog = AlertDialogs.createTwoButtonDialog(hostActivity, getResources().getString(R.string.fail_alias_assert_insert_header),
                    getResources().getString(R.string.fail_alias_assert_insert_body), hostActivity.getResources().getString(R.string.ok_text),
                    this::onAliasErrorDismiss, null, null);
            aliasErrorDialog.show();
        }

        Preferences.putBoolean(getContext(), "default_fleet_card_set", true);
    }

    private void onAliasErrorDismiss(@NonNull View v) {
        aliasErrorDialog.dismiss();
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // With no stations loaded, nothing is filtered. Fewer than three characters clear the
        // filter instead of narrowing it. Returning false leaves SearchView's default handling in
        // place.
        if (stationAdapter.getAllItems().size() > 0) {
            // filter only once at least three characters are entered
            if (newText.length() >= 3) {
                stationAdapter.filter(newText);
            } else {
                stationAdapter.filter("");
            }
        }
        return false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Even after a failure, the checks run once so the user still sees the network or GPS
        // prompts. locationRequested stays false, so startLocationUpdates ends in a failure dialog
        // instead of requesting fixes.
        if (MainActivity.stationSelectionActive) {
            if (firstResume && this.isVisible()) {
                locationRequested = false;
                checkLocationServices();
                firstResume = false;
            }
        } else {
            // When selection is inactive, only the flag is restored, ready for the next callback.
            MainActivity.stationSelectionActive = true;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting filters with any length of text, unlike typing.
        stationAdapter.filter(query);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        hideKeyboard();

        // On the first run, location_on_required is stored and default filtering is switched on.
        if (!Preferences.getBoolean(hostActivity, "location_on_required")) {
            Preferences.putBoolean(hostActivity, "location_on_required", true);
            Preferences.putBoolean(hostActivity, "is_default_filtering", true);
        }

        if (Preferences.getBoolean(hostActivity, "is_default_filtering")) {

            Preferences.putInt(hostActivity, "radius_search_value", 300);
            Preferences.putString(getContext(), "filter_search_method", "user_loc_stations_search");
        }

        // A return refreshes only after a location request has been made and while no reservation
        // is pending.
        if (locationRequested && !stationSelectionPending) {

            // 600000 ms is ten minutes. Example: returning eleven minutes after the last fetch
            // refreshes the list, while returning after five minutes does not.
            long timeSinceLastUpdate = Calendar.getInstance().getTimeInMillis() - Preferences.getLong(getContext(), "last_stations_update");
            if (timeSinceLastUpdate > 600000) {
                MainActivity.stationSelectionActive = true;
                if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    refreshStations();
                } else {
                    // Without permission, a dialog pointing to app settings appears once, until
                    // the user answers it.
                    if (!locationSettingsPrompted) {
                        locationSettingsPrompted = true;
                        locationPermissionDialog = AlertDialogs.createTwoButtonDialog(hostActivity, getString(R.string.no_gps_connection_title),
                                getString(R.string.location_on_required_body), getString(R.string.settings_text), view -> onLocationDeniedSettings(view),
                                getResources().getString(R.string.cancel_label), view -> onLocationRetryCancel(view));
                        locationPermissionDialog.show();
                        dialogs.add(locationPermissionDialog);
                    }
                }
            }
        }

        // filtersDirty is a static flag on StationMapFragment. When it is set, this resume reloads
        // only if filters changed and then clears both flags, skipping the reservation check.
        if (!StationMapFragment.filtersDirty) {

            // Both flags must be set: pending means a reservation was sent, ready means
            // showReservation arrived while paused. The QR screen then opens from the station
            // JSON stored by selectStation.
            if (stationSelectionPending && stationSelectionReady) {
                Gson gson = new Gson();
                String stationJson = Preferences.getString(getContext(), "selected_station");
                // This local variable shadows the field; its value is rebuilt from the JSON that
                // selectStation wrote.
                Station selectedStation = gson.fromJson(stationJson, Station.class);

                if (!paused) {
                    openQrCodeFragment(selectedStation);
                    stationSelectionPending = false;
                    stationSelectionReady = false;
                }
            }
        } else {
            if (StationMapFragment.filtersChanged) {
                loadStations("continue");
                StationMapFragment.filtersChanged = false;
            }
            StationMapFragment.filtersDirty = false;
        }
    }

    @Override
    public void onCardsUpdated(ArrayList<CardItem> cards, ErrorInfo errorInfo) {

    }

    public void onSomethingEmpty(String property) {
    }

    public void onStatusMessage(String message) {

    }

    public void onNoticeReceived(String notice) {

    }

    @Override
    public void showMessage(String errorResponse, boolean isLocal) {

        // A failed reservation clears both flags, so onResume will not try to open the QR screen.
        stationSelectionPending = false;
        stationSelectionReady = false;

        if (hostActivity != null & this.isAdded()) {
            String errMsg = errorResponse;
            // A numeric reply is an error code and is translated to text; anything else is shown
            // as given. Example: "42" is looked up through ApiErrorMessages, while "Timeout"
            // appears unchanged.
            if (ApiErrorMessages.isInteger(errorResponse)) {//translate error code to phrase

                errMsg = ApiErrorMessages.getErrorMessage(Integer.parseInt(errorResponse), getContext());
            }

            String msg = getResources().getString(R.string.fail_to_reserve_station);

            if (hostActivity != null) {
                reserveFailedDialog = AlertDialogs.createTwoButtonDialog(hostActivity, msg, errMsg,
                        hostActivity.getResources().getString(R.string.ok_text), this::onReserveFailedOk, null, null);
                reserveFailedDialog.show();
            }
        }
        if (hostActivity != null) {
            ((LoadingOverlay) hostActivity).hideLoading();
        }
    }

    // unregisters the location client callbacks
    @Override
    public void onDestroy() {
        super.onDestroy();
        locationClient.unregisterConnectionCallbacks(this);
        locationClient.unregisterConnectionFailedListener(this);
        // With the services dropped, selectStation and fetchNearbyStations recreate their service
        // when they find it null.
        locationClient = null;
        reservationService = null;
        stationService = null;

    }

    //location client connection callbacks
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The location checks run when selection is active and either this is the first resume
        // with the fragment visible or the list is empty. Example: a restored fragment with
        // stations skips the check, while an empty list runs it even when firstResume is false.
        boolean isListEmpty = stations.isEmpty();
        if (MainActivity.stationSelectionActive) {
            if ((firstResume && this.isVisible()) || isListEmpty) {
                // Set before checkLocationServices because startLocationUpdates requests fixes
                // only when this is true.
                locationRequested = true;
                checkLocationServices();
                firstResume = false;
            }
        } else {
            MainActivity.stationSelectionActive = true;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

        // Reconnect at most once per resume: firstResume is cleared here and set again only in onPause
        // or for a fresh state.
        if (firstResume && this.isVisible()) {
            // locationRequested is cleared, so until onConnected runs again, startLocationUpdates
            // shows a failure dialog instead of requesting fixes.
            locationRequested = false;
            locationClient.connect();

            firstResume = false;
        }
    }

    //location client connection callbacks end


    public void onTextReceived(String text) {

    }

    @Override
    public void showStationDetails(ArrayList<Station> stationDetails) {
        // A null or empty reply only hides the overlay.
        if (stationDetails == null || stationDetails.isEmpty()) {
            ((LoadingOverlay) getActivity()).hideLoading();
            return;
        }

        // When the first entry is inactive, the second one is taken, so an inactive first entry
        // has to be followed by another. Stations with a PIN go through showPinDialog before they
        // are selected.
        this.selectedStation = stationDetails.get(stationDetails.get(0).isInactive() ? 1 : 0);
        ((LoadingOverlay) getActivity()).hideLoading();

        if (this.selectedStation.hasPin()) {
            showPinDialog(this.selectedStation.getStationCode());
        } else {
            selectStation(this.selectedStation);
        }
    }

    /**
     * Pin popup for sites with PIN
     */
    public void showPinDialog(String stationCode) {
        // A plain AlertDialog with a custom layout. Only the positive button gets a handler, and
        // the dialog joins the list so onPause can dismiss it.
        pinDialog = new AlertDialog.Builder(getContext()).create();
        View dialogView = getLayoutInflater().inflate(R.layout.custom_alert_dialog_input_field, null);
        pinDialog.setView(dialogView);
        TextView textView = dialogView.findViewById(R.id.alert_dialog_title);
        Button okButton = dialogView.findViewById(R.id.alert_positive_button);
        textView.setText(getString(R.string.enter_station_pin_text));
        okButton.setOnClickListener(view -> onPinSubmitted(dialogView, stationCode, view));
        dialogs.add(pinDialog);
        pinDialog.show();
    }

    private void onPinSubmitted(@NonNull View dialogView, String stationCode, View view) {
        EditText editText = dialogView.findViewById(R.id.station_pin_code_editText);
        String pinCode = editText.getText().toString();
        // An empty PIN keeps the dialog open. A non-empty one is sent for validation and the
        // result comes back in showPinResult.
        if (pinCode.isEmpty()) {
            Toast.makeText(getContext(), getString(R.string.pin_guidance_row2), Toast.LENGTH_SHORT).show();
            // The keyboard is requested on the edit text's queue after 100 ms, while the dialog
            // stays open for another try.
            editText.postDelayed(() -> showKeyboard(editText), 100);
        } else {
            stationService.validateStationPin(stationCode, pinCode);
            pinDialog.dismiss();
            ((LoadingOverlay) hostActivity).showLoading();
        }
    }

    private void showKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT asks for the keyboard without forcing it open.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public boolean isActive() {
        // True only while the fragment is added to an activity.
        return this.isAdded();
    }

    @Override
    public boolean onClose() {

        // Closing the search clears the filter. Returning false keeps SearchView's own close
        // behaviour.
        stationAdapter.filter("");
        return false;
    }

    private void onServerErrorDismiss(@NonNull View v) {
        errorDialog.dismiss();
    }

    private void onStationConfirmed(Station nearStation, View view) {
        locationDetectedDialog.dismiss();

        // E-wallet car users at an e-wallet station go through the PPOI check; everyone else goes
        // through the detail fetch in onStationClick. ewalletStation holds the value from the last
        // onStationClick.
        boolean carEWalletUser = Preferences.getBoolean(getContext(), "is_car_e_wallet_user");

        if (carEWalletUser && ewalletStation) {
            stationService.checkPpoi(nearStation);
            ((LoadingOverlay) hostActivity).showLoading();
        } else {
            onStationClick(nearStation);
        }
    }

    private void onStationCancelled(View view) {
        // Declining reloads the wider list and forgets the saved near stations, so
        // fetchNearbyStations will not reuse them.
        locationDetectedDialog.dismiss();
        loadStations("continue");
        Preferences.clearNearStations(getContext());
    }

    private void onNoNearStationOk(View view) {
        noStationsDialog.dismiss();
        loadStations("continue");
    }

    private void onReserveFailedOk(View view) {
        reserveFailedDialog.dismiss();
    }

    private void onStationsFoundOk(@NonNull View v) {
        moreStationsDialog.dismiss();
    }

    private void onStationsFoundCancel(@NonNull View v) {
        moreStationsDialog.dismiss();
        loadStations("continue");
        Preferences.clearNearStations(getContext());
    }

    private void onLocationFailedOk(@NonNull View v) {
        locationFailedDialog.dismiss();
        // Loads with the saved coordinates, since no fix was obtained.
        loadStations("continue");
    }

    private void onLocationFailedRetry(@NonNull View v) {
        locationFailedDialog.dismiss();
        loadStations("continue");
    }

    public void onInfoReceived(String info) {

    }

    private void onNoNearStationRetry(@NonNull View v) {
        errorDialog.dismiss();
        loadStations("continue");
    }

    private void selectStation(Station selectedStation) {

        if (hostActivity != null) {
            String paymentType = Preferences.getString(getContext(), "payment_type_value");
            // Indoor stations paid in the app take the reservation path. Outdoor stations, or any
            // station when another payment type is set, open a station screen instead.
            if (!selectedStation.getEnvironment().equals("Outdoor") && !paymentType.equals(PaymentState.PaymentType.OTHER_PAYMENT.name())) {

                // Taps less than 1000 ms after the previous attempt are ignored. Example: a second
                // tap at 600 ms returns at once, while one at 1200 ms reserves again.
                if ((SystemClock.elapsedRealtime() - lastSelectionTime) < 1000) {
                    return;
                }
                lastSelectionTime = SystemClock.elapsedRealtime();

                if (hostActivity != null) {
                    ((LoadingOverlay) hostActivity).showLoading();
                }

                Gson gson = new Gson();
                String stationJson = gson.toJson(selectedStation);
                Preferences.putString(getContext(), "selected_station", stationJson);
                // Created lazily, because onDestroy drops the reference and onCreate never builds
                // it.
                if (reservationService == null) {
                    reservationService = new ReservationService(this, hostActivity);
                }
                reservationService.reserveIndoor(selectedStation);
                // The reservation result arrives in showReservation. If this fragment's paused
                // flag is set by then, the QR screen is opened later from the JSON saved above, so
                // that JSON must be written before reserveIndoor is called.
                stationSelectionPending = true;
                stationSelectionReady = false;
            } else {

                Bundle stationBundle = new Bundle();
                stationBundle.putSerializable("selected_station", selectedStation);

                Preferences.putBoolean(getContext(), "display_cards_popup", true);

                // Stations of type PaceStation open PaceStationFragment. Otherwise, e-wallet
                // stations for e-wallet car users start checkPpoi, and all the rest open pump
                // selection directly.
                if (selectedStation.getStationType().equals("PaceStation")) {
                    Fragment paceStationFragment = new PaceStationFragment();
                    paceStationFragment.setArguments(stationBundle);
                    ((NavigationCallback) hostActivity).showFragment(paceStationFragment, "PACE_STATION_FRAGMENT");
                } else if (Preferences.getBoolean(getContext(), "is_car_e_wallet_user") && ewalletStation) {
                    stationService.checkPpoi(selectedStation);
                    ((LoadingOverlay) hostActivity).showLoading();
                } else {
                    Fragment selectPumpFragment = new SelectPumpFragment();
                    selectPumpFragment.setArguments(stationBundle);
                    ((NavigationCallback) hostActivity).showFragment(selectPumpFragment, "SELECT_PUMP_FRAGMENT");
                }

                if (stationAdapter != null && stationAdapter.getAllItems() != null) {
                    // Copied into a new list, so later changes to the adapter's items do not alter
                    // it.
                    stations = new ArrayList<>(stationAdapter.getAllItems());
                }
                // Only this branch writes to the shared ViewModel; the reservation branch stores
                // the station as JSON in Preferences instead.
                selectedStationModel.setStation(selectedStation);
            }
        }
    }

    // request location updates
    private void requestLocationPermission() {
        // Asks for fine location with request code 131 when it is missing, and the answer goes to
        // onRequestPermissionsResult. When permission is already granted, it re-enables the search
        // row, hides the location-off button and starts updates at once.
        if (hostActivity != null) {
            if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                //permission not granted yet
                //onRequestPermissionsResult is called
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        131);
            } else {
                hostActivity.findViewById(R.id.filter_search_rl).setEnabled(true);
                if (locationOffButton != null) {
                    if (locationOffButton.getVisibility() == View.VISIBLE) {
                        locationOffButton.setVisibility(View.GONE);
                    }
                }
                startLocationUpdates();//permission already granted, go at it
            }
        }
    }

    private void openAppSettings(View v) {
        // Opens this app's details page in system settings. The return reaches onActivityResult
        // with code 131, which also re-checks GPS.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", hostActivity.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 131);
    }

    private void openMapsNavigation(Station station) {
        LatLng location = new LatLng(station.getLatitude(), station.getLongitude());
        // Declared outside the try so that the fallback can reuse the same URI.
        String uri = "";
        try {
            String label = location.latitude + " " + location.longitude;
            // The geo URI centers the map on the station and drops a pin there, labelled with the
            // coordinates themselves.
            uri = "geo:" + location.latitude + ',' + location.longitude + "?q=" + location.latitude + ',' + location.longitude + " (" + label + ')';
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no app takes the first intent, the same URI is tried without
            // FLAG_ACTIVITY_NEW_TASK, and a toast is shown if that fails too.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            } catch (ActivityNotFoundException innerEx) {
                Toast.makeText(getContext(), "This feature requires the Maps app", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openQrCodeFragment(Station selectedStation) {

        // Passes environment indoor, the stored match code and the station to the QR screen.
        Bundle stationBundle = new Bundle();
        stationBundle.putString("environment_in_use", "indoor");
        stationBundle.putString("transaction_match_code", transactionMatchCode);
        stationBundle.putSerializable("selected_station", selectedStation);
        Fragment qrCodeFragment = new QrPaymentFragment();
        qrCodeFragment.setArguments(stationBundle);

        ((LoadingOverlay) hostActivity).hideLoading();

        if (hostActivity != null) {
            // Replaces the activity's content container and adds the change to the back stack, so
            // back returns to this list.
            hostActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.pull_in_right,
                            R.anim.push_out_left,
                            R.anim.pull_in_left,
                            R.anim.push_out_right
                    )
                    .replace(R.id.content, qrCodeFragment, "QRCODE_FRAGMENT")
                    .addToBackStack(null)
                    .commit();
        }

    }

    private void sortStations() {
        // Prepares the stations, sorts them with compareStations, then updates them through
        // ResponseParser. A null or empty list is left untouched.
        if (stations != null && !stations.isEmpty()) {
            ResponseParser.prepareStations(stations);
            Collections.sort(stations, (station1, station2) -> compareStations(station1, station2));
            ResponseParser.updateStations(getContext(), stations);
        }
    }

    private static int compareStations(Station station1, Station station2) {
        // Preferred stations come first, then stations sorted by ascending distance, then by name.
        // Example: a preferred station at distance 5 sorts before a non-preferred one at 1, and
        // two non-preferred stations at equal distance sort alphabetically.
        if (station1.isPreferred() == station2.isPreferred()) {
            if (station1.getDistance().equals(station2.getDistance())) {//same distance
                return station1.getName().compareTo(station2.getName());
            }
            return station1.getDistance().compareTo(station2.getDistance());
        } else {
            return Boolean.compare(station2.isPreferred(), station1.isPreferred());
        }
    }

    private void checkLocationServices() {
        if (hostActivity != null) {
            // First step of the location chain. With no network, the no-internet dialog is shown;
            // with network, the GPS check follows, which leads on to the permission request and
            // the location updates.
            if (!NetworkUtils.isNetworkAvailable(hostActivity)) {//no network
                showNoInternetDialog();
            } else {
                checkGpsProvider();
            }
        }
    }

    private void fetchNearbyStations(double latitude, double longitude) {

        stopRefreshing();

        // Stays false unless saved near stations can be reused. In that case the server is not
        // asked.
        boolean newLocationRegistered = false;
        //has near stations saved
        ArrayList<Station> nearStations = Preferences.getNearStations(getContext());

        // At least one saved near station within range of the new position means all saved near
        // stations are appended, not only those in range, and a continue load follows. With none
        // in range, they are cleared.
        if (nearStations != null && nearStations.size() > 0) {

            ArrayList<Station> stationsInRange = DistanceUtils.stationsInRange(latitude, longitude, nearStations);
            if (stationsInRange.size() > 0) {
                for (Station station : nearStations) {
                    stations.add(station);
                }
                newLocationRegistered = true;
                loadStations("continue");
            } else {
                Preferences.clearNearStations(getContext());

            }
        }

        if (!newLocationRegistered) {
            if (hostActivity != null) {
                ((LoadingOverlay) hostActivity).showLoading();

                if (stationService == null) {
                    stationService = new StationService(this, this, hostActivity);
                }
                // Nearby search radius is 100. The fetch time is stored so that onResume can apply its
                // 10-minute refresh rule.
                stationService.fetchNearbyStations(latitude, longitude, 100,
                        Preferences.getBoolean(hostActivity, "charging_stations_active"));
                Preferences.putLong(getContext(), "last_stations_update", Calendar.getInstance().getTimeInMillis());

            }
        }

    }

    private void checkGpsProvider() {

        // With GPS off, a dialog offers the location-source settings under code 133. With GPS on,
        // permission is checked next. A null LocationManager leads to neither.
        LocationManager locationManager = (LocationManager) hostActivity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            if (hostActivity != null && this.isAdded()) {
                gpsDisabledDialog = AlertDialogs.createTwoButtonDialog(hostActivity, hostActivity.getResources().getString(R.string.no_gps_connection_title),
                        hostActivity.getResources().getString(R.string.no_GPS_connection_alert_message),
                        hostActivity.getResources().getString(R.string.settings_text),
                        view -> onGpsSettingsOpen(intent, view), getResources().getString(R.string.cancel_text),
                        view -> onGpsSettingsCancel(view));
                gpsDisabledDialog.show();
                dialogs.add(gpsDisabledDialog);
            }
        } else if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            requestLocationPermission();
        }
    }

    private void refreshStations() {

        // Clears the search text and collapses the view before emptying the list, the adapter and
        // the displayed stations.
        searchView.setQuery("", false);
        searchView.setIconified(true);

        stations.clear();
        stationAdapter.setItems(null, true);
        stationListModel.setDisplayedStations(null);
        checkLocationServices();

        if (hostActivity != null) {

            // The window is marked FLAG_NOT_TOUCHABLE after the location chain has been started.
            hostActivity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private void onGpsSettingsOpen(Intent intent, View v) {
        gpsDisabledDialog.dismiss();
        // The return reaches onActivityResult as 133, which asks for permission if GPS is now on.
        startActivityForResult(intent, 133);
    }

    private void onGpsSettingsCancel(@NonNull View v) {
        hostActivity.findViewById(R.id.filter_search_rl).setEnabled(false);
        if (locationOffButton != null) {
            locationOffButton.setVisibility(View.VISIBLE);
        }
        gpsDisabledDialog.dismiss();
    }

    private void onNoInternetSettings(Intent intent, View v) {
        noInternetDialog.dismiss();
        // Opened with startActivity, so no result comes back here; the user returns through
        // onResume.
        hostActivity.startActivity(intent);
    }

    private void onNoInternetCancel(@NonNull View v) {
        noInternetDialog.dismiss();
        // Cancelling re-checks connectivity. With network, the list is refreshed; without it, the
        // spinner and overlay are stopped.
        if (NetworkUtils.isNetworkAvailable(hostActivity)) {
            refreshStations();
        } else {
            stopRefreshing();
            if (hostActivity != null) {
                ((LoadingOverlay) hostActivity).hideLoading();
            }
        }
    }

    private void checkNewsBanner(Boolean active) {
        // The banner shows only when has_news_flag is set and MainActivity.appReady is true.
        // showNewsBanner clears appReady, so the banner appears once until that flag is set again.
        if (Preferences.getBoolean(getContext(), "has_news_flag")) {
            if (MainActivity.appReady) {
                showNewsBanner();
            }
        }
    }

    private void showNewsBanner() {
        // A five-second banner; tapping it opens NewsActivity and clears the banner.
        Alerter.create(hostActivity)
                .setText(R.string.news_banner_body)
                .setDuration(5000)
                .setBackgroundColorInt(Color.rgb(65, 154, 215))
                .setOnClickListener(view -> openNews(view))
                .show();

        MainActivity.appReady = false;
    }

    // Location callbacks
    private void onLocationUpdatesResult(@NonNull Status status) {
        // On failure, the listener is removed and a dialog's OK loads stations with the saved
        // coordinates. On success, the spinner stops and the overlay shows while fixes are
        // awaited.
        if (!status.getStatus().isSuccess()) {
            // status error, unregister
            // for location changes
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);

            if (hostActivity != null && this.isAdded()) {
                locationFailedDialog = AlertDialogs.createTwoButtonDialog(hostActivity, hostActivity.getResources().getString(R.string.location_failed_title),
                        hostActivity.getResources().getString(R.string.location_failed_body), hostActivity.getResources().getString(R.string.ok_text),
                        view -> onLocationFailedOk(view), null, null);
                locationFailedDialog.show();
                dialogs.add(locationFailedDialog);
            }
        } else {//success
            stopRefreshing();

            if (hostActivity != null) {
                ((LoadingOverlay) hostActivity).showLoading();
            }
        }
    }

    private void openNews(View view) {
        startActivity(new Intent(hostActivity, NewsActivity.class));
        Alerter.clearCurrent(hostActivity);
    }

    private void updateSelectedStation() {

        // Uses the adapter's shown items, so the choice follows the current filter.
        List<Station> list = stationAdapter.getItems();
        if (list != null && !list.isEmpty()) {
            // A first row that is inactive is skipped. Example: rows inactive A then B select B;
            // an empty list sets null.
            int selectedIndex = list.get(0).isInactive() ? 1 : 0;
            Station selectedStation = list.get(selectedIndex);
            selectedStationModel.setStation(selectedStation);
        } else {
            selectedStationModel.setStation(null);
        }
    }

    private void startLocationUpdates() {
        // On Android 6 and later, missing fine-location permission skips updates and loads
        // stations from the saved data instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hostActivity != null) {
                if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    loadStations("continue");
                    return;
                }
            }
        }
        MainActivity.stationSelectionActive = true;
        // Asks for high-accuracy fixes every 3000 ms, accepting them as often as every 1000 ms.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(3000)
                .setFastestInterval(1000);

        // Fixes are requested only when locationRequested is set and the client is connected.
        // Otherwise a failure dialog offers a reload.
        if (locationRequested && locationClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this)
                    .setResultCallback(aStatus -> onLocationUpdatesResult(aStatus));
        } else if (hostActivity != null && this.isAdded()) {
            locationFailedDialog = AlertDialogs.createTwoButtonDialog(hostActivity, hostActivity.getResources().getString(R.string.location_failed_title),
                    hostActivity.getResources().getString(R.string.location_failed_body), hostActivity.getResources().getString(R.string.ok_text),
                    view -> onLocationFailedRetry(view), null, null);
            locationFailedDialog.show();
            dialogs.add(locationFailedDialog);
        }
    }

    private void showNoInternetDialog() {
        // The settings button opens the general settings screen, and cancel re-checks
        // connectivity.
        final Intent intent = new Intent(Settings.ACTION_SETTINGS);
        if (hostActivity != null && this.isAdded()) {
            noInternetDialog = AlertDialogs.createTwoButtonDialog(hostActivity, hostActivity.getResources().getString(R.string.no_internet_connection_title),
                    hostActivity.getResources().getString(R.string.no_internet_connection_alert_message),
                    hostActivity.getResources().getString(R.string.settings_text),
                    view -> onNoInternetSettings(intent, view), getResources().getString(R.string.cancel_text),
                    view -> onNoInternetCancel(view));
            noInternetDialog.show();
            dialogs.add(noInternetDialog);
        }
    }

    private void openFleetCard(CardItem cardItem) {
        // Only the id of the CardItem built in onCardsLoaded is sent.
        CardAliasApi.setCardDefault(getContext(), this, cardItem.getCardId());
    }

    private void showStationsFound(ArrayList<Station> stations) {

        // One station, or two where the first is inactive, counts as a single detected station: it
        // is saved as a near station and the user is asked to confirm it. Example: inactive A then
        // B asks to confirm B, while A and B show the several-stations dialog.
        if ((stations.size() == 1) || (stations.size() == 2 && stations.get(0).isInactive())) {

            Preferences.saveNearStations(getContext(), stations);
            Station nearStation = stations.size() == 1 ? stations.get(0) : stations.get(1);
            Station currentStation = stations.get(0).isInactive() ? stations.get(1) : stations.get(0);
            // The station's toString text is inserted into the template, and fromHtmlString then
            // turns the HTML into plain text.
            String body = String.format(hostActivity.getResources().getString(R.string.location_detected_body), currentStation.toString());
            if (hostActivity == null) {
                return;
            }
            locationDetectedDialog = AlertDialogs.createTwoButtonDialog(hostActivity, hostActivity.getResources().getString(R.string.location_detected_title),
                    fromHtmlString(body), hostActivity.getResources().getString(R.string.confirm_text),
                    view -> onStationConfirmed(nearStation, view),
                    getResources().getString(R.string.cancel_text), view -> onStationCancelled(view));
            locationDetectedDialog.show();
            dialogs.add(locationDetectedDialog);
        } else if (stations.size() >= 2) {
            if (hostActivity == null) {
                return;
            }

            moreStationsDialog = AlertDialogs.createTwoButtonDialog(hostActivity, hostActivity.getResources().getString(R.string.location_detected_title),
                    hostActivity.getResources().getString(R.string.more_stations_located),
                    hostActivity.getResources().getString(R.string.ok_text),
                    view -> onStationsFoundOk(view), getResources().getString(R.string.cancel_text),
                    view -> onStationsFoundCancel(view));
            moreStationsDialog.show();
            dialogs.add(moreStationsDialog);
        }
    }

    @SuppressWarnings("deprecation")
    private static String fromHtmlString(@NonNull String source) {
        // Uses the mode-based Html.fromHtml on Android 7 and later and the older overload before
        // that. Either way it returns plain text with the markup removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(source).toString();
        }
    }

    private void hideKeyboard() {
        if (hostActivity != null) {
            // A focused view is needed for its window token; with no focus, there is no keyboard
            // to hide.
            View view = hostActivity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    // Location callbacks end

    private void stopRefreshing() {
        // Turns off the pull-to-refresh spinner only if it is running.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void onStationsLoaded() {

        // Shows the overlay, then requests the user's cards with this fragment as the card
        // listener. onCardsLoaded hides the overlay again.
        if (hostActivity != null) {
            ((LoadingOverlay) hostActivity).showLoading();
        }

        CardAliasApi.fetchCardsForUser(getContext(), this);
    }

    private void resetStationsIfNeeded() {
        // With selection active, stale stations are dropped from the list, the adapter and the
        // ViewModel. The client is connected in every case, so onConnected or onConnectionFailed
        // follows.
        if (MainActivity.stationSelectionActive) {
            stations.clear();
            stationAdapter.setItems(null, true);
            stationListModel.setDisplayedStations(null);
        }
        locationClient.connect();
    }

    /**
     * Shows the saved stations or requests them from the server.
     */
    private void loadStations(String action) {
        // Before anything else, the search method is moved to all_stations_search when no
        // coordinates are saved.
        saveSearchDefaults();

        // The fetch branch runs when the ViewModel is loaded or the action is continue. Otherwise
        // the in-memory list is shown as it is. Example: with nothing loaded,
        // stations_found_in_area shows the current list and then the confirm dialog, without a
        // fetch.
        if (stationListModel.isLoaded() || action.equals("continue")) {

            // The "back" action skips the overlay here.
            if (!action.equals("back")) {
                if (hostActivity != null) {
                    ((LoadingOverlay) hostActivity).showLoading();
                }
            }

            // On this branch, stations_found_in_area only opens the confirm dialog and returns,
            // leaving the adapter unchanged.
            if (action.equals("stations_found_in_area")) {
                showStationsFound(stations);
                return;
            }

            // The server is asked only while selection is active; otherwise nothing more happens
            // on this branch.
            if (MainActivity.stationSelectionActive) {
                if (hostActivity != null) {
                    ((LoadingOverlay) hostActivity).showLoading();
                }

                // Mandator GUIDs are stored as a JSON list and decoded with Gson before the
                // request.
                final String mandatorGuidsJson = Preferences.getString(hostActivity, "mandator_guid_array_list_key");
                Gson gson = new Gson();
                ArrayList<String> mandatorGuids = gson.fromJson(mandatorGuidsJson, new TypeToken<List<String>>() {
                }.getType());

                // Coordinates, fuel type, radius and the charging setting are read from
                // Preferences at call time, so changes made by onResume or onStationsByProduct
                // apply to this call.
                stationService.fetchStationsByProduct(Preferences.getString(hostActivity, "user_latitude"),
                        Preferences.getString(hostActivity, "user_longitude"),
                        Preferences.getString(hostActivity, "fuel_type_search_value"),
                        mandatorGuids,
                        action, Preferences.getInt(hostActivity, "radius_search_value"),
                        Preferences.getBoolean(hostActivity, "charging_stations_active"));
                // The time is recorded for onResume's ten-minute check.
                Preferences.putLong(getContext(), "last_stations_update", Calendar.getInstance().getTimeInMillis());
            }

        } else {
            stationAdapter.setItems(stations, true);
            stationListModel.setDisplayedStations(stations);
            if (action.equals("stations_found_in_area")) {
                showStationsFound(stations);
            }
            if (hostActivity != null) {
                ((LoadingOverlay) hostActivity).hideLoading();
            }

            ViewExtensionsKt.setVisible(searchViewContainer, true);
        }
    }

    /**
     * Falls back to searching all stations when no user location is saved.
     *
     * @return always true
     */
    private boolean saveSearchDefaults() {
        boolean ready = true;

        String currentFilterMethod = Preferences.getString(getContext(), "filter_search_method");
        // Example: the user_loc_stations_search method with an empty latitude or longitude is
        // switched to all_stations_search.
        if ("user_loc_stations_search".equals(currentFilterMethod)) {
            String lat = Preferences.getString(getContext(), "user_latitude");
            String lng = Preferences.getString(getContext(), "user_longitude");
            if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng)) {
                Preferences.putString(getContext(), "filter_search_method", "all_stations_search");
            }
        }

        String filter_fuel_value_preference = Preferences.getString(getContext(), "fuel_type_search_value");
        if (!filter_fuel_value_preference.isEmpty() && !filter_fuel_value_preference.equals("no_selection")) {
        }

        boolean chargingActive = Preferences.getBoolean(getContext(), "charging_stations_active");
        boolean paceActive = Preferences.getBoolean(getContext(), "pace_stations");

        return ready;
    }

    private boolean isGpsEnabled() {
        // Returns false when the LocationManager is missing.
        LocationManager manager = (LocationManager) hostActivity.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void onLocationSettingsOpen(Intent intent, View v) {
        locationRequirementsDialog.dismiss();
        // The return reaches onActivityResult as 133.
        startActivityForResult(intent, 133);
    }

    private void onLocationSettingsCancel(View v) {
        hostActivity.findViewById(R.id.filter_search_rl).setEnabled(false);
        if (locationOffButton != null) {
            locationOffButton.setVisibility(View.VISIBLE);
        }
        locationRequirementsDialog.dismiss();
    }

    private void onAppSettingsOpen(View v) {
        // Opens the app-details page like openAppSettings. The return reaches onActivityResult as
        // 131.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", hostActivity.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 131);
    }

    private void onAppSettingsCancel(View v) {
        hostActivity.findViewById(R.id.filter_search_rl).setEnabled(false);
        if (locationOffButton != null) {
            locationOffButton.setVisibility(View.VISIBLE);
        }
        locationRequirementsDialog.dismiss();
    }

    private void onLocationOffClicked(View v) {
        // With GPS off, the steps dialog points to location settings. With GPS on, nothing happens
        // unless the client is connected and permission is missing; in that case the dialog points
        // to app settings.
        if (!isGpsEnabled()) {
            //gps not on, requires both
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            if (hostActivity == null || !this.isAdded()) {
                return;
            }
            locationRequirementsDialog = AlertDialogs.createLocationStepsDialog(hostActivity, getResources().getString(R.string.location_requirements_title),
                    getResources().getString(R.string.device_location_on_text), getResources().getString(R.string.app_location_permissions_text),
                    getResources().getString(R.string.settings_text),
                    view -> onLocationSettingsOpen(intent, view), getResources().getString(R.string.cancel_text),
                    view -> onLocationSettingsCancel(view));
        } else {
            //gps ok, but check app permissions
            if (locationClient.isConnected()) {
                if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            } else {
                return;
            }
            locationRequirementsDialog = AlertDialogs.createLocationStepsDialog(hostActivity, getResources().getString(R.string.location_requirements_title),
                    getResources().getString(R.string.device_location_on_text), getResources().getString(R.string.app_location_permissions_text),
                    getResources().getString(R.string.settings_text),
                    view -> onAppSettingsOpen(view), getResources().getString(R.string.cancel_text),
                    view -> onAppSettingsCancel(view));
        }

        // Both branches that reach this point have just built a fresh steps dialog, which is shown
        // and added to the list.
        locationRequirementsDialog.show();
        dialogs.add(locationRequirementsDialog);
    }

    private void onNoStationsFoundOk(@NonNull View v) {
        noStationsDialog.dismiss();
    }

}
