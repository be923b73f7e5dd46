/*
 * Collects a four-digit PIN, sends it through AuthorizationApi, and then moves on to one of two
 * flows. Outdoor: a successful authorization opens RefuellingFragment for the station and pump.
 * Indoor: a Timer repeatedly asks TransactionApi for the status of transactionMatchCode until
 * RECEIPT_RECEIVED, then ReceiptsRepository fetches the latest receipt and ReceiptFragment is
 * shown. After the first successful PIN on a device that can authenticate, the user is asked once
 * whether to keep the PIN for biometric login, and later views use the prompt to fill and submit
 * it. The static receiptPending and paused flags, driven by the lifecycle callbacks, hold
 * navigation back while the fragment is not visible, and onResume replays it.
 */
package app.pincode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.api.AuthorizationApi;
import app.api.FillingService;
import app.api.TransactionApi;
import androidx.core.content.ContextCompat;
import app.host.DrawerHost;
import app.host.LoadingOverlay;
import app.host.NavigationCallback;
import app.model.Pump;
import app.model.Receipt;
import app.model.Station;
import app.model.VehicleProduct;
import app.receipt.ReceiptFragment;
import app.receipt.ReceiptHistoryFragment;
import app.receipt.ReceiptSelectionListener;
import app.refuel.RefuellingFragment;
import app.remote.ReceiptsRepository;
import app.station.select.StationsTabsFragment;
import app.transaction.PaymentStatusListener;
import app.util.AlertDialogs;
import app.util.ApiErrorMessages;
import app.util.BiometricAvailability;
import app.util.KeyboardUtils;
import app.util.NetworkUtils;
import app.util.Preferences;

import com.google.gson.Gson;
import com.polsat.stacjeneso.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

// Fragment View that handles submitting PIN numbers from the user and getting the associated
// transaction guid.
public class PinCodeFragment extends Fragment implements PinCodeContract, PaymentStatusListener,
        ReceiptSelectionListener {

    /**
     * Filled from getArguments() in onCreateView. submitPin, hasMileage and openRefuelling read
     * it, so they see null before the view exists.
     */
    public Bundle arguments = null;
    /**
     * Static, so the value is shared by every instance of the fragment. It is set when navigation
     * is due (outdoor authorized, or indoor receipt received) and cleared in onCreateView and
     * onTransactionError; onResume replays the step while it is true.
     */
    private static boolean receiptPending = false;
    /**
     * True from onPause/onStop until onStart/onResume; finishPin and handleTransactionResponse
     * only record the pending step while it is true.
     */
    private static boolean paused = false;
    /**
     * Polling period in milliseconds, read from resources in onCreateView only for indoor use;
     * Timer.schedule rejects a period of zero or less, so it must be set before
     * startStatusPolling.
     */
    private static int pollingTime;
    // Reference to the EditText that holds the numbers.
    private EditText pinField = null;
    // Reference to the activity, refered for UI thread calls.
    private FragmentActivity activity;
    // Reference to instance of requests, released when the fragment is destroyed.
    private AuthorizationApi transactionRequest;
    /**
     * Created in onCreateView for indoor use, or lazily by the timer task after onDestroyView
     * nulls it.
     */
    private TransactionApi statusPoller;
    /**
     * Created lazily by onCancelYes.
     */
    private FillingService cancelRequest;
    // Timestamp to save the time when the last click was performed by the user.
    private long lastClickTime = 0;
    // Reference to the alert dialogs shown from the controller.
    private AlertDialog errorDialog, cancelDialog, internetDialog;
    private AlertDialog guidanceDialog, abortDialog, biometricsDialog;
    private AlertDialog receiptErrorDialog;
    /**
     * Decides whether closing the error dialog returns to the stations list; onTransactionError
     * clears it for the two authorization codes so the user can retry the PIN.
     */
    private boolean returnToStations;
    /**
     * True only when the environment_in_use argument equals "indoor"; it selects receipt polling
     * over the refuelling view.
     */
    private boolean indoor = false;
    /**
     * Token of the vehicle_product argument; stays empty when that argument is absent or null.
     */
    private String vehicleProduct = "";
    private Pump selectedPump = null;
    /**
     * Set in onStart from "product_guid"; Bundle.getString yields null when the key is missing.
     */
    private String productGuid = "";
    /**
     * Sent with every status request made by the polling task.
     */
    private String transactionMatchCode;
    /**
     * Replaced on each startStatusPolling and cancelled by stopPolling.
     */
    private Timer pollTimer;
    /**
     * Built by setupBiometrics and released in onDestroyView together with promptInfo.
     */
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    // Initialize a Timer to execute status polling inside a TimerTask
    private void startStatusPolling() {
        // Without an activity nothing is scheduled, and the dialog is not built either.
        if (activity != null) {
            // 'Settings' intent needed to redirect if the user clicks the settings button on the dialog.
            Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
            // Dialog which asks the user if he/she wants to go to the settings menu to activate the
            // network.
            internetDialog = AlertDialogs.createTwoButtonDialog(activity, getResources().getString(R.string.no_internet_connection_title),
                    getResources().getString(R.string.no_internet_connection_alert_message), activity.getResources().getString(R.string.settings_text),
                    v -> onSettingsClick(settingsIntent, v), getResources().getString(R.string.cancel_text), v -> onSettingsCancel(v));

            // The task runs on the Timer's own background thread, not the UI thread.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (activity != null) {
                        // Each tick checks the network. An offline tick only shows the dialog and
                        // skips the request, and the timer keeps running, so polling resumes once
                        // the connection returns.
                        if (NetworkUtils.isNetworkAvailable(activity)) {
                            dismissInternetDialogNow();
                            // Initialize new instance of TransactionApi, in case it was released
                            // earlier; read once, as onDestroyView may release it meanwhile.
                            TransactionApi poller = statusPoller;
                            if (poller == null) {
                                poller = statusPoller = new TransactionApi(PinCodeFragment.this, getContext());
                            }
                            // The reply comes back through handleTransactionResponse, which
                            // decides whether polling stops.
                            poller.fetchIndoorStatus(transactionMatchCode);
                        } else {
                            showNoInternet();
                        }
                    }
                }
            };
            // Cancel to make sure only one TimerTask is run at a time.
            stopPolling();
            // A cancelled Timer accepts no new tasks, so a fresh one is created each time.
            pollTimer = new Timer();
            // First run is immediate (delay 0). With a pollingTime of 3000 the requests go out at
            // 0 s, 3 s, 6 s and so on until stopPolling.
            pollTimer.schedule(timerTask, 0, pollingTime);
        }
    }

    private void submitPin() {
        // The keyboard is hidden even when the PIN is then rejected.
        KeyboardUtils.hideKeyboard(activity);

        if (pinField != null) {
            String newPin = pinField.getText().toString();

            // -1 marks "no mileage"; hasMileage counts only values above zero.
            int mileage = -1;
            if (arguments != null) {
                mileage = arguments.getInt("mileage_number", -1);
            }
            // Any other length is ignored without a request or message: "123" or "12345" does
            // nothing.
            if (newPin.length() == 4) {

                if (activity != null) {
                    ((LoadingOverlay) activity).showLoading();
                }

                // Recreated here because onDestroyView nulls it.
                if( transactionRequest == null) {
                    transactionRequest = new AuthorizationApi(this, getContext());
                }

                // Wash, WashBox and H2 pumps are authorized with the product guid, others with the
                // vehicle product. An indoor payment may have no pump.
                if (indoor) {
                    // Example: an indoor payment with no pump, or with a pump of type "Diesel",
                    // sends vehicleProduct; a "Wash" pump sends productGuid.
                    if (selectedPump != null && (selectedPump.getType().equals("Wash")
                            || selectedPump.getType().equals("WashBox")
                            || selectedPump.getType().equals("H2"))) {
                        // The third argument tells the authorization call whether this is the
                        // indoor flow.
                        transactionRequest.authorize(newPin, mileage, true, productGuid);
                    } else {
                        transactionRequest.authorize(newPin, mileage, true, vehicleProduct);
                    }
                } else {
                    // The outdoor flow relies on onStart having set selectedPump from the
                    // arguments or from the stored preference.
                    if (selectedPump.getType().equals("Wash")
                            || selectedPump.getType().equals("WashBox")
                            || selectedPump.getType().equals("H2")) {
                        transactionRequest.authorize(newPin, mileage, false, productGuid);
                    } else {
                        transactionRequest.authorize(newPin, mileage, false, vehicleProduct);
                    }
                }
            }
        }
    }

    /**
     * Reached after authorization, either directly or after the biometric question, and again from
     * resumeAfterPause.
     */
    private void finishPin(String transactionGuid) {
        // Indoor stations poll for the receipt, outdoor ones open the refuelling view.
        if (indoor) {
            // Indoor: no navigation yet; the receipt is fetched once polling reports
            // RECEIPT_RECEIVED.
            startStatusPolling();
        } else {
            // Set before the paused check, so onResume can open the refuelling view if the
            // fragment is not visible now.
            receiptPending = true;
            // While paused, the refuelling view is opened when the fragment resumes.
            if (!paused) {
                openRefuelling(transactionGuid);
            }
        }
        // Reset the value for the next use.
        pinField.setText("");
    }

    /**
     * Built once in onCreateView; showCancelDialog depends on it.
     */
    private void createCancelDialog() {
        // Dialog which asks the user if he/she wants to cancel the current refueling transaction.
        cancelDialog = AlertDialogs.createTwoButtonDialog(activity, getResources().getString(R.string.ask_cancel_transaction_title),
                getResources().getString(R.string.ask_cancel_transaction_message), getResources().getString(R.string.yes_text),
                v -> onCancelYes(v), getResources().getString(R.string.no_text), v -> onCancelNo(v));
    }

    /**
     * Guarded against a destroyed activity and a dialog that is not showing, so it can be called
     * at any time.
     */
    private void dismissInternetDialog() {
        if (activity != null && !activity.isDestroyed() && internetDialog != null && internetDialog.isShowing()) {
            internetDialog.dismiss();
        }
    }

    /**
     * Same checks as dismissInternetDialog; the polling task calls this one after each successful
     * network check.
     */
    private void dismissInternetDialogNow() {
        if (activity != null && !activity.isDestroyed() && internetDialog != null && internetDialog.isShowing()) {
            internetDialog.dismiss();
        }
    }

    // Fetches the latest receipt once the indoor controller reports it as received.
    private void requestReceipt() {
        // Passes this fragment as the listener, so the result arrives in onReceiptSelected or
        // onSelectionError.
        new ReceiptsRepository().fetchLatestReceipt(activity, this);
    }

    private void showStationsTabs() {
        if (activity != null) {
            StationsTabsFragment fragment = new StationsTabsFragment();
            ((NavigationCallback) activity).showFragment(fragment, "STATIONS_VIEW_TABS_FRAGMENT");
        }
    }

    /**
     * Public entry for the host; only valid after onCreateView has built cancelDialog.
     */
    public void showCancelDialog() {
        cancelDialog.show();
    }

    /**
     * Example: a missing key gives -1 and returns false, 0 returns false, and 12000 returns true.
     */
    public boolean hasMileage() {
        if (arguments != null) {
            int mileageValue = arguments.getInt("mileage_number", -1);
            return mileageValue > 0;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is captured once and is used later by UI calls from callbacks and the timer
        // thread.
        super.onCreate(savedInstanceState);
        activity = getActivity();
        transactionRequest = new AuthorizationApi(this, getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pin_code, container, false);

        if (activity != null) {
            DrawerHost drawerHost = (DrawerHost) activity;
            // The drawer stays disabled while the PIN is entered.
            drawerHost.setDrawerEnabled(false, false);
        }

        // Setup elements for layout.
        pinField = rootView.findViewById(R.id.enterPinCodeEditText);
        // Initialize EditText with the specific numeric keyboard layout.
        if (pinField != null) {
            // Numeric keyboard with masked digits.
            pinField.setInputType(InputType.TYPE_CLASS_NUMBER);
            pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // The flag is static, so a value left by an earlier instance is cleared here; otherwise
        // onResume would replay an old transaction.
        receiptPending = false;

        Button enterBtn = rootView.findViewById(R.id.pin_code_enter_button);
        if (enterBtn != null) {
            enterBtn.setOnClickListener(v -> onEnterClick(v));
        }

        arguments = getArguments();
        boolean waitingForReceipt = false;

        // Arguments must exist in order to distinguish which elements are going to be set.
        if (arguments != null) {
            // Bundle.getString returns null when absent, which makes the flow outdoor.
            String environmentInUse = arguments.getString("environment_in_use");
            transactionMatchCode = arguments.getString("transaction_match_code");
            indoor = environmentInUse != null && environmentInUse.equals("indoor");

            // getBoolean defaults to false when the key is missing.
            waitingForReceipt = arguments.getBoolean("waiting_for_receipt");
            if(arguments.containsKey("vehicle_product")) {
                VehicleProduct product = (VehicleProduct) arguments.getSerializable("vehicle_product");
                if (product != null) {
                    vehicleProduct = product.getToken();
                }
            }
        }

        // Initialize request and polling time for the indoor requests.
        if (indoor) {
            // The poller and the period must both exist before any polling starts.
            statusPoller = new TransactionApi(this, getContext());
            pollingTime = getResources().getInteger(R.integer.polling_time);
        }

        // When waiting for a receipt at an indoor station, start polling right away.
        if (indoor && waitingForReceipt) {
            if (activity != null) {
                ((LoadingOverlay) activity).showLoading();
                KeyboardUtils.hideKeyboard(activity);
            }

            startStatusPolling();
        }

        // Display or hide the 'help' button depending on configuration.
        AppCompatImageView button = rootView.findViewById(R.id.help_pin_code);
        if (button != null) {
            // "none" hides the help button. Any other value attaches the listener, but onHelpClick
            // only shows something for "dialog".
            if (getString(R.string.pin_code_info_type).equals("none")) {
                button.setVisibility(View.GONE);
            } else {
                button.setOnClickListener(v -> onHelpClick(v));
            }
        }

        createCancelDialog();

        // Show the biometrics prompt if biometric login is enabled and a PIN is stored.
        if (canUseBiometricsPin(getContext())) {
            // The prompt needs to exist before authenticate; a successful match fills and submits
            // the stored PIN.
            setupBiometrics();
            biometricPrompt.authenticate(promptInfo);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The API clients and the prompt are released with the view. The polling timer keeps
        // running until onDestroy, and its task recreates the poller it needs.
        transactionRequest = null;
        statusPoller = null;
        cancelRequest = null;
        biometricPrompt = null;
        promptInfo = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling is cancelled only when the fragment itself is destroyed.
        stopPolling();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, finishPin and receipt handling defer navigation to onResume.
        paused = true;
        KeyboardUtils.hideKeyboard(activity);
    }

    // Handles the responses coming from indoor controller polling service, including success/failures.
    @Override
    public void handleTransactionResponse(String parsedBody) {
        try {
            // Expects "Status" and "Code". Code 0 with any status other than RECEIPT_RECEIVED
            // leaves polling running. A non-zero code stops polling and shows that code. A parse
            // failure or a missing key shows -999.
            JSONObject jObject = new JSONObject(parsedBody);
            String status = jObject.get("Status").toString();
            int code = jObject.getInt("Code");

            if (code == 0) {
                // Example: {"Status":"RECEIPT_RECEIVED","Code":0} stops polling and fetches the
                // receipt; {"Status":"RECEIPT_RECEIVED","Code":5} shows the error "[5]" instead.
                if ("RECEIPT_RECEIVED".equals(status)) {
                    stopPolling();
                    dismissInternetDialog();
                    receiptPending = true;
                    // While paused, the receipt is fetched when the fragment resumes.
                    if (!paused) {
                        requestReceipt();
                    }
                }
            } else {
                    stopPolling();
                    showServerError(code);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            stopPolling();
            showServerError(-999);
        }
    }

    // Verifies if the fragment is currently active.
    @Override
    public boolean isActive() {
        // Both contract methods report whether the fragment is attached, so callbacks can skip UI
        // work after detachment.
        return isAdded();
    }

    @Override
    public boolean isAttached() {
        return isAdded();
    }

    // Cancels the status polling timer, if any.
    @Override
    public void stopPolling() {
        // pollTimer is not nulled, so a later call only cancels the same timer again.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the receiptPending check, so the replayed step runs instead of being
        // deferred again.
        paused = false;

        if (receiptPending) {
            // The guid is read from preferences, so it is only there if onTransactionStarted was
            // told to store it.
            final String transactionGuid = Preferences.getString(getContext(), "m_transaction_guid");
            // Continue the pending transaction after a short delay.
            new Handler().postDelayed(() -> resumeAfterPause(transactionGuid), 500);
        } else {
            // Use 'pinField' as parent to run things in the same thread as the ui and
            // show keyboard only if receipt has not been received.
            pinField.postDelayed(() -> showKeyboard(), 100);
        }
    }

    /**
     * Indoor fetches the receipt now. Outdoor repeats finishPin, which opens the refuelling view
     * because paused is now false.
     */
    private void resumeAfterPause(String transactionGuid) {
        if (indoor) {
            requestReceipt();
        } else {
            finishPin(transactionGuid);
        }
    }

    private void showKeyboard() {
        pinField.requestFocus();
        if (activity != null) {
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                // SHOW_IMPLICIT lets the system decline to show the keyboard.
                keyboard.showSoftInput(pinField, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Also cleared here, because onStop sets it.
        paused = false;

        if (activity != null) {
            DrawerHost drawerHost = (DrawerHost) activity;
            // Makes the toolbar back button visible.
            drawerHost.setBackButtonVisibility(View.VISIBLE);

            // Recovers the received station bundle, to set the correct name to text view.
            Bundle arguments = getArguments();
            String environmentInUse = "";
            Station selectedStation = null;
            String screenTitle = "";
            if (arguments != null) {
                // Pump and product are read here rather than in onCreateView, so they are
                // refreshed whenever the fragment starts.
                productGuid = arguments.getString("product_guid");
                selectedPump = (Pump) arguments.getSerializable("selected_pump");
                environmentInUse = arguments.getString("environment_in_use");
                selectedStation = (Station) arguments.getSerializable("selected_station");
            }

            // The stored pump is only used when no environment argument is given, so an indoor
            // payment stays without a pump.
            if (selectedPump == null && TextUtils.isEmpty(environmentInUse)) {   // an indoor payment has no pump
                selectedPump = new Gson().fromJson(Preferences.getString(getContext(), "selected_pump"), Pump.class);
            }

            if (selectedStation == null) {
                // Falls back to the station saved in preferences.
                selectedStation = new Gson().fromJson(Preferences.getString(getContext(), "selected_station"), Station.class);
           }

            // With no environment and a known pump, the title is the pump_name text plus the pump
            // number; otherwise it is the station name, or empty if there is none.
            if (TextUtils.isEmpty(environmentInUse) && selectedPump != null) {
                screenTitle = getResources().getString(R.string.pump_name) + " " + selectedPump.getNumber();
            } else if (selectedStation != null) {
                screenTitle = selectedStation.getName();
            }

            drawerHost.setToolbarTitle(screenTitle);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set in onStop as well as onPause; onStart and onResume clear it.
        paused = true;
    }

    // Parses a line specific receipt and send it over to receipt view.
    @Override
    public void onReceiptSelected(Receipt selectedReceipt) {
        // Bundle object used to create a bundle to parse necessary data to receipt view.
        Bundle args = new Bundle();
        // Pass the received properties to the bundle.
        args.putString("transactionGuid", selectedReceipt.getTransactionGuid());
        // The receipt fields are handed to ReceiptFragment under the keys it reads.
        args.putString("transactionFlag", selectedReceipt.getTransactionFlag());
        // Start and end dates of the receipt.
        args.putString("receiptStartDate", selectedReceipt.getReceiptStartDate());
        args.putString("receiptEndDate", selectedReceipt.getReceiptEndDate());
        args.putString("receipt", selectedReceipt.getReceipt());
        // Marks that the receipt view was opened from a fresh transaction rather than from the
        // history list.
        args.putBoolean("comesFromRefuel", true);

        // Initialize new receipt fragment view with the bundle of data.
        ReceiptFragment mReceiptFrag = new ReceiptFragment();
        // The arguments must be set before the fragment is shown.
        mReceiptFrag.setArguments(args);

        ((LoadingOverlay) activity).hideLoading();

        // Direct function to switch view and pass the receipt bundle to said view.
        if (activity != null) {
            ((NavigationCallback) activity).showFragment(mReceiptFrag, "RECEIPT_FRAGMENT");
        }
    }

    // Called when the authorization request returns a transaction guid.
    @Override
    public void onTransactionStarted(String transactionGuid, boolean storeGuid) {
        // Save the obtained transactionGuid for later use.
        if (storeGuid) {
            // The same key is read by onResume to continue a deferred transaction.
            Preferences.putString(getContext(), "m_transaction_guid", transactionGuid);
        }
        // processPin may ask the biometric question first, and in that case the dialog buttons
        // call finishPin.
        processPin(transactionGuid);
    }

    /**
     * Does nothing once the fragment is detached. Example: code 5 gives the server_error_title
     * text followed by "[5]".
     */
    private void showServerError(int errorCode) {
        if (activity != null && isAdded()) {
            String title = getResources().getString(R.string.transaction_aborted_title);
            String message = getResources().getString(R.string.server_error_title) + "[" + errorCode + "]";

            if (activity != null) {
                abortDialog = AlertDialogs.createTwoButtonDialog(activity, title, message,
                        activity.getResources().getString(R.string.ok_text), v -> onAbortOk(v), null, null);
                abortDialog.show();
            }
        }
    }

    /**
     * Navigates only when returnToStations is set, then resets it to true for the next error.
     */
    private void onErrorOk(View view) {
        errorDialog.dismiss();
        if (returnToStations) {
            showStationsTabs();
        }
        returnToStations = true;
    }

    /**
     * Opens the system settings so the user can turn on the network; polling continues meanwhile.
     */
    private void onSettingsClick(Intent settingsIntent, View v) {
        internetDialog.dismiss();
        activity.startActivity(settingsIntent);
    }

    private void onSettingsCancel(View v) {
        internetDialog.dismiss();
    }

    /**
     * Asks to abort and then leaves for the stations list without waiting for the result; indoor
     * polling is stopped as well.
     */
    private void onCancelYes(View view) {
        cancelDialog.dismiss();
        if (cancelRequest == null) {
            // No listener is passed, so the abort result is not reported back here.
            cancelRequest = new FillingService(null, getContext());
        }
        cancelRequest.abortTransaction();
        if (indoor) {
            stopPolling();
        }
        showStationsTabs();
    }

    private void onCancelNo(View view) {
        cancelDialog.dismiss();
    }

    /**
     * Always returns to the stations list after a server error.
     */
    private void onAbortOk(View view) {
        abortDialog.dismiss();
        StationsTabsFragment mTabsFragment = new StationsTabsFragment();
        ((NavigationCallback) activity).showFragment(mTabsFragment, "STATIONS_VIEW_TABS_FRAGMENT");
    }

    private void onEnterClick(View v) {
        // Debounce: taps at 10.0 s and 10.6 s send one request. lastClickTime only moves on
        // accepted taps, so a tap at 11.1 s goes through.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        submitPin();
    }

    private void onGuidanceOk(View view) {
        guidanceDialog.dismiss();
    }

    private void onHelpClick(View v) {
        // Only the "dialog" setting has a help dialog; other values make the click a no-op.
        if (activity == null || !getString(R.string.pin_code_info_type).equals("dialog")) {
            return;
        }

        // Displays 'help' dialog when info icon is clicked.
        guidanceDialog = AlertDialogs.createTwoButtonDialog(activity, getResources().getString(R.string.pin_user_guidance_title),
                getResources().getString(R.string.pin_user_guidance_body), getResources().getString(R.string.ok_text), okButton -> {
                    // OK only closes the dialog.
                    onGuidanceOk(okButton);
                }, null, null);

        guidanceDialog.show();
    }

    // Shows the 'no internet connection' dialog on the UI thread.
    private void showNoInternet() {
        // Called from the timer thread, so the dialog is shown on the UI thread.
        if (activity != null) {
            activity.runOnUiThread(() -> showInternetDialog());
        }
    }

    private void showInternetDialog() {
        // The show is skipped while the dialog is already up, so repeated offline ticks don't
        // stack it.
        if (internetDialog != null && !internetDialog.isShowing()) {
            internetDialog.show();
        }
    }

    private void setupBiometrics() {
        // With the main executor, the callbacks below run on the UI thread and can touch views.
        Executor executor = ContextCompat.getMainExecutor(activity);
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Errors, including a cancelled prompt, are shown as a toast and leave manual PIN
                // entry available.
                Toast.makeText(getContext(), errString, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getContext(), getString(R.string.authentication_failed_message), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(getContext(),getString(R.string.authentication_succeeded_message), Toast.LENGTH_LONG).show();
                // Only a successful match submits the PIN.
                fillPinFromBiometrics();
            }
        });

        // Device credentials (PIN, pattern, password) are accepted in place of a biometric, and a
        // passive match needs no extra confirmation tap.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometrics_auth_title))
                .setSubtitle(getString(R.string.biometrics_auth_subtitle))
                .setConfirmationRequired(false)
                .setDeviceCredentialAllowed(true)
                .build();
    }

    /**
     * The stored PIN goes through the normal submit path, including the four-digit check.
     */
    private void fillPinFromBiometrics() {
        pinField.setText(Preferences.getString(getContext(), "biometrics_pin_val_key"));
        submitPin();
    }

    private void onBiometricYes(String transactionGuid, View v) {
        // Store the PIN and enable biometric login.
        biometricsDialog.dismiss();
        // The PIN must be read before finishPin, which clears the field.
        Preferences.putString(getContext(), "biometrics_pin_val_key", pinField.getText().toString());
        Preferences.putBoolean(getContext(), "pin_biometrics_auth_enabled", true);
        Preferences.putBoolean(getContext(), "pin_biometrics_auth_checked", true);
        finishPin(transactionGuid);
    }

    private void onBiometricNo(String transactionGuid, View v) {
        // Disable biometric login and don't ask again.
        biometricsDialog.dismiss();
        // Both keys are set, so processPin never asks again and canUseBiometricsPin stays false.
        finishPin(transactionGuid);
        Preferences.putBoolean(getContext(), "pin_biometrics_auth_enabled", false);
        Preferences.putBoolean(getContext(), "pin_biometrics_auth_checked", true);
    }

    /**
     * The local selectedPump hides the field. Arguments come first and stored preferences fill any
     * gap.
     */
    private void openRefuelling(String transactionGuid) {
        dismissInternetDialog();

        Station selectedStation = null;
        Pump selectedPump = null;
        if (arguments != null) {
            selectedStation = (Station) arguments.getSerializable("selected_station");
            selectedPump = (Pump) arguments.getSerializable("selected_pump");
        }

        if (selectedStation == null) {
            selectedStation = new Gson().fromJson(Preferences.getString(getContext(), "selected_station"), Station.class);
        }

        if (selectedPump == null) {
            selectedPump = new Gson().fromJson(Preferences.getString(getContext(), "selected_pump"), Pump.class);
        }

        // The loading overlay shown by submitPin is hidden before the view switches.
        if (activity != null) {
            ((LoadingOverlay) activity).hideLoading();
        }

        Bundle args = new Bundle();
        args.putSerializable("selected_station", selectedStation);
        args.putSerializable("selected_pump", selectedPump);
        // Pass the received transactionGuid to the RefuellingFragment.
        args.putString("transactionGuid", transactionGuid);

        RefuellingFragment mRefuelFrag = new RefuellingFragment();
        mRefuelFrag.setArguments(args);

        // The refuelling view replaces the content view and goes on the back stack, so Back
        // returns to this screen.
        activity.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
                R.anim.pull_in_left, R.anim.push_out_right)
                .replace(R.id.content, mRefuelFrag, "REFUELLING_FRAGMENT")
                .addToBackStack(null).commit();
    }

    private boolean canUseBiometricsPin(Context context) {
        // Biometric login needs all three: enabled, already asked, and a non-empty stored PIN.
        boolean hasShownDialog = Preferences.getBoolean(context, "pin_biometrics_auth_checked");
        boolean isBiometricsAuthOn = Preferences.getBoolean(context, "pin_biometrics_auth_enabled");
        boolean pinValIsEmpty = TextUtils.isEmpty(Preferences.getString(getContext(), "biometrics_pin_val_key"));
        return isBiometricsAuthOn && hasShownDialog && !pinValIsEmpty;
    }

    private void processPin(String transactionGuid) {
        // Asks only once, on a device that can authenticate; the yes/no buttons continue with
        // finishPin.
        if (BiometricAvailability.canAuthenticate(activity) && !Preferences.getBoolean(getContext(), "pin_biometrics_auth_checked")) {
            biometricsDialog = AlertDialogs.createTwoButtonDialog(activity,getResources().getString(R.string.ask_pin_biometrics_auth_title),
                    getResources().getString(R.string.ask_pin_biometrics_auth_message),
                    getResources().getString(R.string.yes_text), v -> onBiometricYes(transactionGuid, v),
                    getResources().getString(R.string.no_text), v -> onBiometricNo(transactionGuid, v));
            biometricsDialog.show();
        } else {
            // Update the stored PIN when biometric login is enabled and the PIN has changed.
            if(BiometricAvailability.canAuthenticate(activity)
                    && Preferences.getBoolean(getContext(), "pin_biometrics_auth_enabled")
                    && !Preferences.getString(getContext(), "biometrics_pin_val_key").equals(pinField.getText().toString())) {
                Preferences.putString(getContext(), "biometrics_pin_val_key", pinField.getText().toString());
                Toast.makeText(getContext(), getString(R.string.biometrics_pin_saved), Toast.LENGTH_LONG).show();
            }
            finishPin(transactionGuid);
        }
    }

    /**
     * Leaves for the stations list after a failed receipt fetch.
     */
    private void onStationsClick(View v) {
        receiptErrorDialog.dismiss();
        StationsTabsFragment mTabsFragment = new StationsTabsFragment();
        ((NavigationCallback) activity).showFragment(mTabsFragment, "STATIONS_VIEW_TABS_FRAGMENT");
    }

    /**
     * Opens the receipt history instead, where the receipt may be found later.
     */
    private void onShareClick(View v) {
        receiptErrorDialog.dismiss();
        ReceiptHistoryFragment receiptHistoryFragment = new ReceiptHistoryFragment();
        ((NavigationCallback) activity).showFragment(receiptHistoryFragment, "RECEIPT_HISTORY_FRAGMENT");
    }

    @Override
    public void onSelectionError(String message) {
        // Dialog that offers going back to the stations or to the receipt history.
        ((LoadingOverlay) activity).hideLoading();
        // Hides the loading overlay, then offers the stations list or the receipt history.
        receiptErrorDialog = AlertDialogs.createTwoButtonDialog(activity, getResources().getString(R.string.receipt_not_received_title),
                getResources().getString(R.string.receipt_not_received_message),
                getResources().getString(R.string.stations_header), v -> onStationsClick(v),
                        getResources().getString(R.string.share_receipts_subject), v -> onShareClick(v));
        receiptErrorDialog.show();
    }

    @Override
    public void onTransactionError(String message, Boolean isLocal) {
        // Nothing is shown once detached, but the loading overlay is still hidden further down.
        if (activity != null && isAdded()) {
            // Drops any deferred step, so onResume does not open the refuelling view or fetch a
            // receipt after a failure.
            receiptPending = false;
            String errorTitle = getResources().getString(R.string.transaction_aborted_title);
            String errorMessage = message;
            int errorCode;
            returnToStations = true;

            // Non-local messages are JSON whose "Code" picks the text from ApiErrorMessages;
            // unparsable text becomes -999.
            if (!isLocal) {
                try {
                    JSONObject jsonError = new JSONObject(message);
                    errorCode = jsonError.getInt("Code");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    errorCode = -999;
                }

                // These two codes get the authorization title and keep the user on the PIN screen
                // to retry.
                if (errorCode == 1017 || errorCode == 117) {
                    // Extra title to show on authorization errors.
                    errorTitle = getResources().getString(R.string.message_title_fail_authorize_card);
                    returnToStations = false;
                }
                errorMessage = ApiErrorMessages.getErrorMessage(errorCode, getContext());
            }

            if (activity != null) {
                errorDialog = AlertDialogs.createTwoButtonDialog(activity,errorTitle, errorMessage,
                        activity.getResources().getString(R.string.ok_text), v -> onErrorOk(v), null, null);
                errorDialog.show();
            }
        }

        // Runs even when the fragment is detached, so the overlay never stays up after a failed
        // request.
        if (activity != null) {
            ((LoadingOverlay) activity).hideLoading();
        }
    }
}
