/*
 * Lists the pumps or charging points of one station and takes the user from choosing one to the
 * refuelling screen. onCreateView reads the station from its arguments or from the JSON copy in
 * Preferences. It then builds a grid of pumps, or a list of charging points fetched through
 * ChargingRequests. Fuel, wash and hydrogen pumps are reserved through StationFillingApi. Charging
 * points are started remotely or chosen as an EVSE. Results return through this fragment's
 * listener methods, which open PIN, mileage, vehicle, payment or refuelling screens. Static flags
 * and the Preferences keys "selected_station", "selected_pump" and "m_transaction_guid" let
 * onResume replay navigation that arrived while the fragment was stopped.
 */
package app.zenretec;

import app.cards.CardResultListener;
import app.cards.CardsFragment;
import app.decoration.GridSpacing;
import app.decoration.SingleColumnSpacing;
import app.favorites.FavoriteStationsViewModel;
import app.host.LoadingOverlay;
import app.host.DrawerHost;
import app.host.NavigationCallback;
import app.mileage.MileageFragment;
import app.model.AliasAssertResult;
import app.model.AliasInsertResult;
import app.model.CardItem;
import app.model.CardList;
import app.model.ChargingPoint;
import app.model.ErrorInfo;
import app.model.FleetCardData;
import app.model.FuelPrice;
import app.model.Pump;
import app.model.Station;
import app.model.VehicleProduct;
import app.api.AuthorizationApi;
import app.api.CardAliasApi;
import app.api.ChargingRequests;
import app.api.StationFillingApi;
import app.pincode.PinCodeContract;
import app.pincode.PinCodeFragment;
import app.refuel.RefuellingFragment;
import app.station.select.ChargingView;
import app.station.select.StationsTabsFragment;
import app.stations.ChargingPumpAdapter;
import app.stations.PumpAdapter;
import app.util.AlertDialogs;
import app.util.ApiErrorMessages;
import app.util.PaymentState;
import app.util.Preferences;
import app.vehicle.SelectVehicleFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.PreAuthAmountActivity;
import com.zenvoto.mobile_terminal.activities.SaferPayActivity;
import com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions.InstructionsActivity;
import com.polsat.stacjeneso.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each presenter it creates is given this fragment as its listener, so reservation, authorization,
 * charging and card results all come back through methods of this class; it is also the click
 * listener of both list adapters.
 */
public class SelectPumpFragment extends Fragment
        implements StationFillingListener, PinCodeContract,
        PumpAdapter.OnPumpClickListener, CardResultListener,
        ChargingView, ChargingPumpAdapter.OnPumpSelectedListener {
    /**
     * Current station shown on screen; set in onCreateView and replaced whenever the favorite
     * stations LiveData emits a non-null station to onStationChanged.
     */
    private Station station;
    /**
     * When true, onCreateView skips the card fetch, so no default card dialog appears.
     */
    private boolean isOtherPayment;
    /**
     * These flags are static, so every instance of this fragment shares them and they outlive a
     * single view. onCreateView clears transactionPending, paymentSucceeded and navigationPending
     * but not isPaused. onResume reads them to decide whether work that was deferred while paused should
     * run on resume.
     */
    private static boolean transactionPending;
    /**
     * Set to true by onStop and onPause and to false by onStart and onResume; onReserved and
     * onTransactionStarted only navigate while it is false.
     */
    private static boolean isPaused;
    /**
     * Set by onReserved when a PIN, mileage or vehicle screen must follow, and by onRedirect;
     * onResume replays the reservation only when this is set and paymentSucceeded is false.
     */
    private static boolean navigationPending;
    /**
     * Only one of the two adapters is created per view: evseAdapter for OICP and OCHP stations,
     * pumpsAdapter for all others; onStationChanged relies on the same provider split.
     */
    private PumpAdapter pumpsAdapter;
    private ChargingPumpAdapter evseAdapter;
    /**
     * For charging stations this list also receives every loaded charging point, so
     * station.setPumps sees them as pumps.
     */
    private ArrayList<Pump> pumps;
    private FragmentActivity hostActivity;
    /**
     * Created in onCreate and set to null in onDestroyView; selectPump and toggleFavorite create
     * it again when it is missing.
     */
    private StationFillingApi pumpPresenter;
    private AuthorizationApi authorizationPresenter;
    private ChargingRequests evsePresenter;
    private TextView pumpInfoText;
    private ImageButton favoriteButton;
    /**
     * Set by both click handlers and read later by reservation, authorization and the charging
     * callbacks; the charging paths cast it to ChargingPoint.
     */
    private Pump selectedPump;
    /**
     * Dialogs are kept in fields so that their button handlers, which receive only the View, can
     * dismiss them; infoDialog is reused by the LNG not-configured and H2 declined dialogs, and
     * startChargingFailDialog by three failure paths.
     */
    private AlertDialog reserveFailDialog;
    private AlertDialog authorizeFailDialog;
    private AlertDialog lngSecurityDialog;
    private AlertDialog infoDialog;
    private AlertDialog serverErrorDialog;
    private AlertDialog startChargingFailDialog;
    private AlertDialog fleetCardDialog;
    private AlertDialog chargingPointDialog;
    private AlertDialog h2SecurityDialog;

    /**
     * Example: an accepted call at 5000 ms followed by one at 5600 ms gives 600 < 1000, so
     * selectPump drops the second.
     */
    private static final long MIN_CLICK_INTERVAL = 1000; //this is the time in milliseconds
    private long lastClickTime = 0; //holds last click time
    private boolean ignorePinFlag = false; //set when the default card needs no PIN
    private ArrayList<ChargingPoint> chargingPoints;
    private boolean isCarEWalletUser = false; //set for car e-wallet users
    /**
     * Only changes the info text shown under the list.
     */
    private boolean isWashStation = false;
    public static boolean paymentSucceeded;
    /**
     * Filled by onCardsLoaded from the first card flagged as default and used to choose which card
     * dialog is shown.
     */
    private String defaultCardNumber;
    private String defaultCardAlias;
    /**
     * Guid of the first fuel price of a wash pump, set in onReserved; authorization sends it for
     * Wash and WashBox pumps and an empty string for all others.
     */
    private String productGuid="";
    /**
     * Received in onDirectIdReceived and passed to the refuelling screen by openChargingPoint.
     */
    private String directId;
    private TextView preAuthInfoText;
    /**
     * Starts as the station's amount and is replaced by the value returned from the pre-auth
     * editor; it is sent with every reservation and passed to the picker and vehicle screens.
     */
    int preAuthAmount;

    /**
     * hostActivity is captured once here and later cast to LoadingOverlay, DrawerHost and
     * NavigationCallback, so the host activity must implement all three.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        pumpPresenter = new StationFillingApi(this, getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_pump,
                container, false);

        // With no host activity none of the setup below runs, but the info text lines and the card
        // fetch at the end still do.
        if (hostActivity != null) {
            // Clearing these stops state left by a previous instance from triggering onResume's deferred
            // work.
            transactionPending = false;
            paymentSucceeded = false;
            navigationPending = false;
            // The PIN flag comes from a value that onCardsLoaded saved on an earlier visit;
            // onCardsLoaded overwrites it once this visit's card list arrives.
            ignorePinFlag = Preferences.getBoolean(getContext(), "ignore_pin_flag");
            isCarEWalletUser = Preferences.getBoolean(getContext(), "is_car_e_wallet_user");
            // True only when the stored payment type equals OTHER_PAYMENT. In that case
            // fetchCards, the card fetch, is skipped.
            isOtherPayment = Preferences.getString(getContext(), "payment_type_value")
                    .equals(PaymentState.PaymentType.OTHER_PAYMENT.name());
            Station savedStation;
            RecyclerView recyclerView;
            pumpInfoText = rootView.findViewById(R.id.select_pump_info_tv);
            chargingPoints = new ArrayList<>();
            pumps = new ArrayList<>();

            // The station passed in the arguments takes priority over the Preferences copy.
            Bundle args = getArguments();
            if (args != null) {
                savedStation = (Station) args.getSerializable("selected_station");
            } else {
                savedStation = null;
            }
            if (savedStation != null && savedStation.getStationType().equals("Wash"))
                isWashStation = true;

            // Charging stations start with empty lists; the points come later in
            // onChargingPointsLoaded, and no Preferences copy of the station is written for them.
            if (savedStation != null) {
                if (savedStation.getProvider().equals("OICP") || savedStation.getProvider().equals("OCHP")) {

                    // An existing charging presenter is reused, because onDestroyView does not
                    // clear it.
                    if (evsePresenter == null)
                        evsePresenter = new ChargingRequests(this, hostActivity);
                    evsePresenter.fetchChargingPoints(savedStation.getId());
                    pumpInfoText.setText(getResources().getString(R.string.select_charging_point_info));
                    ((LoadingOverlay) hostActivity).showLoading();
                } else {
                    // Saved so that onResume and onTransactionStarted can restore the station after
                    // recreation.
                    pumps = savedStation.getPumps();
                    // The station is stored as Gson JSON so it can be rebuilt after the fragment
                    // is recreated without arguments.
                    String savedStationJSON = new Gson().toJson(savedStation);
                    Preferences.putString(getContext(), "selected_station", savedStationJSON);
                }
            } else {
                // Without arguments the station comes only from Preferences, so a station must
                // have been saved under "selected_station" before the fragment is opened this way.
                savedStation = new Gson().fromJson(
                        Preferences.getString(getContext(), "selected_station"), Station.class);
                pumps = savedStation.getPumps();
            }
            station = savedStation;

            //enable add to favorite
            favoriteButton = hostActivity.findViewById(R.id.add_to_favorites_button);
            if (favoriteButton != null) {
                favoriteButton.setVisibility(View.VISIBLE);
                updateFavoriteIcon();
                favoriteButton.setClickable(true);
                favoriteButton.setOnClickListener(this::toggleFavorite);
            }

            recyclerView = rootView.findViewById(R.id.pumps_grid_rv);
            if (recyclerView != null) {
                RecyclerView.Adapter adapter;
                // Same provider test as above: OICP and OCHP get a vertical list of charging
                // points; every other provider gets a grid of pumps.
                if (savedStation.getProvider().equals("OICP") || savedStation.getProvider().equals("OCHP")) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                            LinearLayoutManager.VERTICAL, false));

                    recyclerView.setHasFixedSize(true);

                    // The adapter receives the still empty chargingPoints list, which
                    // onChargingPointsLoaded fills later.
                    ChargingPumpAdapter chargingPumpAdapter =
                            new ChargingPumpAdapter(getContext(), this, chargingPoints);
                    evseAdapter = chargingPumpAdapter;
                    adapter = chargingPumpAdapter;
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                            getResources().getInteger(R.integer.pumps_columns)));

                    recyclerView.setHasFixedSize(true);

                    // A column count of 1 uses single-column spacing; any other count uses grid
                    // spacing taken from spacing_in_pixels.
                    if (getResources().getInteger(R.integer.pumps_columns) == 1)
                        recyclerView.addItemDecoration(new SingleColumnSpacing(getContext()));
                    else {
                        int spacingInPixels = getResources()
                                .getDimensionPixelSize(R.dimen.spacing_in_pixels);

                        recyclerView.addItemDecoration(new GridSpacing(spacingInPixels));
                    }
                    PumpAdapter pumpAdapter = new PumpAdapter(this, pumps);
                    pumpsAdapter = pumpAdapter;
                    adapter = pumpAdapter;
                }

                recyclerView.setAdapter(adapter);
            }
            // Emissions from the shared favorites ViewModel go to onStationChanged, which can
            // replace the station and the adapter's items.
            observeFavoriteStations();
            preAuthInfoText = rootView.findViewById(R.id.pre_auth_amount_info);
            preAuthAmount = savedStation.getPreAuthAmount();
            // The pre-auth panel appears only for OTHER_PAYMENT and a non-zero amount; for example
            // an amount of 0 keeps it hidden even with that payment type.
            if (Preferences.getString(getContext(), "payment_type_value").equals(PaymentState.PaymentType.OTHER_PAYMENT.name())
                    && preAuthAmount != 0) {
                showPreAuthInfo(rootView);
            }
        }

        // These lines run after the setup above, so they override any text set there; when the
        // user is a car e-wallet user and the station is a wash station, the wash text wins
        // because it is set last.
        TextView info = rootView.findViewById(R.id.select_pump_info_tv);
        if (isCarEWalletUser)
            info.setText(R.string.is_car_e_wallet_info);
        if (isWashStation)
            info.setText(R.string.washing_box_info);

        if (!isOtherPayment)
            fetchCards();

        return rootView;
    }

    /**
     * Only the fuel and authorization presenters are cleared here; the charging presenter and the
     * favorite observer's owner are left to the view lifecycle.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pumpPresenter = null;
        authorizationPresenter = null;
        if (favoriteButton != null)
            favoriteButton.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both this method and isActive report isAdded.
     */
    public boolean isAttached() {
        return isAdded();
    }

    @Override
    public boolean isActive() {
        return isAdded();
    }

    @Override
    public void onStart() {
        super.onStart();
        isPaused = false;
        // The toolbar title uses this.station, so the station must have been resolved by
        // onCreateView before the fragment starts.
        if (hostActivity != null) {
            ((DrawerHost) hostActivity).setBackButtonVisibility(View.VISIBLE);
            ((DrawerHost) hostActivity).setToolbarTitle(this.station.getName());
            ((DrawerHost) hostActivity).setDrawerEnabled(false, false);

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isPaused = true;
    }

    /**
     * Replays work that a callback deferred while the fragment was stopped, using the station and
     * pump copies in Preferences rather than the fields.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        Gson gson = new Gson();

        String savedStationJSON = Preferences.getString(getContext(), "selected_station");
        String savedPumpJSON = Preferences.getString(getContext(), "selected_pump");

        // First case: onReserved ran while paused and left navigationPending set without a
        // payment, so after 500 ms startPendingTransaction either treats the transaction as
        // started or replays onReserved.
        if (navigationPending && !paymentSucceeded) {
            boolean requestMileage = Preferences.getBoolean(getContext(), "request_mileage");
            Station savedStation = gson.fromJson(savedStationJSON, Station.class);
            Pump savedPump = gson.fromJson(savedPumpJSON, Pump.class);
            // The short delay lets the resumed fragment settle before navigation starts.
            new Handler().postDelayed(() -> {
                startPendingTransaction(requestMileage, savedStation, savedPump);
            }, 500);
            // Cleared at once, before the delayed call runs; a replayed onReserved may set it
            // again.
            navigationPending = false;
        } else if (transactionPending && paymentSucceeded) {
            Station savedStation = gson.fromJson(savedStationJSON, Station.class);
            Pump savedPump = gson.fromJson(savedPumpJSON, Pump.class);
            Bundle args = new Bundle();
            args.putSerializable("selected_station", savedStation);
            args.putSerializable("selected_pump", savedPump);
            // This guid is the one onTransactionStarted stored when its storeGuid argument was
            // true.
            args.putString("transactionGuid", Preferences.getString(getContext(), "m_transaction_guid"));
            Fragment refuelingFragment = new RefuellingFragment();
            refuelingFragment.setArguments(args);
            if (hostActivity != null)
                hostActivity.getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right,
                                R.anim.push_out_left,
                                R.anim.pull_in_left,
                                R.anim.push_out_right)
                        .replace(R.id.content, refuelingFragment, "REFUELLING_FRAGMENT")
                        .addToBackStack(null).commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * Both flags are reset first. A default card needing no PIN and no mileage, or a car e-wallet
     * user, goes straight to authorization. Every other case sets navigationPending. If the
     * fragment is paused, navigationPending stays set and onResume replays this call on resume.
     */
    @Override
    public void onReserved(Station station, Pump pump, boolean requestMileage) {
        transactionPending = false;
        paymentSucceeded = false;
        String pumpType = pump.getType();
        Fragment nextFragment;


        // Wash pumps take the guid of their first fuel price, so they need at least one fuel
        // price.
        if (pumpType.equals("Wash") || pumpType.equals("WashBox"))
            productGuid = pump.getFuelPrices().get(0).getGuid();

        // authorizeSelectedPump authorizes selectedPump, not the pump passed in here.
        if ((ignorePinFlag && !requestMileage) || isCarEWalletUser) {
            authorizeSelectedPump();
        } else {
            navigationPending = true;
        }

        // Navigation happens only now and only while not paused; otherwise navigationPending stays
        // set for onResume.
        if (navigationPending && !isPaused && hostActivity != null) {
            ((LoadingOverlay) hostActivity).hideLoading();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", station);
            bundle.putSerializable("selected_pump", pump);
            bundle.putSerializable("request_mileage", requestMileage);
            bundle.putString("product_guid",productGuid);

            // The pump is saved so that onResume can rebuild it if navigation has to be replayed.
            Gson gson = new Gson();
            String json = gson.toJson(pump);
            Preferences.putString(getContext(), "selected_pump", json);

            // Example: a fuel pump whose default card needs a PIN and mileage has ignorePinFlag
            // false, so navigationPending is set, requestMileage is true and the mileage screen
            // opens; the same card without mileage opens the PIN screen, and LNG always opens
            // vehicle selection.
            if (pumpType.equals("LNG")) {
                nextFragment = new SelectVehicleFragment();
                nextFragment.setArguments(bundle);
                ((NavigationCallback) hostActivity).showFragment(nextFragment, "SELECT_VEHICLE_FRAGMENT");
            } else {
                if (!requestMileage) {
                    nextFragment = new PinCodeFragment();
                    nextFragment.setArguments(bundle);
                    ((NavigationCallback) hostActivity).showFragment(nextFragment, "PIN_CODE_FRAGMENT");
                } else {
                    nextFragment = new MileageFragment();
                    nextFragment.setArguments(bundle);
                    ((NavigationCallback) hostActivity).showFragment(nextFragment, "MILEAGE_FRAGMENT");
                }
            }
        }
    }

    /**
     * Both flags are set before the pause check. If the fragment is paused they stay set and onResume
     * opens the refuelling screen on resume. Otherwise it opens here and both flags are cleared.
     * Station and pump fall back to their Preferences copies when the fields are null.
     */
    @Override
    public void onTransactionStarted(String transactionGuid, boolean storeGuid) {

        Station station;
        Pump pump;
        station = this.station;
        pump = selectedPump;
        transactionPending = true;
        paymentSucceeded = true;

        // The fields can be null when this call comes from a replay, so the Preferences copies are
        // used instead.
        if (station == null) {
            Gson gson = new Gson();
            String json = Preferences.getString(getContext(), "selected_station");
            station = gson.fromJson(json, Station.class);
        }

        if (pump == null) {
            Gson gson = new Gson();
            String json = Preferences.getString(getContext(), "selected_pump");
            pump = gson.fromJson(json, Pump.class);
        }

        // The guid is written only when storeGuid is true. startPendingTransaction passes false because
        // it has just read the guid from this key.
        if (storeGuid)
            Preferences.putString(getContext(), "m_transaction_guid", transactionGuid);

        if (hostActivity != null)
            ((LoadingOverlay) hostActivity).hideLoading();

        if (!isPaused) {
            Bundle args = new Bundle();
            args.putSerializable("selected_station", station);
            args.putSerializable("selected_pump", pump);
            args.putString("transactionGuid", transactionGuid);
            Fragment refuelingFragment = new RefuellingFragment();
            refuelingFragment.setArguments(args);

            // The refuelling fragment replaces the whole content container and is put on the back
            // stack, so back returns to this screen.
            hostActivity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.pull_in_right,
                            R.anim.push_out_left,
                            R.anim.pull_in_left,
                            R.anim.push_out_right)
                    .replace(R.id.content,
                            refuelingFragment,
                            "REFUELLING_FRAGMENT")
                    .addToBackStack(null).commit();
            paymentSucceeded = false;
            transactionPending = false;
        }
    }

    /**
     * Hides the loading overlay and shows a dialog with a single OK button, since the second
     * button's text and handler are null.
     */
    @Override
    public void showChargingStartFailure(String message) {
        if (hostActivity != null)
            ((LoadingOverlay) hostActivity).hideLoading();

        if (hostActivity != null) {
            startChargingFailDialog = AlertDialogs.createTwoButtonDialog(
                    hostActivity,
                    "Start Charging Failure",
                    message,
                    hostActivity.getResources().getString(R.string.ok_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startChargingFailDialog.dismiss();
                        }
                    },
                    null,
                    null);
            startChargingFailDialog.show();
        }
    }

    /**
     * Reuses the startChargingFailDialog field with a different title, so only the latest of these
     * dialogs can be dismissed through that field.
     */
    @Override
    public void showSelectEvseFailure(String message) {
        if (hostActivity != null)
            ((LoadingOverlay) hostActivity).hideLoading();

        if (hostActivity != null) {
            startChargingFailDialog = AlertDialogs.createTwoButtonDialog(
                    hostActivity,
                    "Select Evse Failure",
                    message,
                    hostActivity.getResources().getString(R.string.ok_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startChargingFailDialog.dismiss();
                        }
                    },
                    null,
                    null);
            startChargingFailDialog.show();
        }
    }

    /**
     * The dialog is shown only while the fragment passes the same check isAttached uses. Local
     * errors show the text as it is. Server errors parse "Code" from a JSON body, falling back to -999
     * when the body is not JSON, and take their text from ApiErrorMessages. Codes 1017 and 117
     * switch the title. hideLoading runs whether or not a dialog is shown.
     */
    @Override
    public void onTransactionError(String errorMessage, Boolean isLocal) {
        if (hostActivity != null && isAdded()) {
            String title = getResources()
                    .getString(R.string.transaction_aborted_title);
            String message = errorMessage;

            if (!isLocal) {
                int errorCode;
                try {
                    // Example: a body of {"Code":117} switches the title to the card authorization
                    // failure and takes the text for 117 from ApiErrorMessages; a body such as
                    // plain text fails to parse and is looked up as -999.
                    JSONObject errorJSON = new JSONObject(errorMessage);
                    errorCode = errorJSON.getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -999;
                }
                if (errorCode == 1017 || errorCode == 117)
                    title = getResources().getString(R.string.message_title_fail_authorize_card);

                // For server errors the raw body is never shown; only the text mapped from the
                // code is.
                message = ApiErrorMessages.getErrorMessage(errorCode, getContext());
            }

            if (hostActivity != null) {
                authorizeFailDialog = AlertDialogs.createTwoButtonDialog(
                        hostActivity,
                        title,
                        message,
                        hostActivity.getResources().getString(R.string.ok_text),
                        this::onAuthorizeErrorOk,
                        null,
                        null);
                authorizeFailDialog.show();
            }
        }
        if (hostActivity != null)
            ((LoadingOverlay) hostActivity).hideLoading();
    }

    /**
     * Reports a failed reservation. Clearing both flags first stops onResume from replaying a
     * reservation that has failed.
     */
    @Override
    public void showMessage(String errorMessage, boolean isLocal) {
        if (hostActivity != null & isAdded()) {
            navigationPending = false;
            transactionPending = false;
            String title = hostActivity.getResources()
                    .getText(R.string.message_title_fail_reserve_pump).toString();
            String message = errorMessage;
            if (!isLocal) {
                int errorCode;
                try {
                    JSONObject errorJSON = new JSONObject(errorMessage);
                    errorCode = errorJSON.getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = -999;
                }
                // Code 1020 switches the title to the transaction aborted text; every other code
                // keeps the reserve failure title.
                if (errorCode == 1020)
                    title = getResources()
                            .getString(R.string.transaction_aborted_title);


                message = ApiErrorMessages.getErrorMessage(errorCode, getContext());
            }

            if (hostActivity != null) {
                reserveFailDialog = AlertDialogs.createTwoButtonDialog(
                        hostActivity,
                        title,
                        message,
                        hostActivity.getResources().getString(R.string.ok_text),
                        this::onReserveErrorOk,
                        null,
                        null);
                reserveFailDialog.show();
            }
        }
        if (hostActivity != null)
            ((LoadingOverlay) hostActivity).hideLoading();
    }

    /**
     * The loaded points are appended to both lists, so each call adds to what is already there; a
     * null list is treated as a server error and only shows a dialog.
     */
    @Override
    public void onChargingPointsLoaded(ArrayList<ChargingPoint> chargingPoints) {
        ((LoadingOverlay) hostActivity).hideLoading();
        if (hostActivity != null && isAdded()) {
            if (chargingPoints != null) {
                this.chargingPoints.addAll(chargingPoints);
                // Adding charging points to the pump list needs ChargingPoint to be a Pump, which
                // the compiler enforces.
                this.pumps.addAll(chargingPoints);
                this.station.setPumps(pumps);
                this.station.setChargingPoints(this.chargingPoints);
                // Registers the favorites observer again, so the freshly filled station can be
                // matched against favorite emissions.
                observeFavoriteStations();

            } else {
                serverErrorDialog = AlertDialogs.createTwoButtonDialog(hostActivity,
                        hostActivity.getResources().getString(R.string.server_error_title),
                        hostActivity.getResources().getString(R.string.server_error_stations_retrieving),
                        hostActivity.getResources().getString(R.string.ok_text),
                        this::onStationsErrorOk,
                        null,
                        null);

                serverErrorDialog.show();
            }
        }
    }

    /**
     * A null or empty id is ignored and charging does not start; otherwise the id is kept for
     * openChargingPoint and charging is requested with it.
     */
    @Override
    public void onDirectIdReceived(String directId) {
        if (directId != null && !directId.equals("")) {
            this.directId = directId; //for charging transactions
            evsePresenter.startCharging(directId);
        }
    }

    /**
     * Opens the refuelling screen in charging mode with the EVSE id and the direct id;
     * selectedPump must be a ChargingPoint because of the cast.
     */
    @Override
    public void openChargingPoint() {
        if (hostActivity != null)
            ((LoadingOverlay) hostActivity).hideLoading();

        Bundle args = new Bundle();
        args.putSerializable("selected_station", station);
        args.putSerializable("selected_pump", selectedPump);
        args.putString("evseId", ((ChargingPoint) selectedPump).getEvseId());
        args.putString("directId",directId);
        args.putBoolean("is_charging_point", true);
        Fragment refuelingFragment = new RefuellingFragment();
        refuelingFragment.setArguments(args);

        hostActivity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.pull_in_right,
                        R.anim.push_out_left,
                        R.anim.pull_in_left,
                        R.anim.push_out_right)
                .replace(R.id.content,
                        refuelingFragment,
                        "REFUELLING_FRAGMENT")
                .addToBackStack(null).commit();
        paymentSucceeded = false;
        transactionPending = false;
    }

    /**
     * Same as openChargingPoint, but passes the transaction guid instead of the direct id.
     */
    @Override
    public void onChargingStarted(String transactionGuid) {
        if (hostActivity != null)
            ((LoadingOverlay) hostActivity).hideLoading();

        Bundle args = new Bundle();
        args.putSerializable("selected_station", station);
        args.putSerializable("selected_pump", selectedPump);
        args.putString("evseId", ((ChargingPoint) selectedPump).getEvseId());
        args.putBoolean("is_charging_point", true);
        args.putString("transactionGuid", transactionGuid);
        Fragment refuelingFragment = new RefuellingFragment();
        refuelingFragment.setArguments(args);

        hostActivity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.pull_in_right,
                        R.anim.push_out_left,
                        R.anim.pull_in_left,
                        R.anim.push_out_right)
                .replace(R.id.content,
                        refuelingFragment,
                        "REFUELLING_FRAGMENT")
                .addToBackStack(null).commit();
        paymentSucceeded = false;
        transactionPending = false;
    }

    @Override
    public void onStartChargingError(String errorMessage) {
        if (hostActivity != null)
            ((LoadingOverlay) hostActivity).hideLoading();

        if (hostActivity != null) {
            startChargingFailDialog = AlertDialogs.createTwoButtonDialog(
                    hostActivity,
                    "Start Charging Failure",
                    errorMessage,
                    hostActivity.getResources().getString(R.string.ok_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startChargingFailDialog.dismiss();
                        }
                    },
                    null,
                    null);
            startChargingFailDialog.show();
        }
    }

    /**
     * These card callbacks have empty bodies; on this screen only onCardsLoaded reacts to card
     * results.
     */
    @Override
    public void onAliasInsertResult(AliasInsertResult result, ErrorInfo error) {

    }

    @Override
    public void onAliasAssertInsertResult(AliasAssertResult result, ErrorInfo error) {

    }

    @Override
    public void onAliasAssertRetryResult(AliasAssertResult result, ErrorInfo error) {

    }

    @Override
    public void onAliasAssertDefaultResult(AliasAssertResult result, ErrorInfo error) {

    }

    @Override
    public void onDeleteCardResult(ErrorInfo error) {

    }

    @Override
    public void onCardsUpdated(ArrayList<CardItem> cards, ErrorInfo error) {

    }

    /**
     * The first card marked default wins. Its PIN and mileage requirements are stored under
     * "ignore_pin_flag" and "request_mileage", and its PIN requirement also in the ignorePinFlag
     * field that onReserved reads. onResume reads "request_mileage" from Preferences directly.
     */
    @Override
    public void onCardsLoaded(CardList cards, ErrorInfo error) {
        if(hostActivity!=null)
            ((LoadingOverlay) hostActivity).hideLoading();
        // Both are reset first, so a list with no default card leaves them null and leads to the
        // no-default dialog.
        defaultCardNumber = null;
        defaultCardAlias = null;

        if (cards != null) {
            for (FleetCardData card : cards.getFleetCards()) {
                if (card.isDefault()) {
                    defaultCardNumber = card.getCardNumber();
                    defaultCardAlias = card.getAlias();
                    ignorePinFlag = !card.isPinRequired();
                    boolean requestMileage = card.isMileageRequired();
                    Preferences.putBoolean(getContext(), "ignore_pin_flag", ignorePinFlag);
                    Preferences.putBoolean(getContext(), "request_mileage", requestMileage);
                    break;
                }
            }
        }
        /** Ask user to choose another card */

        if (cards != null && cards.getFleetCards().size() != 1) {
            // The number and alias come from the same card, so the alias dialog is reached only
            // when the default card has a null number but a non-null alias; with no default card
            // at all the two-button dialog asks the user to pick one.
            if (defaultCardNumber != null) {
                fleetCardDialog = AlertDialogs.createThreeButtonDialog(hostActivity,
                        getResources().getString(R.string.fleet_card_type_text),
                        getString(R.string.default_fuel_card_body),
                        defaultCardNumber,
                        getResources().getString(R.string.confirm_text),
                        this::onDefaultCardConfirm,
                        getString(R.string.default_fuel_card_dialog_switch),
                        this::onDefaultCardSwitch,
                        getResources().getString(R.string.cancel_text),
                        this::onDefaultCardCancel);

            } else if (defaultCardAlias == null) {
                fleetCardDialog = AlertDialogs.createTwoButtonDialog(hostActivity,
                        getResources().getString(R.string.fleet_card_type_text),
                        getString(R.string.no_default_card_dialog_body),
                        getString(R.string.no_default_card_dialog_select_card),
                        this::onNoDefaultSelectCard,
                        getResources().getString(R.string.cancel_text),
                        this::onNoDefaultCancel);
            } else {
                fleetCardDialog = AlertDialogs.createThreeButtonDialog(hostActivity,
                        getResources().getString(R.string.fleet_card_type_text),
                        getString(R.string.default_fuel_card_body),
                        defaultCardAlias,
                        getResources().getString(R.string.confirm_text),
                        this::onDefaultAliasConfirm,
                        getString(R.string.default_fuel_card_dialog_switch),
                        this::onAliasSwitch,
                        getResources().getString(R.string.cancel_text),
                        this::onAliasCancel);
            }
            fleetCardDialog.show();
        }
    }


    /**
     * Chooses the flow by pump type: OICP gets a confirmation, LNG a configuration check and
     * security question, H2 with a security message a terms dialog, and Wash or WashBox a picker
     * when there are several prices. Every other type, including H2 without a security message, is
     * reserved at once.
     */
    @Override
    public void onPumpClick(Pump pump) { //choose pump
        selectedPump = pump;
        AlertDialog dialog;

        if (pump.getType().equals("OICP")) {
            chargingPointDialog = AlertDialogs.createTwoButtonDialog(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.confirm_text),
                    hostActivity.getResources().getString(R.string.confirm_charging_point_selection_body),
                    hostActivity.getResources().getString(R.string.yes_text),
                    view -> onOicpPumpConfirm(pump, view),
                    hostActivity.getResources().getString(R.string.no_text),
                    this::onOicpPumpCancel);
            dialog = chargingPointDialog;
        } else if (pump.getType().equals("LNG")) {
            // Only the first fuel price and its first vehicle product are checked; a missing list,
            // an empty list or an empty video URL shows the not-configured dialog instead of the
            // security question.
            if (pump.getFuelPrices().get(0).getVehicleProducts() == null ||
                    pump.getFuelPrices().get(0).getVehicleProducts().isEmpty() ||
                    pump.getFuelPrices().get(0).getVehicleProducts().get(0).getVideoUrl().isEmpty()) {
                infoDialog = AlertDialogs.createTwoButtonDialog(
                        (hostActivity),
                        getString(R.string.station_not_configured),
                        getString(R.string.station_not_configured_body),
                        hostActivity.getResources().getString(R.string.ok_text),
                        this::onStationNotConfiguredOk,
                        null,
                        null
                );
                dialog = infoDialog;
            } else {
                lngSecurityDialog = AlertDialogs.createTwoButtonDialog(
                        hostActivity,
                        getString(R.string.lng_security_title),
                        getString(R.string.lng_security_message),
                        hostActivity.getResources().getString(R.string.yes_text),
                        view -> onLngSecurityConfirm(pump, view),
                        hostActivity.getResources().getString(R.string.no_text),
                        view -> onLngSecurityNo(pump, view));
                dialog = lngSecurityDialog;
            }
        } else if (pump.getType().equals("H2") && station.getSecurityMessage() != null &&
                !station.getSecurityMessage().isEmpty()) {
            h2SecurityDialog = AlertDialogs.createTwoButtonDialog(
                    hostActivity,
                    getString(R.string.h2_security_alert_title),
                    station.getSecurityMessage().equals("null") ? getString(R.string.h2_security_not_defined_alert_message) : station.getSecurityMessage(),
                    hostActivity.getResources().getString(R.string.confirm_text),
                    view -> onH2SecurityConfirm(pump, view),
                    hostActivity.getResources().getString(R.string.decline),
                    this::onH2SecurityDecline);
            dialog = h2SecurityDialog;
        } else if(pump.getType().equals("Wash") || pump.getType().equals("WashBox")){
            // Several fuel prices open the picker fragment with the current pre-auth amount; a
            // single price is reserved directly.
            if (pump.getFuelPrices().size() > 1) {
                Bundle args = new Bundle();
                args.putSerializable("selected_station", station);
                args.putSerializable("selected_pump", selectedPump);
                args.putInt("pre_amount_selected",preAuthAmount);
                Fragment pumpPicker = new PumpPickerFragment();
                pumpPicker.setArguments(args);
                hostActivity.getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right,
                                R.anim.push_out_left,
                                R.anim.pull_in_left,
                                R.anim.push_out_right)
                        .replace(R.id.content, pumpPicker, PumpPickerFragment.Companion.getTag()).addToBackStack(null).commit();
            } else {
                selectPump(pump);
            }
            // These branches return early because no dialog was created for them, so dialog.show
            // below is not reached.
            return;
        } else {
            // Ordinary pumps mark the user as instructed for LNG before reserving.
            Preferences.putBoolean(hostActivity, "is_instructed_for_lng", true);
            selectPump(pump);
            return;
        }
        dialog.show();
    }


    /**
     * Adapter callback for the charging point list. Two of the type strings lead to a remote start
     * through authorizeRemoteStart, OCHP leads to EVSE selection, and any other type is ignored
     * with no dialog.
     */
    @Override
    public void onPumpSelected(ChargingPoint chargingPoint) {
        this.selectedPump = chargingPoint;

        if (chargingPoint.getType().equals("OICP") ||
                chargingPoint.getType().equals("Hubject")) {
            chargingPointDialog = AlertDialogs.createTwoButtonDialog(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.confirm_text),
                    hostActivity.getResources().getString(R.string.confirm_charging_point_selection_body),
                    hostActivity.getResources().getString(R.string.yes_text),
                    view -> onOicpChargingPointConfirm(chargingPoint, view),
                    hostActivity.getResources().getString(R.string.no_text),
                    this::onOicpChargingPointCancel);
        } else if (chargingPoint.getType().equals("OCHP")) {
            chargingPointDialog = AlertDialogs.createTwoButtonDialog(
                    hostActivity,
                    hostActivity.getResources().getString(R.string.confirm_text),
                    hostActivity.getResources().getString(R.string.confirm_charging_point_selection_body),
                    hostActivity.getResources().getString(R.string.yes_text),
                    view -> onOchpChargingPointConfirm(chargingPoint, view),
                    hostActivity.getResources().getString(R.string.no_text),
                    this::onOchpChargingPointCancel);
        } else {
            return;
        }

        chargingPointDialog.show();
    }

    /**
     * Reserves the pump through StationFillingApi after a 1000 ms double-tap guard, and the
     * presenter reports back through this fragment's listener methods.
     */
    public void selectPump(Pump pump) {
        long elapsedRealTime = SystemClock.elapsedRealtime();
        if ((elapsedRealTime - lastClickTime) < MIN_CLICK_INTERVAL) {
            return;
        }
        // Only accepted calls update the time: accepted at 10000, a call at 10400 is dropped, and
        // a call at 11000 passes because 1000 is not less than 1000.
        lastClickTime = SystemClock.elapsedRealtime();
        // showLoading is called before each request here, and hideLoading when its callback arrives.
        if (hostActivity != null)
            ((LoadingOverlay) hostActivity).showLoading();

        Gson gson = new Gson();
        // Saves selectedPump, not the pump argument; both are the same pump on the click paths
        // above.
        String json = gson.toJson(selectedPump);
        Preferences.putString(getContext(), "selected_pump", json);

        if (pumpPresenter == null) {
            pumpPresenter = new StationFillingApi(this, getContext());
        }

        // The current preAuthAmount is sent, so an amount changed in the pre-auth editor applies
        // to this reservation.
        pumpPresenter.reservePump(station, preAuthAmount, pump);
    }

    /**
     * Wash and WashBox pumps send the productGuid set in onReserved, and all other pumps send an
     * empty string.
     */
    private void authorizeSelectedPump() {
        if (authorizationPresenter == null) {
            authorizationPresenter = new AuthorizationApi(this, getContext());
        }
        if( selectedPump.getType().equals("Wash") || selectedPump.getType().equals("WashBox"))
            authorizationPresenter.authorize("", -1, false, productGuid);
        else
            authorizationPresenter.authorize("", -1, false, "");

    }

    /**
     * Re-enables the favorite button after toggleFavorite disabled it.
     */
    @Override
    public void showError() {
        if (favoriteButton != null) {
            favoriteButton.setClickable(true);
        }
    }

    private void updateFavoriteIcon() {
        if (station.isFavorite())
            favoriteButton.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_star_filled));
        else
            favoriteButton.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_star_empty));
    }

    /**
     * Called from onResume with the Preferences copies. When the default card needs neither PIN
     * nor mileage, the transaction is treated as started with the stored guid and storeGuid false;
     * otherwise onReserved runs again and recomputes navigation.
     */
    private void startPendingTransaction(boolean requestMileage, Station savedStation, Pump savedPump) {
        if (ignorePinFlag && !requestMileage) {
            String savedGuid = Preferences.getString(getContext(), "m_transaction_guid");
            onTransactionStarted(savedGuid, false);
        } else {
            onReserved(savedStation, savedPump, requestMileage);
        }
    }

    /**
     * These listener methods have empty bodies on this screen.
     */
    public void onReset() {

    }

    public void onErrorInfo(ErrorInfo error) {

    }


    /**
     * Only the exact message FAVORITE_STATION_ADDED marks the station as favorite; any other
     * message, null included, marks it as not favorite.
     */
    @Override
    public void showSuccess(String message) {
        if ("FAVORITE_STATION_ADDED".equals(message)) {
            if (favoriteButton != null) {
                favoriteButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_star_filled));
                favoriteButton.setClickable(true);
            }
            station.setFavorite(true);
        } else {
            if (favoriteButton != null) {
                favoriteButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_star_empty));
                favoriteButton.setClickable(true);
            }
            station.setFavorite(false);
        }
    }

    public void onStatusUpdate(String message) {

    }

    public void onInfoMessage(String message) {

    }

    public void onEmptyResult() {

    }

    public void onPaymentStatus(String paymentStatus) {

    }

    /**
     * The icon is flipped before the server replies. The button stays unclickable until showSuccess,
     * showError or onStationChanged re-enables it.
     */
    private void toggleFavorite(View view) {
        // The presenter may have been cleared by onDestroyView, so it is created again on demand.
        if (pumpPresenter == null)
            pumpPresenter = new StationFillingApi(this, getContext());

        pumpPresenter.changeFavoriteStation(station.getId());
        favoriteButton.setClickable(false);
        // The station is flipped locally and the icon updated before the server replies;
        // showSuccess later sets the flag from the server message.
        station.setFavorite(!station.isFavorite());
        updateFavoriteIcon();
        Preferences.commit(getContext());
    }

    private void onStationsErrorOk(View view) {
        serverErrorDialog.dismiss();
    }

    private void onReserveErrorOk(View view) {
        reserveFailDialog.dismiss();
    }

    private void onAuthorizeErrorOk(View view) {
        authorizeFailDialog.dismiss();
    }

    /**
     * The ViewModel is scoped to the host activity, so its favorites are shared with other
     * fragments of that activity; the observer is tied to the view lifecycle and stops when the
     * view is destroyed. requireNonNull throws when no host activity is set.
     */
    private void observeFavoriteStations() {
        FavoriteStationsViewModel favoriteStationsVM =
                new ViewModelProvider(Objects.requireNonNull(hostActivity))
                        .get(FavoriteStationsViewModel.class);

        favoriteStationsVM.getFavoriteStations()
                .observe(getViewLifecycleOwner(), station -> this.onStationChanged(station));
    }

    /**
     * The emitted station replaces this.station. evseAdapter exists only for OICP and OCHP
     * stations, and pumpsAdapter only for the others; a null station empties the list this
     * screen's own station uses.
     */
    private void onStationChanged(Station station) {
        // The provider comes from the emitted station, or from the current one when null is
        // emitted, so that the call on the adapter below matches the adapter created in
        // onCreateView.
        boolean isProviderOicp = (station != null ? station : this.station).getProvider().equals("OICP");

        if (station != null) {
            if (isProviderOicp || station.getProvider().equals("OCHP")) {
                this.station = station;
                updateFavoriteIcon();
                evseAdapter.setItems(station.getChargingPoints());
            } else {
                this.station = station;
                updateFavoriteIcon();
                pumpsAdapter.setItems(station.getPumps());
            }
            // A non-null emission re-enables the favorite button; a null one disables it.
            favoriteButton.setClickable(true);
        } else {
            if (isProviderOicp || this.station.getProvider().equals("OCHP")) {
                evseAdapter.setItems(null);
            } else {
                pumpsAdapter.setItems(null);
            }
            favoriteButton.setClickable(false);
        }
    }

    /** Select card or proceed */
    private void onDefaultCardConfirm(View view) {
        fleetCardDialog.dismiss();
    }

    /**
     * Opens the cards screen in set-default mode with this fragment's tag as the return target,
     * and marks drawer item index 3 as checked; onAliasSwitch and onNoDefaultSelectCard do the
     * same.
     */
    private void onDefaultCardSwitch(View view) {
        Fragment cardsFragment = new CardsFragment();
        Bundle args = new Bundle();
        args.putBoolean("set_default_fleet_card", true);
        args.putBoolean("enable_back_button", true);
        args.putString("fragment_name", "SELECT_PUMP_FRAGMENT");
        cardsFragment.setArguments(args);
        ((NavigationCallback) hostActivity).showFragment(cardsFragment, "CARDS_FRAGMENT");
        ((DrawerHost) hostActivity).setMenuItemChecked(3, true);
        fleetCardDialog.dismiss();
    }

    /**
     * Cancelling any card dialog leaves this screen for the station tabs.
     */
    private void onDefaultCardCancel(View view) {
        ((NavigationCallback) hostActivity).showFragment(
                new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        fleetCardDialog.dismiss();
    }

    private void onDefaultAliasConfirm(View view) {
        fleetCardDialog.dismiss();
    }

    private void onAliasSwitch(View view) {
        Fragment cardsFragment = new CardsFragment();
        Bundle args = new Bundle();
        args.putBoolean("set_default_fleet_card", true);
        args.putBoolean("enable_back_button", true);
        args.putString("fragment_name", "SELECT_PUMP_FRAGMENT");
        cardsFragment.setArguments(args);
        ((NavigationCallback) hostActivity).showFragment(cardsFragment, "CARDS_FRAGMENT");
        ((DrawerHost) hostActivity).setMenuItemChecked(3, true);
        fleetCardDialog.dismiss();
    }

    private void onAliasCancel(View view) {
        ((NavigationCallback) hostActivity).showFragment(
                new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        fleetCardDialog.dismiss();
    }

    private void onNoDefaultSelectCard(View view) {
        Fragment cardsFragment = new CardsFragment();
        Bundle args = new Bundle();
        args.putBoolean("set_default_fleet_card", true);
        args.putBoolean("enable_back_button", true);
        args.putString("fragment_name", "SELECT_PUMP_FRAGMENT");
        cardsFragment.setArguments(args);
        ((NavigationCallback) hostActivity).showFragment(cardsFragment, "CARDS_FRAGMENT");
        ((DrawerHost) hostActivity).setMenuItemChecked(3, true);
        fleetCardDialog.dismiss();
    }

    private void onNoDefaultCancel(View view) {
        ((NavigationCallback) hostActivity).showFragment(
                new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        fleetCardDialog.dismiss();
    }

    /** Select another pump and connector or proceed */
    private void onOicpChargingPointCancel(View view) {
        chargingPointDialog.dismiss();
    }

    /**
     * Sends the station id and EVSE id for a remote start, then shows the overlay until a charging
     * callback hides it.
     */
    private void onOicpChargingPointConfirm(ChargingPoint chargingPoint, View view) {
        chargingPointDialog.dismiss();
        evsePresenter.authorizeRemoteStart(station.getId(), chargingPoint.getEvseId());
        if (hostActivity != null)
            ((LoadingOverlay) hostActivity).showLoading();
    }

    /**
     * The clicked item is cast to ChargingPoint, which holds for charging stations because their
     * pump list is filled with charging points.
     */
    private void onOicpPumpConfirm(Pump pump, View view) {
        chargingPointDialog.dismiss();
        ChargingPoint chargingPoint = (ChargingPoint) pump;
        evsePresenter.authorizeRemoteStart(station.getId(), chargingPoint.getEvseId());
        if (hostActivity != null)
            ((LoadingOverlay) hostActivity).showLoading();
    }

    private void onOicpPumpCancel(View view) {
        chargingPointDialog.dismiss();
    }

    /**
     * OCHP points are chosen by EVSE id alone, with no station id.
     */
    private void onOchpChargingPointConfirm(ChargingPoint chargingPoint, View view) {
        chargingPointDialog.dismiss();
        evsePresenter.selectEvse(chargingPoint.getEvseId());
        if (hostActivity != null)
            ((LoadingOverlay) hostActivity).showLoading();
    }

    private void onOchpChargingPointCancel(View view) {
        chargingPointDialog.dismiss();
    }

    /** Warn that the LNG station is not configured */
    private void onStationNotConfiguredOk(View view) {
        infoDialog.dismiss();
    }

    /** LNG security question: proceed with the pump or open the instructions */
    private void onLngSecurityConfirm(Pump pump, View view) {
        // Confirming records that the user is instructed and reserves the pump straight away.
        lngSecurityDialog.dismiss();
        Preferences.putBoolean(hostActivity, "is_instructed_for_lng", true);
        selectPump(pump);
    }

    /**
     * Declining records that the user is not instructed and opens the instructions; their result
     * (request 2002) opens vehicle selection.
     */
    private void onLngSecurityNo(Pump pump, View view) {
        lngSecurityDialog.dismiss();
        Preferences.putBoolean(hostActivity, "is_instructed_for_lng", false);
        openInstructions(pump);
    }

    /**
     * Uses the first vehicle product of the first fuel price; onPumpClick only offers this path
     * after checking that this product exists and has a video URL.
     */
    public void openInstructions(Pump pump) {
        Intent intent = new Intent(hostActivity.getApplicationContext(),
                InstructionsActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_station", station);
        bundle.putSerializable("vehicle_product",
                pump.getFuelPrices().get(0).getVehicleProducts().get(0));
        bundle.putSerializable("video_type", VehicleProduct.VideoType.GENERAL);

        intent.putExtras(bundle);
        startActivityForResult(intent, 2002);
    }

    /** H2 security terms */
    private void onH2TermsDeclinedOk(View view){ infoDialog.dismiss();}

    /**
     * Several fuel prices open the picker, and one price reserves the pump directly; the dialog is
     * dismissed after either choice.
     */
    private void onH2SecurityConfirm(Pump pump, View view) {
        List<FuelPrice> fuelPrices = pump.getFuelPrices();
        if(fuelPrices.size()>1){
            Bundle args = new Bundle();
            args.putSerializable("selected_station", station);
            args.putSerializable("selected_pump", selectedPump);
            args.putInt("pre_amount_selected",preAuthAmount);

            Fragment pumpPicker = new PumpPickerFragment();
            pumpPicker.setArguments(args);
            hostActivity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.pull_in_right,
                            R.anim.push_out_left,
                            R.anim.pull_in_left,
                            R.anim.push_out_right)
                    .replace(R.id.content, pumpPicker, PumpPickerFragment.Companion.getTag()).addToBackStack(null).commit();
        }
        else selectPump(pump);

        h2SecurityDialog.dismiss();
    }

    /**
     * Declining reserves nothing and only replaces the terms dialog with an info dialog.
     */
    private void onH2SecurityDecline(View view) {
        h2SecurityDialog.dismiss();

        infoDialog = AlertDialogs.createTwoButtonDialog(hostActivity,
                getString(R.string.h2_security_alert_title),
                getString(R.string.h2_terms_declined_alert_message),
                hostActivity.getResources().getString(R.string.ok_text),
                this::onH2TermsDeclinedOk,
                null,
                null);

        infoDialog.show();
    }

    /**
     * Formats the station's pre-auth amount and currency into the text and wires the change button
     * to the editor.
     */
    private void showPreAuthInfo(View v){
        View layout = v.findViewById(R.id.pre_auth_layout);
        layout.setVisibility(View.VISIBLE);
        String preAuthText = String.format(getResources().getString(R.string.pre_auth_amount_info),
                station.getPreAuthAmount(),
                station.getPreAuthCurrency());
        preAuthInfoText.setText(preAuthText);
        View changePreAuthBtn = v.findViewById(R.id.change_pre_auth_btn);
        changePreAuthBtn.setOnClickListener(view -> openPreAuthEditor(view));
    }

    /**
     * The editor always starts from the station's amount, not from an amount edited earlier; its
     * result arrives with request code 2001.
     */
    private void openPreAuthEditor(View v){
        Intent intent = new Intent(hostActivity, PreAuthAmountActivity.class);
        intent.putExtra("pre_auth_amount", station.getPreAuthAmount());
        intent.putExtra("pre_auth_currency", station.getPreAuthCurrency());
        startActivityForResult(intent, 2001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 8602 matches the payment activity started in onRedirect. Only resultCode
        // RESULT_CANCELED with data is handled, and the outcome is read from the "payment_status" extra.
        // "success" authorizes the selected pump. "cancel" removes whatever fragment sits in
        // detail_fragment_container, if there is one.
        if (requestCode == 8602) {//payment activity result
            // Cleared for every 8602 result, so onResume does not replay the reservation after
            // returning from payment.
            navigationPending = false;
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String paymentResult = data.getStringExtra("payment_status");
                if (paymentResult != null) {
                    if (paymentResult.equals("success")) {
                        transactionPending = false;
                        // With transactionPending false and paymentSucceeded true, neither of
                        // onResume's branches runs; the authorization result then drives
                        // navigation.
                        paymentSucceeded = true;

                        if (hostActivity != null)
                            ((LoadingOverlay) hostActivity).showLoading();

                        if (authorizationPresenter == null)
                            authorizationPresenter = new AuthorizationApi(this, getContext());

                        if(selectedPump.getType().equals("Wash") || selectedPump.getType().equals("WashBox"))
                            authorizationPresenter.authorize("", -1, false, productGuid);
                        else    authorizationPresenter.authorize("", -1, false, "");
                    } else if (paymentResult.equals("cancel")) {
                        FragmentManager fm = getFragmentManager();
                        if (fm != null) {
                            Fragment fragment = fm.findFragmentById(R.id.detail_fragment_container);
                            if (fragment != null)
                                fm.beginTransaction()
                                        .remove(fragment)
                                        .commitAllowingStateLoss();
                        }
                    }
                }
            }
        }
        else if(requestCode == 2001){
            // Only RESULT_CANCELED with data is read, and a missing "new_amount" extra gives 0;
            // the new amount is shown and used by the next reservation.
            if(resultCode==Activity.RESULT_CANCELED && data!=null){
                preAuthAmount = data.getIntExtra("new_amount", 0);
                String preAuthText = String.format(getResources().getString(R.string.pre_auth_amount_info),
                        preAuthAmount,
                        station.getPreAuthCurrency());
                preAuthInfoText.setText(preAuthText);
            }
        } else if(requestCode == 2002){
            // Opens vehicle selection whatever the result code of the instructions activity.
            Fragment selectVehicleFragment = new SelectVehicleFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", station);
            bundle.putSerializable("selected_pump", selectedPump);
            bundle.putInt("pre_amount_selected",preAuthAmount);
            selectVehicleFragment.setArguments(bundle);
            ((NavigationCallback) hostActivity).showFragment(selectVehicleFragment, "SELECT_VEHICLE_FRAGMENT");
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * navigationPending and paymentSucceeded are both set, so onResume's replay branch, which needs
     * paymentSucceeded false, does not fire on return from payment. The 8602 result then clears
     * navigationPending. LNG pumps go to vehicle selection with the token instead of the payment
     * activity.
     */
    @Override
    public void onRedirect(Station station, Pump pump, String saferpayToken, String redirectUrl) {
        navigationPending = true;
        transactionPending = false;
        paymentSucceeded = true;

        if (hostActivity != null) {
            ((LoadingOverlay) hostActivity).hideLoading();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", station);
            bundle.putSerializable("selected_pump", pump);
            bundle.putSerializable("saferpay_token", saferpayToken);
            bundle.putSerializable("redirect_url", redirectUrl);

            Gson gson = new Gson();
            String json = gson.toJson(pump);
            // The pump is saved so it can be rebuilt when the fragment returns from the payment
            // activity.
            Preferences.putString(getContext(), "selected_pump", json);

            if(pump.getType().equals("LNG")){
                Fragment selectVehicleFragment = new SelectVehicleFragment();
                selectVehicleFragment.setArguments(bundle);
                ((NavigationCallback) hostActivity).showFragment(selectVehicleFragment, "SELECT_VEHICLE_FRAGMENT");
            } else {
                // Non-LNG pumps open the payment activity with the token and redirect URL; its
                // result comes back in onActivityResult under request code 8602.
                Intent intent = new Intent(hostActivity, SaferPayActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 8602);
                hostActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
            }
        }
    }

    /**
     * showLoading here pairs with hideLoading in onCardsLoaded.
     */
    private void fetchCards() {
        if (hostActivity != null)
            ((LoadingOverlay) hostActivity).showLoading();
        // The result arrives in onCardsLoaded, which hides the overlay and may show the default
        // card dialog.
        CardAliasApi.fetchCardsForUser(getContext(), this);
    }
}
