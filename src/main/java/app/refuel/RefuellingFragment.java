/*
 * Shows the live status of a fuel, car-wash or EV-charging transaction and lets the user stop it.
 * onCreateView reads the station, pump and transaction ids from the arguments, falling back to
 * JSON saved in preferences, adapts the layout for wash or charging, and calls startStatusPolling.
 * That schedules a Timer task which asks FillingService for the status while a network is
 * available, and results come back through handleStatusUpdate. handleStatusUpdate parses the
 * payload, toggles the Stop control through handleStatus and updates the status text. The static
 * paused, awaitingReceipt and transactionFailed flags let onResume replay a receipt fetch or an
 * aborted dialog that arrived while the screen was paused.
 */
package app.refuel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.polsat.stacjeneso.R;

import app.receipt.ReceiptFragment;
import app.receipt.ReceiptHistoryFragment;
import app.receipt.ReceiptSelectionListener;

import app.station.select.StationsTabsFragment;
import app.station.select.ChargingView;

import app.host.DrawerHost;
import app.host.NavigationCallback;
import app.host.LoadingOverlay;

import app.util.AlertDialogs;
import app.util.Preferences;

import app.model.ChargingPoint;
import app.model.Pump;
import app.model.Receipt;
import app.model.Station;

import app.remote.ReceiptsRepository;

import app.api.ChargingRequests;
import app.api.FillingService;

import androidx.core.content.ContextCompat;

import databinding.FragmentRefuellingBinding;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment passes itself as the callback to FillingService, ReceiptsRepository and
 * ChargingRequests, so their results arrive in the interface methods below and change the
 * fragment's dialogs and fields.
 */
public class RefuellingFragment extends Fragment implements RefuellingCallback, ReceiptSelectionListener, ChargingView {
    /**
     * Polling period in milliseconds, read from an integer resource in onCreate. Timer.schedule
     * rejects a period that is not positive, so the resource must be greater than zero.
     */
    private static int pollingTime = 0;
    TextView pumpNumberText;
    /**
     * The text last shown in statusView. It is saved under "refuelling-status-text", restored in
     * onActivityCreated and fed back into handleStatus on resume, so handleStatus must accept
     * display strings as well as raw status codes.
     */
    private String statusText = "";
    private ImageButton backButton;
    private TextView statusView = null;
    /**
     * Rebuilt on every startStatusPolling call, because a cancelled java.util.Timer cannot
     * schedule new tasks.
     */
    private Timer pollTimer;
    /**
     * Created lazily in several places and set to null in onDestroyView. Each user therefore
     * checks for null and creates a new one if needed.
     */
    private FillingService transactionPoller;
    /**
     * Once true, handleStatus keeps the Stop control disabled even while the status is still
     * "started". The confirm dialog and showCancelFailure set it, and nothing in this class clears
     * it.
     */
    private boolean cancelRequested = false;
    private TextView infoText = null;
    private Station selectedStation = null;
    private Pump selectedPump = null;
    private ReceiptsRepository receiptsRepository;
    private FragmentActivity activity;
    private AlertDialog cancelDialog;
    private AlertDialog cancelFailedDialog;
    private AlertDialog noInternetDialog;
    /**
     * Static, so the value is shared by every instance and outlives the fragment. It is true
     * between onPause or onStop and the next onStart or onResume, and while true, status callbacks
     * postpone the receipt fetch and the aborted dialog.
     */
    private static boolean paused = false;
    /**
     * Together with transactionFailed, this decides what onResume does. If awaitingReceipt is true
     * and transactionFailed is false, onResume fetches the latest receipt. If both are true, it
     * shows the aborted dialog.
     */
    private static boolean awaitingReceipt = false;
    private static boolean transactionFailed = false;
    private AlertDialog abortedDialog;
    private String evseId = "";
    private String transactionGuid = "";
    /**
     * Replaced only when the "directId" argument is present and not empty, so otherwise it keeps
     * "". The stop-charging button then uses the remote-stop route.
     */
    private String directId = "";
    /**
     * Boxed Boolean, reset to false in onCreateView before the arguments are read, so
     * auto-unboxing in the checks never sees null.
     */
    private Boolean isChargingPoint = false;
    private AlertDialog chargingFailedDialog;
    private AlertDialog chargingStoppedDialog;
    private AlertDialog receiptErrorDialog;
    private ChargingRequests chargingController;

    FrameLayout chargingFrame;
    ImageView stationIcon;
    ImageView refuellingIcon;
    Button stopChargingButton;

    /**
     * Creates the dialog that prompts the user to confirm the transaction cancellation
     */
    private void createCancelConfirmDialog() {
        // The Yes handler disables Stop and sets cancelRequested before it sends the abort. A
        // status update that arrives in between therefore cannot re-enable the button. The poller
        // is recreated if onDestroyView has dropped it.
        cancelDialog =
                AlertDialogs.createTwoButtonDialog(
                        activity,
                        getResources().getString(R.string.ask_cancel_transaction_title),
                        getResources().getString(R.string.ask_cancel_transaction_message),
                        getResources().getString(R.string.yes_text),
                        v -> {
                            setStopButtonEnabled(false);
                            cancelRequested = true;

                            cancelDialog.dismiss();

                            if (transactionPoller == null)
                                transactionPoller = new FillingService(this, getContext());
                            transactionPoller.abortTransaction();
                        },
                        getResources().getString(R.string.no_text),
                        v -> cancelDialog.dismiss());
    }

    /**
     * Creates the "Cancel Failed" dialog, which is displayed upon a failure to abort a running transaction.
     *
     * @param data The message to show, or null to show the default one
     */
    private void createCancelFailedDialog(String data) {
        // A null message falls back to the default failure text from resources. A non-null
        // message, even an empty one, is shown as given.
        if (data == null)
            data = getResources().getString(R.string.fail_to_cancel_transaction_message);

        // Passing null for the second label and listener gives a dialog with only an OK button.
        cancelFailedDialog = AlertDialogs.createTwoButtonDialog(activity,
                getResources().getString(R.string.fail_to_cancel_transaction_title),
                data,
                getResources().getString(R.string.ok_text),
                v -> cancelFailedDialog.dismiss(),
                null,
                null
        );
    }

    /**
     * Does nothing once the hosting activity is gone. The timer task calls it on each connected
     * tick, even when the dialog is not showing.
     */
    private void dismissNoInternetDialog() {
        if (activity == null || activity.isDestroyed())
            return;
        if (noInternetDialog != null && noInternetDialog.isShowing()) {
            noInternetDialog.dismiss();
        }
    }

    /**
     * Two callers reach this dialog: handleStatusUpdate on code 1023 when not paused, and onResume
     * when both awaitingReceipt and transactionFailed are set. OK clears transactionFailed and
     * returns to the stations tabs, so a later resume does not show it again.
     */
    private void showTransactionAbortedDialog() {
        if (activity == null || !isAdded())
            return;

        String title = getResources().getString(R.string.transaction_aborted_title);
        String message = getResources().getString(R.string.webapi_timeout_wait_status_change_fail_body_1023);

        if (activity == null)
            return;

        abortedDialog =
                AlertDialogs.createTwoButtonDialog(
                        activity,
                        title,
                        message,
                        activity.getResources().getString(R.string.ok_text),
                        v -> {
                            abortedDialog.dismiss();
                            transactionFailed = false;
                            ((NavigationCallback) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                        },
                        null,
                        null
                );

        abortedDialog.show();
    }

    /**
     * Returns the user to the Stations page.
     *
     * @param view The button that was clicked.
     */
    private void onStationsClick(View view) {
        // Positive button of the receipt error dialog. It dismisses that dialog before it
        // navigates.
        receiptErrorDialog.dismiss();
        ((NavigationCallback) activity).showFragment(
                new StationsTabsFragment(),
                "STATIONS_VIEW_TABS_FRAGMENT"
        );
    }

    /**
     * Displays the user's Receipt History page.
     *
     * @param view The button that was clicked.
     */
    private void onReceiptHistoryClick(View view) {
        // Negative button of the receipt error dialog, leading to the receipt history list.
        receiptErrorDialog.dismiss();
        ((NavigationCallback) activity).showFragment(
                new ReceiptHistoryFragment(),
                "RECEIPT_HISTORY_FRAGMENT"
        );
    }

    /**
     * Controls the activity's back button, which acts as the Stop control here, and the hardware
     * Back key. Enabled means full opacity with no key listener. Disabled means half opacity, and
     * the view consumes the Back key release.
     */
    private void setStopButtonEnabled(boolean enabled) {
        if (enabled) {
            if (backButton != null) {
                backButton.setEnabled(true);
                backButton.setAlpha(1.0f);
            }
            // The Back key is no longer swallowed
            if (getView() != null)
                getView().setOnKeyListener(null);
        } else {
            if (backButton != null) {
                backButton.setEnabled(false);
                backButton.setAlpha(0.5f);
            }

            if (getView() != null) {
                // Without touch-mode focusability, requestFocus fails in touch mode and the view's
                // key listener would never receive the Back key.
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                // Swallow the release of the Back key
                getView().setOnKeyListener(
                        (v, keyCode, event) ->
                                (event.getAction() == KeyEvent.ACTION_UP &&
                                        keyCode == KeyEvent.KEYCODE_BACK)
                );
            }
        }
    }

    /**
     * Updates the Back (Stop) button to either allow stopping the transaction, or to not allow stopping the
     * transaction.
     *
     * @param status The transaction's current status.
     */
    private void handleStatus(String status) {
        // Enables Stop only for a raw "started" in any case, or for the localized
        // start_filling_status text restored from statusText, and only while no cancel is pending.
        // For example, "STARTED" lowercases to "started" and enables the button. "TRIGGER_PULLED"
        // disables it and closes any cancel dialogs. The status must not be null.
        if ((status.toLowerCase().equals("started")
                || status.equals(getResources().getString(R.string.start_filling_status)))
                && !cancelRequested) {
            setStopButtonEnabled(true);
        } else {
            setStopButtonEnabled(false);
            dismissDialogs();
        }
    }

    /**
     * Displays the No Internet Connection dialog when the status poll finds no connection
     **/
    private void showNoInternetDialog() {
        // Runs on the timer thread, so the dialog work is posted to the UI thread.
        // noInternetDialog stays null if activity was null when polling started.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (noInternetDialog != null && !noInternetDialog.isShowing()) {
                    noInternetDialog.show();
                }
                dismissDialogs();
            });
        }
    }

    /**
     * cancelDialog is built near the end of onCreateView, so this must not be called before the
     * view exists.
     */
    public void showCancelDialog() {
        cancelDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so on recreation this overrides the text set
        // there. Charging points always show the start-charging text instead of the saved status.
        if (savedInstanceState != null) {
            statusText = savedInstanceState.getString("refuelling-status-text");
            statusView.setText(!isChargingPoint ? statusText : getString(R.string.start_charging_status));
            handleStatus(statusText);
        }
    }

    /**
     * Closes only the two cancel-related dialogs. The no-internet, aborted, charging and receipt
     * dialogs are left alone.
     */
    public void dismissDialogs() {
        if (activity == null || activity.isDestroyed())
            return;

        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }

        if (cancelFailedDialog != null && cancelFailedDialog.isShowing()) {
            cancelFailedDialog.dismiss();
        }
    }

    public void onChargingPointsError(String result) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
        // The activity is captured once here and used in place of getActivity() everywhere else,
        // including the timer thread.
        activity = getActivity();

        // Read before onCreateView, which starts polling with this period.
        pollingTime = getResources().getInteger(R.integer.polling_time);
    }

    @Override
    public void onChargingStarted(String result) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentRefuellingBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_refuelling, container, false);

        // Locks the navigation drawer while a transaction screen is open.
        if (activity != null)
            ((DrawerHost) activity).setDrawerEnabled(false, false);

        statusView = binding
                .getRoot()
                .findViewById(R.id.refuelling_state);

        // The back button belongs to the activity's layout, not to this fragment's binding, so it
        // is looked up on the activity.
        backButton = activity.findViewById(R.id.back_button);

        // Initial status text
        statusText = getResources().getString(R.string.started_status);

        // Initialise the static fields
        awaitingReceipt = false;
        transactionFailed = false;

        infoText = binding
                .getRoot()
                .findViewById(R.id.refuelling_info);

        Bundle args = getArguments();

        // Reset before reading the arguments, so a fragment created without arguments is treated
        // as fuel or wash.
        isChargingPoint = false;
        String status = "";

        if (args != null) {
            selectedStation = (Station) args.getSerializable("selected_station");
            selectedPump = (Pump) args.getSerializable("selected_pump");
            status = args.getString("status");
            evseId = args.getString("evseId");
            transactionGuid = args.getString("transactionGuid");
            isChargingPoint = args.getBoolean("is_charging_point");

            // The argument is only taken when it is present and not empty. An absent directId
            // makes the stop button use the remote-stop route.
            if (args.getString("directId") != null && !args.getString("directId").equals("")) {
                directId = args.getString("directId");
            }

            // A non-empty status argument replaces the default started_status text. A null or
            // empty status keeps the default.
            if (status != null && !status.equals(""))
                statusText = status;
        }

        /*
            Without a station or pump in the arguments, restore them from preferences
         */
        if (selectedStation == null) {
            // Gson returns null for a null string, so a missing preference leaves selectedStation
            // null. The pump check below dereferences selectedPump, so the arguments or
            // preferences must supply a pump.
            Gson gson = new Gson();
            String selectedStationData = Preferences.getString(getContext(), "selected_station");
            selectedStation = gson.fromJson(selectedStationData, Station.class);
        }

        if (selectedPump == null) {
            Gson gson = new Gson();
            String selectedPumpData = Preferences.getString(getContext(), "selected_pump");
            selectedPump = gson.fromJson(selectedPumpData, Pump.class);
        }

        // The charging layout swaps in the charging frame and icons, hides the pump number and
        // shows the stop-charging button in place of the Back-based cancel.
        if (isChargingPoint) {
            if (chargingController == null) {
                chargingController = new ChargingRequests(this, activity);
            }

            chargingFrame = binding.getRoot().findViewById(R.id.frameLayout2);
            stationIcon = binding.getRoot().findViewById(R.id.imageView);
            refuellingIcon = binding.getRoot().findViewById(R.id.refuelling_icon);
            pumpNumberText = binding.getRoot().findViewById(R.id.pump_number_ref_tv);

            chargingFrame.setBackground(ContextCompat.getDrawable(activity, R.drawable.charging_icon_frame_background));
            stationIcon.setImageResource(R.drawable.station_icon);

            pumpNumberText.setVisibility(View.GONE);

            stopChargingButton = binding
                    .getRoot()
                    .findViewById(R.id.charging_stop_button);

            refuellingIcon.setImageResource(R.drawable.recharging_icon);
            refuellingIcon.setImageTintList(null);
            statusView.setText(activity.getResources().getString(R.string.start_charging_status));

            infoText.setText(activity.getResources().getString(R.string.charging_bottom_text));

            stopChargingButton.setVisibility(View.VISIBLE);
            stopChargingButton.setText(getString(R.string.stop_charging_button_text));
            // Shows a loading overlay first. The four stop result callbacks at the end of the
            // class each hide it again.
            stopChargingButton.setOnClickListener(v -> {
                if (activity != null) {
                    ((LoadingOverlay) activity).showLoading();
                }

                // A direct id counts as usable when it is non-null, not the literal "null" and not
                // empty, and it is then stopped directly. For example, directId "null" falls
                // through to authorizeRemoteStop with the station id, evseId and transactionGuid.
                if (directId != null && !directId.equals("null") && !directId.equals(""))
                    chargingController.stopCharging(directId);
                else
                    chargingController.authorizeRemoteStop(selectedStation.getId(), evseId, transactionGuid);
            });
        }

        // Exact matches on "Wash" and "WashBox" switch to the wash visuals. The local
        // pumpNumberText shadows the field, so the field is not changed here.
        if (selectedPump.getType().equals("Wash") || selectedPump.getType().equals("WashBox")) {
            FrameLayout frameLayout = binding.getRoot().findViewById(R.id.frameLayout2);
            ImageView imageView = binding.getRoot().findViewById(R.id.imageView);
            ImageView refuelling_icon = binding.getRoot().findViewById(R.id.refuelling_icon);
            ImageView washIcon = binding.getRoot().findViewById(R.id.washing_icon);
            TextView textView = binding.getRoot().findViewById(R.id.refuelling_info);
            TextView pumpNumberText = binding.getRoot().findViewById(R.id.pump_number_ref_tv);

            frameLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.wash_icon_frame_background));
            imageView.setImageResource(R.drawable.car_wash_icon);
            refuelling_icon.setVisibility(View.GONE);
            washIcon.setVisibility(View.VISIBLE);
            textView.setText(getResources().getString(R.string.washing_bottom_text));
            pumpNumberText.setVisibility(View.GONE);
        }

        // Binds the station and pump to the layout's data-binding variables.
        binding.setStation(selectedStation);
        binding.setPump(selectedPump);

        // Only a first, non-charging creation shows statusText. Otherwise the start-charging text
        // appears here, and onActivityCreated sets the restored text afterwards.
        statusView.setText(!isChargingPoint && savedInstanceState == null ? statusText : activity.getResources().getString(R.string.start_charging_status));
        handleStatus(statusText);

        // The timer's first tick has no delay. receiptsRepository and cancelDialog are assigned
        // only after this call.
        startStatusPolling(transactionGuid);

        /* Set up the Receipt data repository, and then set up the "Cancel Filling" confirmation dialog */
        receiptsRepository = new ReceiptsRepository();
        createCancelConfirmDialog();

        return binding.getRoot();
    }

    /**
     * Polls the transaction with the given GUID. The parameter shadows the field of the same name.
     * Stop is enabled first, the poller and no-internet dialog are prepared, and any previous
     * timer is cancelled before a new one starts.
     */
    public void startStatusPolling(String transactionGuid) {
        setStopButtonEnabled(true);

        // Create the transaction poller if there is none yet
        if (transactionPoller == null)
            transactionPoller = new FillingService(this, getContext());

        // Opens the device's system Settings screen when the no-internet dialog's Settings button
        // is pressed.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);

        // Create the Dialog to show if the Android device has lost connection with the Internet
        if (activity != null) {
            noInternetDialog = AlertDialogs
                    .createTwoButtonDialog(
                            activity,
                            getResources().getString(R.string.no_internet_connection_title),
                            getResources().getString(R.string.no_internet_connection_alert_message),
                            activity.getResources().getString(R.string.settings_text),
                            v -> {
                                noInternetDialog.dismiss();
                                activity.startActivity(intent);
                            },
                            getResources().getString(R.string.cancel_text),
                            v -> noInternetDialog.dismiss()
                    );
        }

        // The transaction poller depends on the network connection so it should only run if there is a connection
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread once per pollingTime. Ticks are skipped
                // while there is no activity. A connected tick polls, and a disconnected tick
                // shows the no-internet dialog instead.
                if (activity != null) {
                    if (isNetworkConnected()) {
                        dismissNoInternetDialog();
                        // Read once, as onDestroyView may drop the poller meanwhile.
                        FillingService poller = transactionPoller;
                        if (poller == null)
                            poller = transactionPoller = new FillingService(RefuellingFragment.this, getContext());
                        poller.checkFillingStatus(transactionGuid);
                    } else {
                        showNoInternetDialog();
                    }
                }
            }
        };
        // Cancels the earlier timer before replacing the reference. Otherwise it would keep
        // polling and could no longer be stopped.
        cancelPolling();
        pollTimer = new Timer();
        pollTimer.schedule(timerTask, 0, pollingTime);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling stops only here and in the terminal status callbacks. onDestroyView does not
        // stop it, so the timer can outlive the view until the fragment itself is destroyed.
        cancelPolling();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the poller and repository with the view. Polling code recreates the poller when
        // it next needs one.
        transactionPoller = null;
        receiptsRepository = null;
    }

    public void onNoChargingPoints() {

    }

    public void onChargingStartFailed(String result) {

    }

    @Override
    public void onPause() {
        super.onPause();
        dismissNoInternetDialog();
        dismissDialogs();
        // Postpones the receipt fetch and the aborted dialog until onResume.
        paused = true;
    }

    @Override
    public void onChargingPointsLoaded(ArrayList<ChargingPoint> result) {

    }

    /**
     * Determines which action should be taken for each possible transaction status.
     *
     * @param statusPayload The JSON status payload with its "Status" and "Code" fields.
     */
    public void handleStatusUpdate(String statusPayload) {
        // Expects a JSON object with "Status" of any type, read via toString, and an integer
        // "Code". Code 0 updates the text for the four known statuses, and code 1023 ends polling
        // as a failure. Other codes change only the Stop control. Malformed JSON is printed and
        // changes nothing.
        try {
            JSONObject statusJSON = new JSONObject(statusPayload);

            // Read the status and return code from the payload
            String status = statusJSON.get("Status").toString();
            int statusCode = statusJSON.getInt("Code");

            // Handle enabling or disabling the Stop button
            handleStatus(status);

            // Set the static message to display, based on the current status
            if (statusCode == 0) {
                // Unknown status strings hit default and leave the text unchanged, though
                // handleStatus has already run for them.
                switch (status) {
                    default:
                        break;

                    case "RECEIPT_RECEIVED":
                        // Polling stops here. For {"Status":"RECEIPT_RECEIVED","Code":0}, Stop is
                        // disabled, the text changes and awaitingReceipt is set.
                        cancelPolling();

                        statusText = getResources().getString(R.string.receipt_received_status);
                        statusView.setText(statusText);
                        awaitingReceipt = true;
                        transactionFailed = false;

                        // While paused, the fetch is left to onResume, which sees awaitingReceipt
                        // set and transactionFailed clear.
                        if (paused == false)
                            receiptsRepository.fetchLatestReceipt(activity, this);
                        break;

                    case "TRIGGER_PULLED":
                        // contains("Wash") matches both "Wash" and "WashBox", the same pumps the
                        // exact check in onCreateView picks.
                        statusText = selectedPump.getType().contains("Wash") ? getResources().getString(R.string.wash_in_progress_status) : getResources().getString(R.string.trigger_pulled_status);
                        statusView.setText(statusText);
                        awaitingReceipt = false;
                        transactionFailed = false;
                        break;

                    case "STARTED":
                        statusText = selectedPump.getType().contains("Wash") ? getResources().getString(R.string.wash_starting_status) : getResources().getString(R.string.start_filling_status);
                        statusView.setText(statusText);
                        awaitingReceipt = false;
                        transactionFailed = false;
                        break;

                    case "COMPLETED":
                        statusText = getResources().getString(R.string.completed_status);
                        statusView.setText(statusText);
                        awaitingReceipt = false;
                        transactionFailed = false;
                        break;
                }
            } else if (statusCode == 1023) {
                // Stops polling and sets both flags, so a paused screen shows the aborted dialog
                // on resume instead of fetching a receipt.
                cancelPolling();

                awaitingReceipt = true;
                transactionFailed = true;

                if (paused == false)
                    showTransactionAbortedDialog();
            }
        } catch (JSONException ex) {
            // A payload without "Status" or an integer "Code" ends up here as well.
            ex.printStackTrace();
        }
    }

    /**
     * Counts a connecting network as connected. It returns false when the activity or the
     * ConnectivityManager is unavailable.
     */
    private boolean isNetworkConnected() {
        boolean isConnected = false;
        if (activity != null) {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            }
        }
        return isConnected;
    }

    @Override
    public boolean isActive() {
        // Reports whether the fragment is currently attached to its activity.
        return isAdded();
    }

    @Override
    public void cancelPolling() {
        // pollTimer keeps its reference after cancel. Timer.cancel has no effect on later calls,
        // so repeat calls are harmless.
        if (pollTimer != null)
            pollTimer.cancel();
    }

    @Override
    public void onResume() {
        // Rebuilds the displayed text and the Stop state, then replays any work postponed while
        // paused.
        super.onResume();
        paused = false;
        statusView.setText(!isChargingPoint ? statusText : getString(R.string.start_charging_status));
        handleStatus(statusText);

        // Set by RECEIPT_RECEIVED, code 1023 and both successful charging stops. A failed
        // transaction shows the aborted dialog, and every other case fetches the latest receipt.
        if (awaitingReceipt) {
            if (!transactionFailed)
                receiptsRepository.fetchLatestReceipt(activity, this);
            else
                showTransactionAbortedDialog();
        }

        // Dismiss the No Internet Connection dialog if there is a connection now
        if (isNetworkConnected()) {
            dismissNoInternetDialog();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated when the fragment is recreated.
        outState.putString("refuelling-status-text", statusText);
    }

    @Override
    public void onStart() {
        // Cleared before super.onStart, so a status callback arriving during start is not
        // postponed.
        paused = false;
        super.onStart();
        // The wash types take precedence over the charging flag when the toolbar title is chosen.
        if (activity != null) {
            ((DrawerHost) activity).setBackButtonVisibility(View.VISIBLE);
            ((DrawerHost) activity).setToolbarTitle(
                    getString(selectedPump.getType().equals("Wash") || selectedPump.getType().equals("WashBox") ? R.string.washing_activity_title :
                            isChargingPoint ? R.string.charging_activity_title :
                                    R.string.refuelling_activity_title)
            );
        }
    }

    public void onRemoteStartAuthorized(String result) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Re-enables Back and removes the key listener while stopped, so the fragment does not
        // keep swallowing the Back key off-screen.
        setStopButtonEnabled(true);
        paused = true;
    }

    /**
     * Opens the selected Receipt in the Receipt fragment.
     *
     * @param receipt The receipt that was selected.
     */
    @Override
    public void onReceiptSelected(Receipt receipt) {
        // Copies the selected receipt's fields into the ReceiptFragment arguments, under the keys
        // that fragment reads.
        Bundle passedData = new Bundle();
        passedData.putString("transactionGuid", receipt.getTransactionGuid());
        passedData.putString("transactionFlag", receipt.getTransactionFlag());
        passedData.putString("receiptStartDate", receipt.getReceiptStartDate());
        passedData.putString("receiptEndDate", receipt.getReceiptEndDate());
        passedData.putString("receipt", receipt.getReceipt());

        // Mark that the receipt was opened from the refuelling screen
        passedData.putBoolean("comesFromRefuel", true);

        Fragment receiptFragment = new ReceiptFragment();
        receiptFragment.setArguments(passedData);

        // Navigation needs the activity, so nothing opens when it is missing.
        if (activity != null) {
            ((NavigationCallback) activity).showFragment(
                    receiptFragment,
                    "RECEIPT_FRAGMENT"
            );
        }
    }

    public void onRemoteStartFailed(String result) {

    }

    @Override
    public void onStopChargingFailed(String errMessage) {

        // Pairs with the showLoading call made when the stop-charging button was pressed.
        if (activity != null) {
            ((LoadingOverlay) activity).hideLoading();
        }

        // Only informs the user. Polling keeps running, so the screen goes on tracking the
        // still-active session.
        if (activity != null) {
            chargingFailedDialog =
                    AlertDialogs.createTwoButtonDialog(
                            activity,
                            getString(R.string.charging_stopped_failure_title),
                            getString(R.string.charging_stopped_failure_body),
                            activity.getResources().getString(R.string.ok_text),
                            v -> chargingFailedDialog.dismiss(),
                            null,
                            null
                    );

            chargingFailedDialog.show();
        }
    }

    /**
     * Treats the session as finished. It stops polling and marks a receipt as pending, so a resume
     * before OK fetches it. OK leads back to the stations tabs.
     */
    @Override
    public void onChargingStopped() {
        if (activity != null) {
            ((LoadingOverlay) activity).hideLoading();
        }

        cancelPolling();

        awaitingReceipt = true;
        transactionFailed = false;

        if (activity != null) {
            chargingStoppedDialog =
                    AlertDialogs.createTwoButtonDialog(
                            activity,
                            activity.getResources().getString(R.string.charging_stopped_title),
                            activity.getResources().getString(R.string.charging_stopped_successfully_body),
                            activity.getResources().getString(R.string.ok_text),
                            v -> {
                                chargingStoppedDialog.dismiss();

                                ((NavigationCallback) activity).showFragment(
                                        new StationsTabsFragment(),
                                        "STATIONS_VIEW_TABS_FRAGMENT"
                                );
                            },
                            null,
                            null
                    );

            chargingStoppedDialog.show();
        }
    }

    @Override
    public void onSelectionError(String errorMessage) {
        // Offers two exits: onStationsClick returns to the stations tabs and onReceiptHistoryClick
        // opens receipt history. Each dismisses this dialog first.
        receiptErrorDialog = AlertDialogs
                .createTwoButtonDialog(
                        activity,
                        getResources().getString(R.string.receipt_not_received_title),
                        getResources().getString(R.string.receipt_not_received_message),
                        getResources().getString(R.string.stations_header),
                        this::onStationsClick,
                        getResources().getString(R.string.share_receipts_subject),
                        this::onReceiptHistoryClick
                );
        receiptErrorDialog.show();
    }

    /**
     * Called when cancelling the transaction failed.
     *
     * @param errMessage The message to show, if any.
     */
    @Override
    public void showCancelFailure(String errMessage) {
        // Keeps Stop disabled after a failed cancel. A new dialog is built on each call and
        // replaces the previous reference.
        cancelRequested = true;
        createCancelFailedDialog(errMessage);
        // createCancelFailedDialog only builds the dialog, so it is shown here.
        cancelFailedDialog.show();
    }

    public void onChargingStatusReceived(String result) {

    }

    /**
     * Same handling as onChargingStopped, for the remote-stop route: hide loading, stop polling,
     * mark a pending receipt and confirm.
     */
    @Override
    public void onRemoteStopSucceeded() {
        if (activity != null) {
            ((LoadingOverlay) activity).hideLoading();
        }

        cancelPolling();

        awaitingReceipt = true;
        transactionFailed = false;

        if (activity != null) {
            chargingStoppedDialog =
                    AlertDialogs.createTwoButtonDialog(
                            activity,
                            activity.getResources().getString(R.string.charging_stopped_title),
                            activity.getResources().getString(R.string.charging_stopped_successfully_body),
                            activity.getResources().getString(R.string.ok_text),
                            v -> {
                                chargingStoppedDialog.dismiss();

                                ((NavigationCallback) activity).showFragment(
                                        new StationsTabsFragment(),
                                        "STATIONS_VIEW_TABS_FRAGMENT"
                                );
                            },
                            null,
                            null
                    );

            chargingStoppedDialog.show();
        }
    }

    /**
     * Same handling as onStopChargingFailed: hide the loading overlay and show the failure dialog
     * without stopping polling.
     */
    @Override
    public void onRemoteStopFailed(String errMessage) {
        if (activity != null) {
            ((LoadingOverlay) activity).hideLoading();
        }

        if (activity != null) {
            chargingFailedDialog =
                    AlertDialogs.createTwoButtonDialog(
                            activity,
                            getString(R.string.charging_stopped_failure_title),
                            getString(R.string.charging_stopped_failure_body),
                            activity.getResources().getString(R.string.ok_text),
                            v -> chargingFailedDialog.dismiss(),
                            null,
                            null
                    );

            chargingFailedDialog.show();
        }
    }
}
