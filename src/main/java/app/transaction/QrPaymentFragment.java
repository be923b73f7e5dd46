/*
 * Shows a QR code for a transaction match code and then drives the payment by polling the
 * transaction status on a Timer. For card payments, onCreateView first loads the user's cards and
 * shows a dialog. Its buttons start polling, open the cards screen, or abort and go back to
 * stations. Each status JSON reaches handleTransactionResponse, which reacts to it: it stops
 * polling to authorise (automatically, or through the PIN or mileage screen), fetches the receipt,
 * or shows an error dialog. The static flags inBackground, resumePending and errorShown, together
 * with receiptPending, let onResume finish a step whose status arrived while the app was in the
 * background.
 */
package app.transaction;

import app.pincode.PinCodeContract;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.polsat.stacjeneso.R;

import app.pincode.PinCodeFragment;
import app.receipt.ReceiptFragment;
import app.receipt.ReceiptHistoryFragment;
import app.receipt.ReceiptSelectionListener;

import app.station.select.StationsTabsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import androidmads.library.qrgenearator.QRGEncoder;
import com.google.zxing.WriterException;

import app.host.LoadingOverlay;
import app.host.DrawerHost;
import app.host.NavigationCallback;

import app.util.AlertDialogs;
import app.util.ApiErrorMessages;
import app.util.PaymentState;
import app.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.cards.CardResultListener;
import app.cards.CardsFragment;

import app.model.AliasAssertResult;
import app.model.AliasInsertResult;
import app.model.CardItem;
import app.model.CardList;
import app.model.ErrorInfo;
import app.model.FleetCardData;
import app.model.Receipt;
import app.model.Station;

import app.remote.ReceiptsRepository;

import app.api.AuthorizationApi;
import app.api.CardAliasApi;
import app.api.TransactionApi;

import app.mileage.MileageFragment;

/**
 * Implements four callback interfaces and passes itself to each API and repository it creates. The
 * empty card overrides near the end are callbacks this screen does not act on.
 */
public class QrPaymentFragment extends Fragment implements PaymentStatusListener, PinCodeContract, ReceiptSelectionListener, CardResultListener {
    /**
     * Captured once in onCreate and may be null. Handlers cast it to DrawerHost, LoadingOverlay or
     * NavigationCallback, so the host activity must implement all three.
     */
    private Activity activity;
    /**
     * Replaced on every startPolling call. stopPolling cancels it but leaves the reference in
     * place.
     */
    private Timer pollTimer;
    private TimerTask pollTask;
    private Station selectedStation = null;
    /**
     * Period in milliseconds between polls, read from an integer resource in onCreate. It is
     * static, so every instance shares the last value read.
     */
    private static int pollingTime;
    /**
     * Limits automatic no-PIN authorization to one call per reservation. An INDOOR_RESERVED status
     * resets it to 0.
     */
    private int autoAuthorizationAttempts = 0;
    /**
     * These three flags are static, so all instances share them and they outlive a recreated
     * fragment. onCreateView resets resumePending and errorShown for each new view.
     */
    private static boolean inBackground;
    private static boolean resumePending;
    private static boolean errorShown;
    // A receipt reported while in the background, fetched by onResume.
    private boolean receiptPending;

    /**
     * Kept as fields so click listeners can dismiss them and other methods can check isShowing
     * before showing or hiding them.
     */
    private AlertDialog noInternetDialog, authorizeErrorDialog, cardDialog;
    private AlertDialog receiptErrorDialog;
    /**
     * Created lazily and set to null in onDestroyView. The poll task and the cancel dialog create
     * a new one when they find it null.
     */
    private TransactionApi statusPoller;
    /**
     * Created in onCreate and used only for the automatic authorization of a card that needs no
     * PIN.
     */
    private AuthorizationApi transactionSender;
    /**
     * Refreshed from the "request_mileage" preference on each status response. onResume uses the
     * last value read to choose the PIN or the mileage screen.
     */
    private boolean requestMileage = false;

    /**
     * Both are taken from the first default fleet card in onCardsLoaded, and both stay null when
     * no card is marked default.
     */
    private String defaultCardNumber;
    private String defaultCardToken;

    /**
     * Decides whether OK on the authorization error dialog navigates to stations. It is reset to
     * true after each OK.
     */
    boolean shouldReturnToStations;

    /**
     * Built once per view in onCreateView, and shown only through showCancelDialog.
     */
    private AlertDialog cancelDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        this.activity = getActivity();
        // Must be read before startPolling schedules the timer, because it is the scheduling
        // period.
        pollingTime = getResources().getInteger(R.integer.polling_time);

        transactionSender = new AuthorizationApi(this, getContext());
    }
    /**
     * Comes from the fragment arguments. It is encoded into the QR code and sent with every status
     * poll.
     */
    private String transactionMatchCode;
    private boolean otherPayment;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qrcode, container, false);
        ImageView qrCodeImageview = view.findViewById(R.id.qr_code_iv);

        // True when the stored payment type equals the OTHER_PAYMENT enum name. In that case no
        // cards are loaded and polling starts at once.
        otherPayment = Preferences.getString(getContext(), "payment_type_value")
                .equals(PaymentState.PaymentType.OTHER_PAYMENT.name());

        // The static flags could still hold values from an earlier payment, so they are cleared
        // before this payment begins.
        resumePending = false;
        errorShown = false;

        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedStation = (Station) bundle.getSerializable("selected_station");
            transactionMatchCode = bundle.getString("transaction_match_code");
        }

        // When the arguments carry no station, the station JSON saved in preferences is used
        // instead. The toolbar title below needs a non-null station.
        if (selectedStation == null) {
            Gson gson = new Gson();
            String stationJson = Preferences.getString(getContext(), "selected_station");
            selectedStation = gson.fromJson(stationJson, Station.class);
        }
        if (activity != null) {
            ((DrawerHost) activity).setBackButtonVisibility(View.VISIBLE);
            ((DrawerHost) activity).setToolbarTitle(selectedStation.getName());

            ((DrawerHost) activity).setDrawerEnabled(false, false);

            Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int width = size.x;
            int height = size.y;

            // Takes the smaller side and scales it to three quarters, multiplying before dividing
            // so integer math keeps precision. For example, 1080x1920 gives 1080, then 1080*3/4 =
            // 810 pixels.
            int smallerDimension = width < height ? width : height;
            smallerDimension = smallerDimension * 3 / 4;

            // QR encoder sized to 3/4 of the smaller screen dimension
            QRGEncoder qrgEncoder = new QRGEncoder(
                    transactionMatchCode, null,
                    "TEXT_TYPE",
                    smallerDimension);

            // Generate QR Code
            try {
                // On WriterException the stack trace is only printed, and the image view stays
                // empty.
                Bitmap bitmap = qrgEncoder.encodeAsBitmap();
                qrCodeImageview.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }

        // Card payments wait for the card dialog before polling. Other payments poll immediately
        // with the match code.
        if(!otherPayment)
            fetchCards();
        else
            startPolling(transactionMatchCode);

        // Built here, so showCancelDialog works only after onCreateView has run.
        buildCancelDialog();

        return view;
    }

    /**
     * used to start the payment flow by loading the user's cards
     */
    private void fetchCards() {
        // Paired with the hideLoading call at the start of onCardsLoaded.
        if(activity!=null)
            ((LoadingOverlay) activity).showLoading();

        CardAliasApi.fetchCardsForUser(getContext(), this);//the payment flow continues when the cards are loaded
    }

    /**
     * Returns true only when an activity exists, the connectivity service is available, and the
     * active network is connected or connecting. In every other case it returns false. The poll
     * task calls it from the timer thread.
     */
    private boolean isNetworkAvailable() {
        if(getActivity()!=null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
            }
            return false;
        }
        return false;
    }

    /**
     * Hides the overlay shown by fetchCards and makes sure a poller exists. It then records the
     * first default card and shows one of three dialogs. For example, a default card with a number
     * gives the confirm, switch and cancel dialog.
     */
    @Override
    public void onCardsLoaded(CardList cards, ErrorInfo errorInfo) {
        if(activity!=null)
            ((LoadingOverlay) activity).hideLoading();

        // The dialog buttons call abortTransaction on this poller, so it must exist before any
        // dialog is shown.
        if(statusPoller==null)
            statusPoller = new TransactionApi(this, getContext());

        // Cleared first so a reload without a default card does not keep an earlier choice.
        defaultCardNumber = null;
        defaultCardToken = null;
        if(cards!=null) {
            List<FleetCardData> cardList = cards.getFleetCards();
            // The break below makes the first card marked default win; later default cards are
            // ignored.
            for (FleetCardData item : cardList) {
                boolean isDefault = item.isDefault();
                String cardNumber = item.getCardNumber();

                String cardToken = item.getCardToken();
                if (isDefault) {
                    defaultCardNumber = cardNumber;
                    defaultCardToken = cardToken;

                    boolean withoutPin = !item.isPinRequired();
                    boolean requestMileage = item.isMileageRequired();

                    // Stored in preferences rather than fields, because handleTransactionResponse
                    // and onResume read them back from there.
                    Preferences.putBoolean(getContext(), "ignore_pin_flag", withoutPin);
                    Preferences.putBoolean(getContext(), "request_mileage", requestMileage);
                    break;
                }
            }
        }

        // Confirm starts polling, switch opens the cards screen to pick a default, and cancel goes
        // to stations and aborts the transaction.
        if (defaultCardNumber != null) {
            cardDialog = AlertDialogs.createThreeButtonDialog(activity,
                    getResources().getString(R.string.fleet_card_type_text),//TITLE
                    getString(R.string.default_fuel_card_body),//BODY
                    defaultCardNumber,
                    getResources().getString(R.string.confirm_text),//OK
                    v-> onConfirmRetryClick(v),
                    getString(R.string.default_fuel_card_dialog_switch),
                    v-> onSetDefaultCardClick(v),
                    getResources().getString(R.string.cancel_text),
                    v-> onGoToStationsClick(v));
        }
        else {
            // Reached when no default card number was found. With no token either, the user is
            // asked to select a card. Otherwise a three-button dialog with the same layout is
            // used.
            if(defaultCardToken==null)
                cardDialog = AlertDialogs.createTwoButtonDialog(activity,
                        getResources().getString(R.string.fleet_card_type_text),//TITLE
                        getString(R.string.no_default_card_dialog_body),//MESSAGE
                        getString(R.string.no_default_card_dialog_select_card),//confirm
                        v-> onSelectCardClick(v),
                        getResources().getString(R.string.cancel_text),
                        v-> onCancelCardSelectClick(v));

            else
                cardDialog = AlertDialogs.createThreeButtonDialog(activity,
                        getResources().getString(R.string.fleet_card_type_text),//TITLE
                        getString(R.string.default_fuel_card_body),//BODY
                        defaultCardNumber,
                        getResources().getString(R.string.confirm_text),//OK
                        v-> onRetryPaymentClick(v),
                        getString(R.string.default_fuel_card_dialog_switch),
                        v-> onAddCardFromQrClick(v),
                        getResources().getString(R.string.cancel_text),
                        v-> onCancelPaymentClick(v));
        }

        // Each branch above assigns cardDialog, so it is non-null here.
        cardDialog.show();
    }

    /**
     * Navigates to stations, then aborts through the poller that onCardsLoaded made sure exists.
     */
    private void onCancelPaymentClick(View v) {
        ((NavigationCallback) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        statusPoller.abortTransaction();
        cardDialog.dismiss();
    }

    /**
     * Opens the cards screen with flags to set a default fleet card, mark the QR origin and show a
     * back button, and checks drawer item 3. The transaction is not aborted here.
     */
    private void onAddCardFromQrClick(View v) {
        Fragment cardFragment = new CardsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("set_default_fleet_card", true);
        bundle.putBoolean("from_qr_code", true);
        bundle.putBoolean("enable_back_button", true);

        cardFragment.setArguments(bundle);
        ((NavigationCallback) activity).showFragment(cardFragment, "CARDS_FRAGMENT");

        ((DrawerHost) activity).setMenuItemChecked(3, true);


        cardDialog.dismiss();
    }

    /**
     * Dismisses the dialog and starts polling with the stored match code, like
     * onConfirmRetryClick.
     */
    private void onRetryPaymentClick(View v) {
        cardDialog.dismiss();
        startPolling(transactionMatchCode);

    }

    /**
     * Same steps as onCancelPaymentClick: go to stations, abort, dismiss.
     */
    private void onGoToStationsClick(View v) {
        ((NavigationCallback) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
        statusPoller.abortTransaction();
        cardDialog.dismiss();
    }

    /**
     * Same bundle and navigation as onAddCardFromQrClick; the transaction stays open.
     */
    private void onSetDefaultCardClick(View v) {
        Fragment cardFragment = new CardsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("set_default_fleet_card", true);
        bundle.putBoolean("from_qr_code", true);
        bundle.putBoolean("enable_back_button", true);

        cardFragment.setArguments(bundle);
        ((NavigationCallback) activity).showFragment(cardFragment, "CARDS_FRAGMENT");

        ((DrawerHost) activity).setMenuItemChecked(3, true);


        cardDialog.dismiss();
    }

    private void onConfirmRetryClick(View v) {
        cardDialog.dismiss();
        startPolling(transactionMatchCode);
    }

    /**
     * Unlike the other cards-screen handlers, this one sets no from_qr_code flag and aborts the
     * transaction before leaving.
     */
    private void onSelectCardClick(View v) {
        Fragment cardFragment = new CardsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("set_default_fleet_card", true);
        bundle.putBoolean("enable_back_button", true);

        cardFragment.setArguments(bundle);
        ((NavigationCallback) activity).showFragment(cardFragment, "CARDS_FRAGMENT");

        ((DrawerHost) activity).setMenuItemChecked(3, true);

        statusPoller.abortTransaction();
        cardDialog.dismiss();
    }

    /**
     * Returns to stations and aborts the transaction, for the dialog shown when there is no
     * default card.
     */
    private void onCancelCardSelectClick(View v) {
        ((NavigationCallback) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");

        statusPoller.abortTransaction();
        cardDialog.dismiss();
    }

    /**
     * used to start polling indoor server for status update
     * @param matchCode - transaction match code used for polling the server
     */
    public void startPolling(String matchCode) {
        // The poller may be missing when polling starts straight from onCreateView for other
        // payments, or after onDestroyView.
        if (statusPoller == null) {
            statusPoller = new TransactionApi(this, getContext());
        }

        // Opens the general system settings screen. The Settings button of the no-internet dialog
        // launches it.
        Intent openWifiSettingsIntent = new Intent(Settings.ACTION_SETTINGS);

        // The dialog is rebuilt only while the fragment has an activity. showNoInternetDialogOnUi
        // checks for null before showing it.
        if (getActivity() != null) {

            noInternetDialog = AlertDialogs.createTwoButtonDialog(getActivity(),
                    getResources().getString(R.string.no_internet_connection_title),//TITLE
                    getResources().getString(R.string.no_internet_connection_alert_message),//MESSAGE
                    getActivity().getResources().getString(R.string.settings_text),//OK
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            noInternetDialog.dismiss();
                            activity.startActivity(openWifiSettingsIntent);
                        }
                    },
                    getResources().getString(R.string.cancel_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            noInternetDialog.dismiss();
                        }
                    });
        }


        // Runs on the Timer's background thread, so UI work goes through runOnUiThread. A tick
        // with no activity does nothing.
        pollTask = new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (isNetworkAvailable()) {
                        dismissNoInternetDialogSafe();
                        // Read once, as onDestroyView may clear the poller meanwhile.
                        TransactionApi poller = statusPoller;
                        if(poller==null){
                            poller = statusPoller = new TransactionApi(QrPaymentFragment.this, getContext());
                        }
                        // Each tick requests the status for the match code captured when polling
                        // started.
                        poller.fetchIndoorStatus(matchCode);
                    } else {
                        showNoInternetDialogOnUi();
                    }
                }
            }
        };

        // Cancels any running timer first, so only one timer polls. A cancelled Timer cannot be
        // rescheduled, so a new one is created each time.
        stopPolling();
        pollTimer = new Timer();
        // The first poll runs after 1000 ms, then one runs every pollingTime ms. For example, with
        // 3000 the polls run at 1 s, 4 s, 7 s and so on.
        pollTimer.schedule(pollTask, 1000, pollingTime);
    }

    /**
     * Shows the no-internet dialog on the UI thread only if it is not already showing. It also
     * hides the cancel dialog, so the two are never up together.
     */
    private void showNoInternetDialogOnUi() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                if (noInternetDialog != null && !noInternetDialog.isShowing())
                    noInternetDialog.show();
                dismissCancelDialog();
                }
            });
        }
    }
    /**
     * Uses getActivity() for the destroyed check, while dismissNoInternetDialog uses the activity
     * field captured in onCreate.
     */
    private void dismissNoInternetDialogSafe() {
        if (getActivity() != null && !getActivity().isDestroyed()) {
            if (noInternetDialog != null && noInternetDialog.isShowing())
                noInternetDialog.dismiss();
        }
    }

    private void dismissNoInternetDialog() {
        if (activity != null && !activity.isDestroyed()) {
            if (noInternetDialog != null && noInternetDialog.isShowing())
                noInternetDialog.dismiss();
        }
    }

    /**
     * used to cancel the polling timer
     */
    @Override
    public void stopPolling() {
        // Cancels the timer but keeps the reference. A second call only cancels again, and
        // startPolling replaces the timer anyway.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissNoInternetDialogSafe();
        dismissCancelDialog();
        // Marks the app as backgrounded, so status handlers record pending work instead of
        // navigating.
        inBackground = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handles pending work in a fixed order: restart polling for the automatic no-PIN case,
        // fetch a receipt that arrived in the background, then open the PIN or mileage screen.
        inBackground = false;


        // A card that needs neither PIN nor mileage is authorised by handleTransactionResponse,
        // which the next poll reaches now that the app is in the foreground.
        if (resumePending && !errorShown && !requestMileage && Preferences.getBoolean(getContext(), "ignore_pin_flag")) {
            // Cleared before the check below, so the no-PIN case does not also open the PIN
            // screen.
            resumePending = false;
            startPolling(transactionMatchCode);
        }
        if (receiptPending) {
            receiptPending = false;
            requestReceipt();
        }

        // Reached when the resumed step still needs user input: a PIN, or mileage.
        if (resumePending && !errorShown) {
            final Bundle bundle = new Bundle();
            bundle.putString("transaction_match_code", transactionMatchCode);
            bundle.putString("environment_in_use", "indoor");
            bundle.putSerializable("selected_station", selectedStation);

            // The Handler is created in onResume on the main thread, so the runnable runs there
            // 500 ms later.
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    if (getActivity() != null)
                        ((LoadingOverlay) getActivity()).hideLoading();

                    // Mileage takes precedence. The PIN screen opens only when mileage is not
                    // required.
                    if (!requestMileage) {
                        Fragment pinFragment = new PinCodeFragment();
                        pinFragment.setArguments(bundle);
                        ((NavigationCallback) activity).showFragment(pinFragment, "PIN_CODE_FRAGMENT");
                    } else {
                        Fragment mileageFragment = new MileageFragment();
                        mileageFragment.setArguments(bundle);
                        ((NavigationCallback) activity).showFragment(mileageFragment, "MILEAGE_FRAGMENT");
                    }
                }
            }, 500);
        }

        // A network that came back while the app was paused hides the stale no-internet dialog.
        if (isNetworkAvailable())
            dismissNoInternetDialogSafe();
    }

    /**
     * used to handle status update from indoor server
     *
     * @param transactionStatus JSON holding the "Status" and "Code" of the transaction
     */
    @Override
    public void handleTransactionResponse(String transactionStatus) {
        try {
            // A missing Status or Code throws JSONException. That leads to the catch below and
            // error code -999.
            JSONObject jsonObject = new JSONObject(transactionStatus);

            String status = jsonObject.get("Status").toString();
            int errorCode = jsonObject.getInt("Code");
            // Reads back the flags stored in onCardsLoaded from the default card.
            requestMileage = Preferences.getBoolean(getContext(), "request_mileage");
            boolean withoutPin = Preferences.getBoolean(getContext(), "ignore_pin_flag");

            // Any non-zero Code stops polling, whatever the Status. Setting errorShown together
            // with resumePending keeps onResume() from opening the PIN or mileage screen behind the
            // error dialog.
            if (errorCode != 0) {
                stopPolling();
                resumePending = true;
                errorShown = true;

                showErrorDialog(errorCode);

                return;
            }

            // The default case is listed first but only matches unknown statuses. For those
            // nothing happens and polling continues.
            switch (status) {
                default: break;
                case "INDOOR_RESERVED":
                    // A fresh reservation allows one more automatic authorization and clears any
                    // pending resume or error state.
                    autoAuthorizationAttempts = 0;

                    resumePending = false;
                    errorShown = false;

                    break;
                case "WAITING_FOR_MOBILEAUTH_RESPONSE":
                    stopPolling();
                    // Polling stops while the user authorises. resumePending lets onResume() open the
                    // PIN or mileage screen later, if this response arrives while inBackground is
                    // set.
                    resumePending = true;
                    errorShown = false;

                    // In the background nothing is opened here. onResume() does it later, from
                    // resumePending.
                    if (inBackground) break;

                    // The next screen needs the match code, the "indoor" environment and the
                    // station to continue the same transaction.
                    Bundle pinBundle = new Bundle();
                    pinBundle.putString("transaction_match_code", transactionMatchCode);
                    pinBundle.putString("environment_in_use", "indoor");
                    pinBundle.putSerializable("selected_station", selectedStation);

                    if(!requestMileage && withoutPin) {
                        //auto authorize payment when the card is set to no-pin
                        if(autoAuthorizationAttempts==0) {//to attempt only once
                            if (transactionSender == null)
                                transactionSender = new AuthorizationApi(this, getContext());
                            // Authorizes at once, without showing the PIN or mileage screen.
                            transactionSender.authorize("", -1, true, "");
                            stopPolling();

                            // Counting the attempt means a repeated WAITING status does not
                            // authorize again until INDOOR_RESERVED resets the counter.
                            autoAuthorizationAttempts++;
                        }
                        // Authorised here, so onResume() opens no PIN screen.
                        resumePending = false;

                    }
                    else {
                        if (!requestMileage) {
                            Fragment pinFragment = new PinCodeFragment();
                            pinFragment.setArguments(pinBundle);
                            ((NavigationCallback) activity).showFragment(pinFragment, "PIN_CODE_FRAGMENT");
                        } else {
                            Fragment mileageFragment = new MileageFragment();
                            mileageFragment.setArguments(pinBundle);
                            ((NavigationCallback) activity).showFragment(mileageFragment, "MILEAGE_FRAGMENT");
                        }
                    }

                    break;
                // Asks for the status once more directly, in addition to any timer polls.
                case "WAITING_FOR_RECEIPT":
                    statusPoller.fetchIndoorStatus(transactionMatchCode);
                    break;
                case "RECEIPT_RECEIVED":
                    // resumePending is not set here. A receipt that arrives in the background is
                    // fetched by onResume().
                    stopPolling();

                    // Uses the activity field, since this may run after getActivity() returns
                    // null.
                    dismissNoInternetDialog();

                    // Remembers whether the receipt arrived in the background. onResume then calls
                    // requestReceipt and clears the flag.
                    receiptPending = inBackground;
                    if(inBackground) break;

                    requestReceipt();
                    break;
            }


        } catch (JSONException e) {
            // Malformed status JSON stops polling and shows the error dialog with code -999.
            e.printStackTrace();
            stopPolling();
            showErrorDialog(-999);
        }
    }

    /**
     * used to show an error dialog containing error received from indoor server
     *
     */
    private void showErrorDialog(int errorCode) {
        // Nothing is shown while the fragment is detached or has no activity, so a late poll
        // response cannot show a dialog.
        if(getActivity()==null)
            return;

        // Nothing is shown when getActivity() is null or isAdded() is false.
        if(!isAdded())
            return;

        String title = getResources().getString(R.string.transaction_aborted_title);
        // The server error text followed by the code in brackets, for example "[-999]".
        String message = getResources().getString(R.string.server_error_title) + "["+errorCode+"]";
        if(getActivity() != null) {
            // Only an OK button is set; passing null for the second label and listener leaves that
            // button unset.
            abortedDialog = AlertDialogs.createTwoButtonDialog(getActivity(), title, message,
                    getActivity().getResources().getString(R.string.ok_text), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            abortedDialog.dismiss();

                            // Clearing errorShown lets a later onResume() resume again.
                            errorShown = false;

                            ((NavigationCallback) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                        }
                    }, null, null);
            abortedDialog.show();
        }
    }

    /**
     * used to show an error dialog containing error received from the authorization server
     *
     */
    @Override
    public void onTransactionError(String message, Boolean isLocal) {
        // Builds the dialog only while the fragment is attached to its activity.
        if(activity != null && isAdded()) {
            String title = getResources().getString(R.string.transaction_aborted_title);

            // Defaults to returning to stations. Codes 1017 and 117 instead keep the user here
            // with a card-authorization title.
            shouldReturnToStations = true;
            // Local messages are shown as they are, without a Code lookup.
            if(!isLocal) {
                // Stays -999 when the message is not JSON or has no Code. ApiErrorMessages then
                // turns the final code into the text shown.
                int errorCode = -999;
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    errorCode = jsonObject.getInt("Code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(errorCode==1017||errorCode==117){
                    title = getResources().getString(R.string.message_title_fail_authorize_card);
                    shouldReturnToStations = false;
                }

                message = ApiErrorMessages.getErrorMessage(errorCode, getContext());
            }

            if(activity != null) {
                authorizeErrorDialog = AlertDialogs.createTwoButtonDialog(activity, title, message,
                        activity.getResources().getString(R.string.ok_text), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onAuthorizeErrorOk(v);
                            }

                        }, null, null);
                authorizeErrorDialog.show();
            }
        }

        // The overlay is hidden even when no dialog was shown.
        if(activity!=null)
            ((LoadingOverlay) activity).hideLoading();

    }

    /**
     * Navigates only if the last error asked for it, then restores the default for the next error.
     */
    private void onAuthorizeErrorOk(View v) {
        authorizeErrorDialog.dismiss();

        if(shouldReturnToStations)
            openStations();

        shouldReturnToStations = true;
    }

    private void openStations() {
        if(activity!=null)
            ((NavigationCallback) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
    }

    /**
     * used to request the latest receipts once the receipt was received
     */
    private void requestReceipt() {
        // A new repository is made for each request. The result comes back through
        // onReceiptSelected or onSelectionError.
        ReceiptsRepository repository = new ReceiptsRepository();
        repository.fetchLatestReceipt(activity, this);
    }

    /**
     * used to handle result of the receipts request
     *
     * @param receipt -> selected receipt
     */
    @Override
    public void onReceiptSelected(Receipt receipt) {
        // Copies the receipt fields into the receipt screen's arguments. comesFromRefuel marks
        // that the screen was opened at the end of a payment.
        Bundle bundle = new Bundle();
        bundle.putString("transactionGuid", receipt.getTransactionGuid());
        bundle.putString("transactionFlag", receipt.getTransactionFlag());
        bundle.putString("receiptStartDate", receipt.getReceiptStartDate());
        bundle.putString("receiptEndDate", receipt.getReceiptEndDate());
        bundle.putString("receipt", receipt.getReceipt());
        bundle.putBoolean("comesFromRefuel", true);

        Fragment fragment = new ReceiptFragment();
        fragment.setArguments(bundle);

        ((LoadingOverlay) activity).hideLoading();

        if (activity != null)
            ((NavigationCallback) activity).showFragment(fragment, "RECEIPT_FRAGMENT");
    }


    /**
     * The GUID is stored only when storeGuid is set. The status is fetched either way, through a
     * poller that must already exist.
     */
    @Override
    public void onTransactionStarted(String transactionGuid, boolean storeGuid) {
        // The transaction GUID is stored only when storeGuid is set, but the status is fetched either way.
        if(storeGuid)
            Preferences.putString(getContext(), "m_transaction_guid",transactionGuid);
        statusPoller.fetchIndoorStatus(transactionMatchCode);
    }

    @Override
    public boolean isActive() {
        // Both this and isAttached report isAdded.
        return isAdded();
    }

    @Override
    public boolean isAttached() {
        return isAdded();
    }

    /**
     * used to handle error received from the receipts api
     */
    @Override
    public void onSelectionError(String message) {
        // Lets the user go back to stations or open the receipt history when the latest receipt
        // could not be fetched.
        receiptErrorDialog = AlertDialogs.createTwoButtonDialog(activity,
                getResources().getString(R.string.receipt_not_received_title),
                getResources().getString(R.string.receipt_not_received_message),
                getResources().getString(R.string.stations_header),
                v-> onStationsClick(v),
                getResources().getString(R.string.share_receipts_subject),
                v-> onReceiptHistoryClick(v));
        receiptErrorDialog.show();
    }

    private void onStationsClick(View v) {
        receiptErrorDialog.dismiss();
        ((NavigationCallback) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
    }

    private void onReceiptHistoryClick(View v) {
        receiptErrorDialog.dismiss();
        Fragment receiptHistoryFragment = new ReceiptHistoryFragment();

        ((NavigationCallback) activity).showFragment(receiptHistoryFragment, "RECEIPT_HISTORY_FRAGMENT");
    }


    /**
     * Card callbacks this screen receives but does not act on; only onCardsLoaded matters here.
     */
    @Override
    public void onDeleteCardResult(ErrorInfo errorInfo) {

    }

    @Override
    public void onAliasAssertRetryResult(AliasAssertResult result, ErrorInfo errorInfo) {

    }

    @Override
    public void onCardsUpdated(ArrayList<CardItem> cards, ErrorInfo errorInfo) {

    }

    @Override
    public void onAliasAssertInsertResult(AliasAssertResult result, ErrorInfo errorInfo) {

    }

    @Override
    public void onAliasInsertResult(AliasInsertResult result, ErrorInfo errorInfo) {

    }

    @Override
    public void onAliasAssertDefaultResult(AliasAssertResult result, ErrorInfo errorInfo) {

    }

    /**
     * Declared here but set and shown only by showErrorDialog.
     */
    private AlertDialog abortedDialog;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer keeps running after the view is destroyed. The poll task and the cancel dialog
        // create a new poller when they find it null.
        statusPoller = null;
    }

    @Override
    public void onStop() {
        // Also set here, so a stop that follows a pause leaves the flag true.
        super.onStop();
        // inBackground is set here as well as in onPause().
        inBackground = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling stops only when the fragment is destroyed, so it continues in the background.
        // That is how responses can arrive while inBackground is set.
        stopPolling();
    }


    /**
     * Public, so callers outside the class can hide the dialog; it does nothing once the activity
     * is gone.
     */
    public void dismissCancelDialog() {
        if (getActivity() != null && !getActivity().isDestroyed()) {
            if (cancelDialog != null && cancelDialog.isShowing())
                cancelDialog.dismiss();
        }
    }
    /**
     * Yes aborts the transaction, stops polling and returns to stations, while No only dismisses
     * the dialog.
     */
    private void buildCancelDialog() {
        cancelDialog = AlertDialogs.createTwoButtonDialog(getActivity(),
                getResources().getString(R.string.ask_cancel_transaction_title),//TITLE
                getResources().getString(R.string.ask_cancel_transaction_message),//MESSAGE
                getResources().getString(R.string.yes_text),//OK
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDialog.dismiss();
                        // The poller may have been cleared by onDestroyView(), so it is recreated before
                        // aborting.
                        if(statusPoller==null) statusPoller = new TransactionApi(QrPaymentFragment.this, getContext());
                        statusPoller.abortTransaction();

                        // Stops the timer after aborting, so no further polls are sent for the
                        // cancelled transaction.
                        stopPolling();
                        if (activity != null)
                            ((NavigationCallback) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
                    }
                },
                getResources().getString(R.string.no_text),

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDialog.dismiss();
                    }
                });
    }
    /**
     * Needs onCreateView to have built the dialog first; before that cancelDialog is null.
     */
    public void showCancelDialog() {
        cancelDialog.show();
    }
}
