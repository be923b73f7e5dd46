/*
 * Shows the vehicle products offered by the chosen pump in a grid and drives the steps that follow
 * a pick. A first pick by a user not yet marked as instructed runs an instruction video, then a
 * pressure choice dialog, then a second video before the pump is reserved. Later picks either open
 * the SaferPay checkout, for the other payment type, or go on to authorization or to the PIN or
 * mileage screen. Reservation, redirect, authorization and error results come back through the
 * listener callbacks, which hide the host's loading overlay and then move on to SaferPay, PIN or
 * mileage entry, refuelling, or an error dialog. The static flags are shared by every instance of
 * this class and last as long as the process.
 */
package app.vehicle;

import app.pincode.PinCodeContract;
import app.pincode.PinCodeFragment;
import app.refuel.RefuellingFragment;
import app.mileage.MileageFragment;
import app.decoration.GridSpacing;
import app.decoration.SingleColumnSpacing;
import app.host.LoadingOverlay;
import app.host.NavigationCallback;
import app.model.FuelPrice;
import app.model.Pump;
import app.model.Station;
import app.model.VehicleProduct;
import app.api.AuthorizationApi;
import app.api.StationFillingApi;
import app.zenretec.StationFillingListener;
import app.stations.VehicleAdapter;
import app.util.AlertDialogs;
import app.util.ApiErrorMessages;
import app.util.PaymentState;
import app.util.Preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.SaferPayActivity;
import com.zenvoto.mobile_terminal.activities.fragments.select_vehicle.lng_instructions.InstructionsActivity;
import com.polsat.stacjeneso.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class SelectVehicleFragment extends Fragment implements StationFillingListener, PinCodeContract, VehicleAdapter.OnVehicleClickListener {

    /**
     * Static, so a value set by one instance of this fragment is still seen by the next; it gates
     * every navigation in navigateToPinOrMileage and onReserved.
     */
    private static boolean transactionInProgress;
    /**
     * Set when a reservation or redirect should lead to PIN or mileage entry; showMessage clears
     * it after a reservation error.
     */
    private static boolean pinPending; // check PIN pending
    /**
     * Set before SaferPay opens and cleared when its result arrives in onActivityResult.
     */
    private static boolean saferPayPending;
    private Station station;
    private Pump pump;
    private StationFillingApi pumpReservation;
    /**
     * Read from the "pre_amount_selected" argument and passed unchanged to the pump reservation
     * request.
     */
    int preAmountSelected;
    /**
     * Elapsed-realtime stamp of the last accepted reservePump call, used to ignore repeated taps.
     */
    private long lastClickTime = 0;
    private AuthorizationApi authorizeRequest;
    private AlertDialog authorizeErrorDialog;
    private AlertDialog pressureDialog;
    /**
     * Set on each vehicle click; the pressure dialog handlers and the SaferPay success path read
     * it later.
     */
    private VehicleProduct selectedProduct;

    /**
     * Filled from the "request_mileage" argument; chooses MileageFragment over PinCodeFragment in
     * navigateToPinOrMileage.
     */
    private boolean requestMileage = false;

    //fragment's vehicle adapter
    private VehicleAdapter vehicleAdapter;

    //pump reservation error dialog
    private AlertDialog errorDialog;

    //activity that hosts this fragment
    private FragmentActivity hostActivity;

    //is payment type other
    private boolean isOtherPaymentType = false;

    //saferpay payment variables
    private String saferpayToken;
    private String redirectUrl;

    //is e-wallet user
    private boolean isCarEWalletUser = false;

    /**
     * Starts authorization with the product token when fromStationList is true and no mileage is
     * requested; in every other case it marks SaferPay as pending. The screen change below runs
     * only while that shared flag is true, so if a stale true value is left over it can also
     * follow the authorization request.
     */
    private void navigateToPinOrMileage(VehicleProduct vehicleProduct) {
        if (!fromStationList || requestMileage) {
            saferPayPending = true;
        } else {
            authorizeTransaction(vehicleProduct.getToken());
        }
        // Navigation needs the host activity, which is cast to both LoadingOverlay and
        // NavigationCallback.
        if (saferPayPending && !transactionInProgress && hostActivity != null) {
            ((LoadingOverlay) hostActivity).hideLoading();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", station);
            bundle.putSerializable("selected_pump", pump);
            bundle.putSerializable("vehicle_product", vehicleProduct);

            Fragment fragment;
            String tag;
            //check if mileage is required
            if (!requestMileage) {
                // Example: with requestMileage false the PIN screen is shown under tag
                // "PIN_CODE_FRAGMENT"; with true the mileage screen is shown under
                // "MILEAGE_FRAGMENT".
                fragment = new PinCodeFragment();
                tag = "PIN_CODE_FRAGMENT";
            } else {
                fragment = new MileageFragment();
                tag = "MILEAGE_FRAGMENT";
            }
            fragment.setArguments(bundle);
            ((NavigationCallback) hostActivity).showFragment(fragment, tag);
        }
    }

    private boolean fromStationList = false;

    //open saferpay checkout
    private void openSaferPay(VehicleProduct vehicleProduct) {
        // Marked pending before the host check, so the flag is set even when there is no activity
        // to open the checkout.
        saferPayPending = true;
        if (hostActivity != null) {
            ((LoadingOverlay) hostActivity).hideLoading();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", station);
            bundle.putSerializable("selected_pump", pump);
            // Token and URL come from the fragment arguments and are filled only when the stored
            // payment type is the other type.
            bundle.putSerializable("saferpay_token", saferpayToken);
            bundle.putSerializable("redirect_url", redirectUrl);

            Intent saferPayIntent = new Intent(hostActivity, SaferPayActivity.class);
            saferPayIntent.putExtras(bundle);
            // The result comes back to onActivityResult under REQUEST_SAFERPAY.
            startActivityForResult(saferPayIntent, REQUEST_SAFERPAY);
            hostActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        }
    }

    private void reservePump(Pump pump) {
        //avoid multiple clicks
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
        lastClickTime = SystemClock.elapsedRealtime();
        //progress
        if (hostActivity != null) ((LoadingOverlay) hostActivity).showLoading();
        // Serializes the field this.pump rather than the parameter; onTransactionStarted reads
        // this saved value back when the field is null.
        String pumpGsonString = new Gson().toJson(this.pump);
        //store the pump as string on pref for later access
        Preferences.putString(getContext(), "selected_pump", pumpGsonString);

        // Created lazily with this fragment as listener, so onReserved, onRedirect and showMessage
        // receive the result.
        if (pumpReservation == null) pumpReservation = new StationFillingApi(this, getContext());
        pumpReservation.reservePump(station, preAmountSelected, pump);
    }

    private void openInstructions(VehicleProduct vehicleProduct, VehicleProduct.VideoType videoType) {
        Intent intent = new Intent(hostActivity.getApplicationContext(), InstructionsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_station", station);
        bundle.putSerializable("vehicle_product", vehicleProduct);
        bundle.putSerializable("video_type", videoType);
        intent.putExtras(bundle);
        // The request code picks the next step in onActivityResult: REQUEST_CHECK_INSTRUCTIONS after
        // the CHECK video shows the pressure dialog, and REQUEST_PRESSURE_INSTRUCTIONS after the
        // BIGGER or SMALLER video marks the user as instructed and reserves the pump.
        startActivityForResult(intent, videoType.equals(VehicleProduct.VideoType.CHECK) ? REQUEST_CHECK_INSTRUCTIONS : REQUEST_PRESSURE_INSTRUCTIONS);
    }

    /**
     * Takes a View so it can be passed as a method reference to the dialog button.
     */
    private void dismissAuthorizeError(View view) {
        authorizeErrorDialog.dismiss();
    }

    /**
     * Picking the higher-pressure image closes the dialog and plays the BIGGER video for the
     * product picked last.
     */
    private void onPressureBigger(View view) {
        pressureDialog.dismiss();

        openInstructions(selectedProduct, VehicleProduct.VideoType.BIGGER);
    }

    private void onPressureSmaller(View view) {
        pressureDialog.dismiss();

        openInstructions(selectedProduct, VehicleProduct.VideoType.SMALLER);
    }

    private void dismissErrorDialog(View view) {
        errorDialog.dismiss();
    }

    /**
     * Results come back to this fragment, which is passed to the API as its listener.
     */
    private void authorizeTransaction(String vehicleToken) {
        if (authorizeRequest == null) authorizeRequest = new AuthorizationApi(this, getContext());
        authorizeRequest.authorize("", -1, false, vehicleToken);
    }

    /**
     * The three request codes keep apart the two video results and the SaferPay result in
     * onActivityResult.
     */
    private static final int REQUEST_CHECK_INSTRUCTIONS = 2002;
    private static final int REQUEST_PRESSURE_INSTRUCTIONS = 2003;
    private static final int REQUEST_SAFERPAY = 8602;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pending flag is cleared for any SaferPay result code.
        if (requestCode == REQUEST_SAFERPAY) {
            saferPayPending = false;
            // Only RESULT_CANCELED is acted on, and then the "payment_status" extra decides the
            // step; other result codes do nothing more here.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    String paymentStatus = data.getStringExtra("payment_status");
                    if (paymentStatus != null) {
                        if (paymentStatus.equals("success")) {
                            //progress
                            if (hostActivity != null)
                                ((LoadingOverlay) hostActivity).showLoading();
                            // Normally already created in onCreate; this rebuilds it if it is
                            // null.
                            if (authorizeRequest == null) {
                                authorizeRequest = new AuthorizationApi(this, getContext());
                            }
                            // Authorizes with the token of the vehicle clicked before SaferPay was
                            // opened.
                            authorizeRequest.authorize(null, -999, false, selectedProduct.getToken());
                        } else if (paymentStatus.equals("cancel")) {
                            FragmentManager fragmentManager = getFragmentManager();
                            if (fragmentManager != null) {
                                // On "cancel" the fragment in the detail container is removed;
                                // commitAllowingStateLoss lets the commit run even after the
                                // activity state has been saved.
                                Fragment detailFragment = fragmentManager.findFragmentById(R.id.detail_fragment_container);
                                if (detailFragment != null)
                                    fragmentManager.beginTransaction().remove(detailFragment).commitAllowingStateLoss();
                            }
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CHECK_INSTRUCTIONS) {
            //check pressure with images
            pressureDialog =
                    AlertDialogs.createImageButtonDialog(hostActivity,
                            getString(R.string.lng_pressure_dialog_title),
                            getString(R.string.lng_pressure_dialog_body),
                            R.drawable.pressure_bigger,
                            this::onPressureBigger,
                            R.drawable.pressure_smaller,
                            this::onPressureSmaller);
            // Each choice in this dialog opens the matching pressure video, whose result arrives
            // under REQUEST_PRESSURE_INSTRUCTIONS.
            pressureDialog.show();
        } else if (requestCode == REQUEST_PRESSURE_INSTRUCTIONS) {
            // Once this flag is stored, later vehicle clicks skip the videos.
            Preferences.putBoolean(hostActivity, "is_instructed_for_lng", true);
            reservePump(pump);
        } else {
            // Any other request code is handed to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once; every later use checks it for null before showing dialogs or the loading
        // overlay.
        hostActivity = getActivity();
        authorizeRequest = new AuthorizationApi(this, getContext());
    }

    @Override
    public void onReserved(Station station, Pump pump, boolean requestMileage) {
        // The requestMileage parameter shadows the field here. Authorization is chosen for
        // e-wallet users, or when fromStationList is true and no mileage is requested; otherwise
        // PIN entry becomes pending.
        if ((fromStationList && !requestMileage) || isCarEWalletUser)
            authorizeTransaction("");
        else
            pinPending = true;
        // Because pinPending is static, a true value left by an earlier flow also lets this run
        // after authorizeTransaction has been called.
        if (pinPending && !transactionInProgress && hostActivity != null) {
            ((LoadingOverlay) hostActivity).hideLoading();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", station);
            bundle.putSerializable("selected_pump", pump);
            bundle.putSerializable("request_mileage", requestMileage);

            // The reserved pump from the callback is saved over any earlier saved pump.
            String pumpGsonString = new Gson().toJson(pump);
            //store the pump as string on pref for later access
            Preferences.putString(getContext(), "selected_pump", pumpGsonString);

            Fragment fragment;
            String tag;
            //check if mileage is required
            if (!requestMileage) {
                fragment = new PinCodeFragment();
                tag = "PIN_CODE_FRAGMENT";
            } else {
                fragment = new MileageFragment();
                tag = "MILEAGE_FRAGMENT";
            }
            fragment.setArguments(bundle);
            ((NavigationCallback) hostActivity).showFragment(fragment, tag);
        }
    }

    @Override
    public void onRedirect(Station station, Pump pump, String saferpayToken, String redirectUrl) {
        // Marked pending whether or not the host activity is present.
        pinPending = true;
        if (hostActivity != null) {
            ((LoadingOverlay) hostActivity).hideLoading();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", station);
            bundle.putSerializable("selected_pump", pump);
            bundle.putSerializable("saferpay_token", saferpayToken);
            bundle.putSerializable("redirect_url", redirectUrl);

            String pumpGsonString = new Gson().toJson(pump);
            //store the pump as string on pref for later access
            Preferences.putString(getContext(), "selected_pump", pumpGsonString);

            Intent saferPayIntent = new Intent(hostActivity, SaferPayActivity.class);
            saferPayIntent.putExtras(bundle);
            // Uses the same request code as openSaferPay, so both checkouts share one result path.
            startActivityForResult(saferPayIntent, REQUEST_SAFERPAY);
            hostActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        }
    }

    @Override
    public boolean isActive() {
        // Lets the API callers tell whether the fragment is still attached before they report
        // back.
        return isAdded();
    }

    @Override
    public void showSuccess(String msg) {

    }

    @Override
    public void onTransactionStarted(String guid, boolean storeGuid) {
        // Station and pump fall back to their JSON copies in preferences when the fields are null.
        Station stationObj = station;
        Pump pumpObj = pump;
        if (stationObj == null) {
            Gson gson = new Gson();
            stationObj = gson.fromJson(Preferences.getString(getContext(), "selected_station"), Station.class);
        }
        if (pumpObj == null) {
            Gson gson = new Gson();
            pumpObj = gson.fromJson(Preferences.getString(getContext(), "selected_pump"), Pump.class);
        }
        // The guid is persisted only when storeGuid is set.
        if (storeGuid) {
            Preferences.putString(getContext(), "m_transaction_guid", guid);
        }
        if (hostActivity != null) ((LoadingOverlay) hostActivity).hideLoading();
        // The refuelling screen replaces the main content and joins the back stack, so pressing
        // back returns here.
        if (!transactionInProgress) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_station", stationObj);
            bundle.putSerializable("selected_pump", pumpObj);
            bundle.putString("transactionGuid", guid);
            Fragment fragment = new RefuellingFragment();
            fragment.setArguments(bundle);
            hostActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                    .replace(R.id.content, fragment, "REFUELLING_FRAGMENT")
                    .addToBackStack(null).commit();
        }

    }

    @Override
    public void showError() {

    }

    @Override
    public void onTransactionError(String errorMessage, Boolean isLocal) {
        // A dialog is shown only when the same check as isActive passes. The progress is
        // hidden below in every case.
        if (hostActivity != null && isAdded()) {
            String title = getResources().getString(R.string.transaction_aborted_title);
            // Stays -999 when the body is not JSON or lacks "Code", and that value is passed on
            // for the message lookup.
            int code = -999;
            if (!isLocal) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(errorMessage);
                    code = jsonObject.getInt("Code");

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Example: a body of {"Code":117} or {"Code":1017} sets the card authorization
                // title; any other code keeps the aborted title.
                if (code == STATUS_CARD_NOT_REGISTERED || code == STATUS_CARD_NOT_BE_AUTHORIZED) {
                    title = getResources().getString(R.string.message_title_fail_authorize_card);
                }
                // On failure the raw server body is replaced by the localized message for the
                // code. A local message is shown unchanged.
                errorMessage = ApiErrorMessages.getErrorMessage(code, getContext());
            }
            if (hostActivity != null) {
                // The dialog is kept in a field so its OK button can close it through
                // dismissAuthorizeError.
                authorizeErrorDialog = AlertDialogs.createTwoButtonDialog(hostActivity,
                        title,
                        errorMessage,
                        hostActivity.getResources().getString(R.string.ok_text),
                        this::dismissAuthorizeError,
                        null,
                        null);
                authorizeErrorDialog.show();
            }
        }
        // Runs even when the fragment is detached, so the overlay never stays up after an error.
        if (hostActivity != null) ((LoadingOverlay) hostActivity).hideLoading();
    }

    private static final int STATUS_CARD_NOT_BE_AUTHORIZED = 117;
    private static final int STATUS_CARD_NOT_REGISTERED = 1017;

    @Override
    public void showMessage(String errorMessage, boolean isLocal) {
        if (hostActivity != null & isAdded()) {
            // Clears the shared flag so that a later onReserved taking the authorization path does
            // not navigate because of a leftover true value.
            pinPending = false;
            String title = hostActivity.getResources().getText(R.string.message_title_fail_reserve_pump).toString();
            if (!isLocal) {
                int code = -999;
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(errorMessage);
                    code = jsonObject.getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Example: {"Code":1020} swaps the reservation failure title for the aborted
                // title; the message body still comes from the code lookup.
                if (code == STATUS_TRANSACTION_ABORTED_BY_USER) {
                    title = getResources().getString(R.string.transaction_aborted_title);
                }
                errorMessage = ApiErrorMessages.getErrorMessage(code, getContext());
            }
            if (hostActivity != null) {
                errorDialog = AlertDialogs.createTwoButtonDialog(hostActivity,
                        title,
                        errorMessage,
                        hostActivity.getResources().getString(R.string.ok_text),
                        this::dismissErrorDialog,
                        null,
                        null);
                errorDialog.show();
            }
        }
        // Hidden for every report, whether or not the dialog was shown.
        if (hostActivity != null) ((LoadingOverlay) hostActivity).hideLoading();
    }

    private static final int STATUS_TRANSACTION_ABORTED_BY_USER = 1020;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_vehicle, container, false);
        // Payment type and e-wallet state are read again each time the view is built, so changes
        // to these preferences apply the next time the screen is opened.
        isOtherPaymentType = Preferences.getString(getContext(), "payment_type_value").equals(PaymentState.PaymentType.OTHER_PAYMENT.name());
        isCarEWalletUser = Preferences.getBoolean(getContext(), "is_car_e_wallet_user");
        Bundle bundle = getArguments();
        if (bundle != null) {
            station = (Station) bundle.getSerializable("selected_station");
            pump = (Pump) bundle.getSerializable("selected_pump");
            requestMileage = bundle.getBoolean("request_mileage");
            preAmountSelected = bundle.getInt("pre_amount_selected");
            if (isOtherPaymentType) {
                // Read only for the other payment type; otherwise both stay null.
                saferpayToken = (String) bundle.getSerializable("saferpay_token");
                redirectUrl = (String) bundle.getSerializable("redirect_url");
            }
        }
        ArrayList<VehicleProduct> vehicleProducts = new ArrayList<>();
        // With no pump the list stays empty, and fuel prices whose product list is null add
        // nothing.
        if (pump != null)
            for (FuelPrice fuelPrice : pump.getFuelPrices()) {
                if (fuelPrice.getVehicleProducts() != null) vehicleProducts.addAll(fuelPrice.getVehicleProducts());
            }
        RecyclerView recyclerView = view.findViewById(R.id.vehicles_grid_rv);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.pumps_columns)));
            recyclerView.setHasFixedSize(true);
            // A one-column setting uses SingleColumnSpacing; more columns use grid spacing set
            // from a pixel dimension.
            if (getResources().getInteger(R.integer.pumps_columns) == 1) {
                SingleColumnSpacing decoration = new SingleColumnSpacing(getContext());
                recyclerView.addItemDecoration(decoration);
            } else {

                int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing_in_pixels);
                recyclerView.addItemDecoration(new GridSpacing(spacingInPixels));
            }
            // The adapter reports clicks back through onVehicleClick.
            vehicleAdapter = new VehicleAdapter(this, vehicleProducts);
            recyclerView.setAdapter(vehicleAdapter);
        }

        return view;
    }

    @Override
    public void onVehicleClick(VehicleProduct vehicle) {
        selectedProduct = vehicle;
        // Instructed users go straight to payment or authorization; others start with the CHECK
        // video, which leads to the pressure dialog and then the reservation.
        if (Preferences.getBoolean(hostActivity, "is_instructed_for_lng")) {
            if (isOtherPaymentType) openSaferPay(vehicle);
            else navigateToPinOrMileage(vehicle);
        } else
            openInstructions(vehicle, VehicleProduct.VideoType.CHECK);
    }
}
