/*
 * Takes a vehicle mileage number, typed in or decoded from a scanned barcode image, and authorizes
 * it on one of two paths chosen by the ignore_pin_flag preference. With a PIN, the mileage card is
 * authorized and openPinFragment builds the PIN screen arguments. Without one, an authorization
 * request is sent with a product identifier. onTransactionStarted then either polls the indoor
 * transaction status or opens the refuelling screen. Polling runs on a Timer thread and posts its
 * dialogs to the UI thread; a RECEIPT_RECEIVED status stops it and fetches the latest receipt.
 * Navigation must not happen while paused, so isPaused, pendingSubmit and receiptPending record
 * deferred work that onResume replays.
 */
package app.mileage;

import app.pincode.PinCodeContract;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.transaction.PaymentStatusListener;

import app.receipt.ReceiptSelectionListener;

import com.google.gson.Gson;
import com.zenvoto.mobile_terminal.activities.fragments.scanner.ScannerActivity;
import com.polsat.stacjeneso.R;

import app.station.select.StationsTabsFragment;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import app.host.DrawerHost;
import app.host.LoadingOverlay;
import app.host.NavigationCallback;

import app.util.AlertDialogs;
import app.util.NetworkUtils;
import app.util.KeyboardUtils;
import app.util.Preferences;
import app.util.ApiErrorMessages;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Station;
import app.model.Pump;
import app.model.VehicleProduct;
import app.model.Receipt;

import app.remote.ReceiptsRepository;

import scanner.BarcodeScanner;

import app.api.AuthorizationApi;
import app.api.FillingService;
import app.api.MileageAuthorizationApi;
import app.api.TransactionApi;

import app.pincode.PinCodeFragment;
import app.receipt.ReceiptFragment;
import app.receipt.ReceiptHistoryFragment;
import app.refuel.RefuellingFragment;

/**
 * Each API request object is constructed with this fragment, and the fragment also receives
 * receipt selection, so results arrive in the overridden callbacks below.
 */
public class MileageFragment extends Fragment implements MileageCallbacks, PaymentStatusListener, PinCodeContract, ReceiptSelectionListener {

	private EditText mileageEdit = null;
	/**
	 * Read from getArguments in onCreateView. When it is null, the station and pump come only from
	 * the JSON copies in preferences.
	 */
	private Bundle fragmentArgs = null;

	/**
	 * Captured in onCreate. Every host cast (NavigationCallback, LoadingOverlay, DrawerHost) goes
	 * through it, so the hosting activity must implement all three.
	 */
	private Activity activity;
	private MileageAuthorizationApi mileageRequest;
	private AlertDialog transactionErrorDialog;
	private AlertDialog serverErrorDialog;

	/**
	 * Decides whether dismissing the authorization error leaves for the stations list.
	 * onTransactionError sets it false for codes 1017 and 117, and onAuthorizeErrorOk sets it back
	 * to true after each use.
	 */
	private boolean returnToStations;
	private AlertDialog authorizeErrorDialog;

	/**
	 * A new dialog object is built on each startStatusPolling call; the timer task shows and
	 * closes it.
	 */
	private AlertDialog noConnectionDialog;
	/**
	 * Navigation is not allowed while paused. A request made in that state is recorded in
	 * pendingSubmit and replayed by onResume.
	 */
	private boolean isPaused = false;
	private boolean pendingSubmit = false;
	// An indoor receipt reported while paused, fetched by onResume.
	private boolean receiptPending = false;

	/**
	 * Taken from the transaction_match_code argument and sent with every indoor status poll.
	 */
	private String mTransactionMatchCode;
	/**
	 * A cancelled Timer cannot be scheduled again, so startStatusPolling creates a fresh one each
	 * time.
	 */
	private Timer mRetryTimer;
	/**
	 * Set once the scanner is launched, so that onResume does not pop up the keyboard over the scanned
	 * result.
	 */
	private boolean scanned = false;
	/**
	 * True only when the environment_in_use argument equals indoor; any other value, or none,
	 * counts as outdoor.
	 */
	private boolean isIndoor = false;
	/**
	 * Token of the vehicle_product argument. It stays empty when that argument is absent or null.
	 */
	private String vehicleProduct = "";
	/**
	 * Loaded from preferences in onCreateView; true selects the PIN-less authorization path.
	 */
	private boolean ignorePin = false;
	/**
	 * Bundle.getString returns null when product_guid is missing, so this can become null in
	 * onCreateView.
	 */
	private String product_guid = "";
	/**
	 * Created in onCreateView for indoor use, or lazily inside the timer task if it is still null.
	 */
	private TransactionApi mStatusRequest;
	/**
	 * Created on the first confirmed cancel, with null passed where other requests pass this
	 * fragment.
	 */
	private FillingService cancelRequest;
	private AlertDialog cancelDialog;
	private AlertDialog receiptErrorDialog;
	/**
	 * Shared instance obtained with the application context; it decodes the bitmap returned by the
	 * scanner.
	 */
	private BarcodeScanner scanProcessor;
	private AuthorizationApi authRequest;

	// Polls the indoor transaction status; shows the no-connection dialog while offline
	private void startStatusPolling() {
		// The dialog is built before scheduling so the timer task always has one to show; Settings
		// opens the system settings screen.
		if (activity != null) {
			final Intent callSettings = new Intent(Settings.ACTION_SETTINGS);
			noConnectionDialog = AlertDialogs.createTwoButtonDialog(activity, getResources().getString(R.string.no_internet_connection_title), getResources().getString(R.string.no_internet_connection_alert_message), activity.getResources().getString(R.string.settings_text), v -> onSettingsClicked(callSettings, v), getResources().getString(R.string.cancel_text), v -> onCancelConnectionClicked(v));

			// Runs on the Timer's background thread. When online, it closes the dialog and
			// requests the indoor status; when offline, it hands the dialog to the UI thread.
			final TimerTask task = new TimerTask() {
				@Override
				public void run() {
					if (activity != null) {
						if (NetworkUtils.isNetworkAvailable(activity)) {
							closeNoConnectionDialog();
							if (mStatusRequest == null) {
								mStatusRequest = new TransactionApi(MileageFragment.this, getContext());
							}
							mStatusRequest.fetchIndoorStatus(mTransactionMatchCode);
						} else {
							showConnectionDialogOnUi();
						}
					}
				}
			};

			// Cancels any earlier timer first, so an older poller does not keep running beside the
			// new one.
			stopPolling();
			mRetryTimer = new Timer();
			// The first poll fires immediately (delay 0), then repeats every polling_time
			// milliseconds until stopPolling cancels the timer.
			mRetryTimer.schedule(task, 0, getResources().getInteger(R.integer.polling_time));
		}
	}

	/**
	 * Indoor transactions wait for a receipt by polling. Outdoor ones open the refuelling screen,
	 * or set pendingSubmit while paused; onResume then re-enters through submitMileage, which in
	 * PIN-less mode calls onTransactionStarted with the guid stored in preferences.
	 */
	private void proceedWithTransaction(String transId) {
		if (isIndoor) {
			startStatusPolling();
		} else {
			if (!isPaused) {
				openRefuellingFragment(transId);
			} else {
				pendingSubmit = true;
			}
		}
	}

	/**
	 * Built once per view in onCreateView, and showCancelDialog depends on it. Yes aborts the
	 * transaction and returns to the stations list.
	 */
	private void createCancelDialog() {
		cancelDialog = AlertDialogs.createTwoButtonDialog(activity, getResources().getString(R.string.ask_cancel_transaction_title), getResources().getString(R.string.ask_cancel_transaction_message), getResources().getString(R.string.yes_text), v -> onCancelConfirmed(v), getResources().getString(R.string.no_text), v -> onCancelDeclined(v));
	}

	/**
	 * Does nothing once the activity is destroyed, or when the dialog was never built or is
	 * already hidden.
	 */
	private void dismissNoConnectionDialog() {
		if (activity != null && !activity.isDestroyed()) {
			if (noConnectionDialog != null && noConnectionDialog.isShowing()) {
				noConnectionDialog.dismiss();
			}
		}
	}

	/**
	 * Performs the same checks as dismissNoConnectionDialog; the polling task calls it when the
	 * network is available again.
	 */
	private void closeNoConnectionDialog() {
		if (activity != null && !activity.isDestroyed()) {
			if (noConnectionDialog != null && noConnectionDialog.isShowing()) {
				noConnectionDialog.dismiss();
			}
		}
	}
	
	/**
	 * Passes this fragment, a ReceiptSelectionListener, as the receiver of the fetched receipt.
	 */
	private void requestReceipt() {
		new ReceiptsRepository().fetchLatestReceipt(activity, this);
	}
	
	/**
	 * Puts the cursor at the end, so further typing appends to the value that was set.
	 */
	private void setMileageText(String text){
		mileageEdit.setText(text);
		mileageEdit.setSelection(mileageEdit.getText().length());
	}
	
	private void showStationsTabs() {
		if (activity != null) {
			((NavigationCallback) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
		}
	}

	/**
	 * Appends the code in brackets to the server error text; for example, code 500 ends with
	 * [500], and -999 marks an unparseable response. OK returns to the stations list.
	 */
	private void showServerError(int code) {
		if (activity != null && isAdded()) {
			String dialogTitle = getResources().getString(R.string.transaction_aborted_title);
			String dialogMessage = getResources().getString(R.string.server_error_title) + "[" + code + "]";
			if(activity != null){
				serverErrorDialog = AlertDialogs.createTwoButtonDialog(activity, dialogTitle, dialogMessage, activity.getResources().getString(R.string.ok_text), v -> onServerErrorOk(v), null, null);
				serverErrorDialog.show();
			}
		}
	}

	/**
	 * Because the flag is reset to true afterwards, staying on this screen applies to a single
	 * error dialog only.
	 */
	private void onAuthorizeErrorOk(View v) {
		authorizeErrorDialog.dismiss();
		if (returnToStations) {
			showStationsTabs();
		}
		returnToStations = true;
	}

	/**
	 * Polling keeps running after settings open, so the dialog reappears while the device stays
	 * offline.
	 */
	private void onSettingsClicked(Intent settings, View v) {
		noConnectionDialog.dismiss();
		activity.startActivity(settings);
	}

	private void onCancelConnectionClicked(View v) {
		noConnectionDialog.dismiss();
	}

	/**
	 * Starts the abort and leaves for the stations list without waiting for its result.
	 */
	private void onCancelConfirmed(View v) {
		cancelDialog.dismiss();
		if (cancelRequest == null) {
			cancelRequest = new FillingService(null, getContext());
		}
		cancelRequest.abortTransaction();
		showStationsTabs();
	}

	private void onCancelDeclined(View v) {
		cancelDialog.dismiss();
	}

	private void onErrorOkClicked(View v) {
		transactionErrorDialog.dismiss();
		showStationsTabs();
	}

	private void onServerErrorOk(View v) {
		serverErrorDialog.dismiss();
		((NavigationCallback) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
    }
	
	/**
	 * Decoder callback. It hides the overlay that onActivityResult showed and puts the decoded
	 * text in the mileage field.
	 */
	private void onScanned(String decoded){
		if(activity != null)
			((LoadingOverlay) activity).hideLoading();
		setMileageText(decoded);
	}
	
	/**
	 * Setting scanned stops onResume from raising the keyboard when the scanner activity returns.
	 */
	private void onScanButtonClicked(View v){
		KeyboardUtils.hideKeyboard(activity);
		scanned = true;
		startScanner(v);
	}

	/**
	 * Empty, non-numeric or out-of-int-range input throws NumberFormatException, so the click does
	 * nothing. For Wash, WashBox and H2 pumps, product_guid is sent instead of the vehicle product
	 * token.
	 */
	private void onNextToPinClicked(View view) {
		if (mileageEdit != null) {
			String input = mileageEdit.getText().toString();
			try {
				// For example, 123456 parses. Input such as 12a or 99999999999 throws before the
				// overlay is shown, so the screen stays as it was.
				int number = Integer.parseInt(input);
				if(activity != null){
					((LoadingOverlay) activity).showLoading();
					KeyboardUtils.hideKeyboard(activity);
				}
				// The pump is read only from the arguments here; without it, the vehicle product
				// token is sent.
				Pump pump = null;
				if (fragmentArgs != null) {
					pump = (Pump) fragmentArgs.getSerializable("selected_pump");
				}
				if(ignorePin){
					if(authRequest == null){
						authRequest  = new AuthorizationApi(this, getContext());
					}
					authRequest.authorize("", number, isIndoor, pump != null && (pump.getType().equals("Wash") || pump.getType().equals("WashBox") || pump.getType().equals("H2")) ? product_guid : vehicleProduct);
				}else {
					if (mileageRequest == null) {
						mileageRequest = new MileageAuthorizationApi(this, getContext());
					}
					// The PIN path authorizes by mileage alone. product_guid and the environment
					// are added later, when openPinFragment builds the PIN screen arguments.
					mileageRequest.authorizeMileageCard(number);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the field even when the fragment is detached. A remote result is JSON whose Code
	 * field selects the text through ApiErrorMessages, with -999 when parsing fails. A local
	 * result is shown as given. OK returns to the stations list.
	 */
	@Override
	public void onTransactionResult(String result, boolean isLocal) {
		mileageEdit.setText("");
		if (activity != null && isAdded()) {

			String dialogTitle = getResources().getString(R.string.transaction_aborted_title);
			String dialogMessage = result;

			if (!isLocal) {
				int code;
				try {
					JSONObject errorBody = new JSONObject(result);
					code = errorBody.getInt("Code");
				} catch (JSONException e) {
					e.printStackTrace();
					code = -999;
				}
				dialogMessage = ApiErrorMessages.getErrorMessage(code, getContext());
			}

			if(activity != null){
				transactionErrorDialog = AlertDialogs.createTwoButtonDialog(activity, dialogTitle, dialogMessage, activity.getResources().getString(R.string.ok_text), v -> onErrorOkClicked(v), null, null);
				transactionErrorDialog.show();
			}
		}
		// hideLoading is called even when no dialog was shown because the fragment was not active.
		if(activity != null)
			((LoadingOverlay) activity).hideLoading();
	}

	/**
	 * onStop also sets isPaused, and onStart and onResume clear it, so deferred navigation is
	 * replayed only in the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
	}

	/**
	 * Expects JSON with Status and Code. Code 0 with any status other than RECEIPT_RECEIVED leaves
	 * polling running. A non-zero code stops polling and shows the server error, and so does a
	 * missing field or invalid JSON, reported as -999.
	 */
	@Override
	public void handleTransactionResponse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			String status = jsonObject.get("Status").toString();
			int code = jsonObject.getInt("Code");

			if (code == 0) {
				if ("RECEIPT_RECEIVED".equals(status)) {
					stopPolling();
					dismissNoConnectionDialog();
					// When paused, polling stops and onResume fetches the receipt.
					if (!isPaused) {
						requestReceipt();
					}
					// True only when the receipt fetch above was skipped because the fragment was
					// paused.
					receiptPending = isPaused;
				}
			} else {
				stopPolling();
				showServerError(code);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			stopPolling();
			showServerError(-999);
		}
	}

	/**
	 * isActive and isAttached both report whether the fragment is currently added to an activity.
	 */
	@Override
	public boolean isActive() {
		return isAdded();
	}

	@Override
	public boolean isAttached() {
		return isAdded();
	}

	/**
	 * Can be called repeatedly or before any timer exists. Timer.cancel lets a task that is
	 * already running finish but runs no further ones.
	 */
	@Override
	public void stopPolling() {
		if (mRetryTimer != null) {
			mRetryTimer.cancel();
		}
	}

	/**
	 * In PIN-less mode, this reuses the transaction guid stored by onTransactionStarted when storeGuid
	 * was true.
	 */
	private void submitMileage(int mileageNumber) {
		if (ignorePin) {
			onTransactionStarted(Preferences
					.getString(getContext(),
							"m_transaction_guid"), false);
		} else {
			openPinFragment(mileageNumber);
		}
	}
	
	/**
	 * Focus is requested before the soft input is shown so that the keyboard targets the mileage
	 * field; SHOW_IMPLICIT asks for the keyboard without forcing it.
	 */
	private void showKeyboard(){
		mileageEdit.requestFocus();
		if(activity != null){
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(mileageEdit, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}
	
	/**
	 * This handler and onShareReceiptsClicked are the two buttons of the receipt-not-received
	 * dialog built in onSelectionError.
	 */
	private void onStationsClicked(View v) {
		receiptErrorDialog.dismiss();
		((NavigationCallback) activity).showFragment(new StationsTabsFragment(), "STATIONS_VIEW_TABS_FRAGMENT");
	}
	
	private void onShareReceiptsClicked(View v) {
		receiptErrorDialog.dismiss();
		((NavigationCallback) activity).showFragment(new ReceiptHistoryFragment(), "RECEIPT_HISTORY_FRAGMENT");
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		// Replays a submission deferred while paused, reading the mileage back from the field. The
		// 500 ms post runs it after onResume has returned.
		if (pendingSubmit) {
			String input = mileageEdit.getText().toString();
			try {
				final int number = Integer.parseInt(input);
				Handler pinHandler = new Handler();
				pinHandler.postDelayed(
						() -> submitMileage(number), 500);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// Cleared whether or not the text parsed, so an invalid value is not retried on every
			// resume.
			pendingSubmit = false;
		} else {
			if (!scanned) {
				// Deferred 100 ms through the field's own message queue.
				mileageEdit.postDelayed(() -> showKeyboard(), 100);
			}
		}
		if (receiptPending) {
			receiptPending = false;
			requestReceipt();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		isPaused = false;
		// Clears any mileage left from a previous visit, but not the one onResume submits again.
		if (!pendingSubmit)
			mileageEdit.setText("");
		if(activity != null){
			((DrawerHost) activity).setBackButtonVisibility(View.VISIBLE);
			((DrawerHost) activity).setToolbarTitle(getString(R.string.mileage_fragment_title));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		isPaused = true;
	}

	/**
	 * activity is captured here, before onCreateView reads it for host casts and for the scanner's
	 * application context.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mileageRequest  = new MileageAuthorizationApi(this, getContext());
		activity = getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mileage, container, false);
		if(activity != null)
			((DrawerHost) activity).setDrawerEnabled(false, false);
		mileageEdit = view.findViewById(R.id.enter_mileage_edit_text);
		if (mileageEdit != null) {
			mileageEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		ignorePin = Preferences.getBoolean(
				getContext(),
				"ignore_pin_flag");

		// Dereferences activity directly, so the fragment must be attached when its view is
		// created.
		scanProcessor = BarcodeScanner.getInstance(activity.getApplicationContext());

		ImageView scanImageView = view.findViewById(R.id.mileage_scan_button);
		scanImageView.setOnClickListener(this::onScanButtonClicked);
		fragmentArgs = getArguments();
		boolean waitingForReceipt = false;
		if (fragmentArgs != null) {
			String environment = fragmentArgs.getString("environment_in_use");
			mTransactionMatchCode = fragmentArgs.getString("transaction_match_code");
			isIndoor = (environment != null && environment.equals("indoor"));
			waitingForReceipt = fragmentArgs.getBoolean("waiting_for_receipt");
			product_guid = fragmentArgs.getString("product_guid");
			// containsKey comes before the cast; a key that is present with a null value leaves
			// vehicleProduct empty.
			if (fragmentArgs.containsKey("vehicle_product")) {
				VehicleProduct product = (VehicleProduct) fragmentArgs.getSerializable("vehicle_product");
				if (product != null) {
					vehicleProduct = product.getToken();
				}
			}
		}
		if(isIndoor){
			mStatusRequest = new TransactionApi(this, getContext());
		}

		// When the environment is indoor and waiting_for_receipt is set, polling starts at once
		// with the overlay shown, and no mileage is entered.
		if (isIndoor && waitingForReceipt) {
			if(activity != null){
				((LoadingOverlay) activity).showLoading();
				KeyboardUtils.hideKeyboard(activity);
			}
			startStatusPolling();
		}

		Button nextButton = view.findViewById(R.id.next_to_pin_button);
		if (nextButton != null) {
			nextButton.setOnClickListener(this::onNextToPinClicked);
		}

		fragmentArgs = getArguments();
		createCancelDialog();
		return view;
	}

	/**
	 * Drops these request objects so they are recreated lazily. The indoor poller keeps running
	 * until onDestroy.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mileageRequest = null;
		cancelRequest = null;
	}

	/**
	 * Polling outlives the view. It stops only here or when handleTransactionResponse gets a final
	 * status.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPolling();
	}

	@Override
	public void openPinFragment(int mileage) {
		if(activity != null)
			((LoadingOverlay) activity).hideLoading();
		// Set first and cleared only when navigation happens now. While paused, the flag survives
		// for onResume to replay.
		pendingSubmit = true;
		if (!isPaused) {
			pendingSubmit = false;
			Station station = null;
			Pump pump = null;
			String environment = "";
			String matchCode = "";
			VehicleProduct product = null;
			if (fragmentArgs != null) {
				station = (Station) fragmentArgs.getSerializable("selected_station");
				pump = (Pump) fragmentArgs.getSerializable("selected_pump");
				environment = fragmentArgs.getString("environment_in_use");
				matchCode = fragmentArgs.getString("transaction_match_code");
				// The vehicle product is forwarded only for stations of type LNGStation.
				if (station != null && station.getStationType().equals("LNGStation")) {
					product = (VehicleProduct) fragmentArgs.getSerializable("vehicle_product");
				}
			}
			// Falls back to the JSON copy in preferences when the arguments do not carry the
			// station. The same applies to the pump below, but for an indoor payment, which has none.
			if (station == null) {
				station = new Gson().fromJson(Preferences
						.getString(
								getContext(),
								"selected_station"),
						Station.class);
			}

			if (pump == null && TextUtils.isEmpty(environment)) {
				pump = new Gson().fromJson(Preferences
						.getString(
								getContext(),
								"selected_pump"),
						Pump.class);
			}

			final Bundle args = new Bundle();
			args.putSerializable("selected_station", station);
			args.putSerializable("selected_pump", pump);
			if (station.getStationType().equals("LNGStation")) {
				args.putSerializable("vehicle_product", product);
			}
			args.putInt("mileage_number", mileage);
			// product_guid is forwarded on every path, even when it is null.
			args.putString("product_guid", product_guid);

			// The match code and environment are added only when an environment was given, and
			// then both are added.
			if (!TextUtils.isEmpty(environment)) {
				args.putString("transaction_match_code", matchCode);
				args.putString("environment_in_use", environment);
			}

			Fragment fragment = new PinCodeFragment();
			fragment.setArguments(args);
			((NavigationCallback) activity).showFragment(fragment, "PIN_CODE_FRAGMENT");
		}
	}

    /**
     * Unlike openPinFragment, the pump fallback here applies regardless of environment. The screen
     * is pushed directly through the fragment manager with slide animations and a back-stack
     * entry, not through NavigationCallback.
     */
    private void openRefuellingFragment(String transactionId) {
		dismissNoConnectionDialog();
		Station station = null;
		Pump pump = null;
		if (fragmentArgs != null) {
			station = (Station) fragmentArgs.getSerializable("selected_station");
			pump = (Pump) fragmentArgs.getSerializable("selected_pump");
		}
		if (station == null) {
			station = new Gson().fromJson(Preferences
					.getString(
							getContext(),
							"selected_station"),
					Station.class);
		}

		if (pump == null) {
			pump = new Gson().fromJson(Preferences
					.getString(
							getContext(),
							"selected_pump"),
					Pump.class);
		}
		if(activity != null)
			((LoadingOverlay) activity).hideLoading();
		Bundle args = new Bundle();
		args.putSerializable("selected_station", station);
		args.putSerializable("selected_pump", pump);
		args.putString("transactionGuid", transactionId);

		Fragment fragment = new RefuellingFragment();
		fragment.setArguments(args);
		// requireNonNull throws if the fragment has been detached by the time this runs.
		Objects.requireNonNull(getActivity()).getSupportFragmentManager()
				.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
				.replace(R.id.content, fragment, "REFUELLING_FRAGMENT")
				.addToBackStack(null).commit();
    }

	/**
	 * Uses request code 1. onActivityResult does not check the code and treats any RESULT_OK as a
	 * scan.
	 */
	private void startScanner(View v){
		Intent intent = new Intent(activity, ScannerActivity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			if(activity != null){
				((LoadingOverlay) activity).showLoading();
				KeyboardUtils.hideKeyboard(activity);
			}
			// The scanner returns the captured image as encoded bytes under the Bitmap extra. They
			// are decoded into a Bitmap here and passed to the barcode decoder with onScanned as
			// its callback.
			byte[] byteArray = data.getByteArrayExtra("Bitmap");

			Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

			scanProcessor.decodeBarcode(bmp, this::onScanned, getContext());

		}else if(resultCode == ScannerActivity.RESULT_ERROR){
			Toast.makeText(activity, "An error occurred, please try again", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the receipt screen with the receipt's guid, flag, dates and text, plus comesFromRefuel
	 * set to true.
	 */
	@Override
	public void onReceiptSelected(Receipt receipt) {
		final Bundle args = new Bundle();
		args.putString("transactionGuid", receipt.getTransactionGuid());
		args.putString("transactionFlag", receipt.getTransactionFlag());
		args.putString("receiptStartDate", receipt.getReceiptStartDate());
		args.putString("receiptEndDate", receipt.getReceiptEndDate());
		args.putString("receipt", receipt.getReceipt());
		args.putBoolean("comesFromRefuel", true);
		Fragment fragment = new ReceiptFragment();
		fragment.setArguments(args);
		((LoadingOverlay) activity).hideLoading();
		if(activity != null){
			((NavigationCallback) activity).showFragment(fragment, "RECEIPT_FRAGMENT");
		}
	}


	@Override
	public void onTransactionStarted(String transactionGuid, boolean storeGuid) {
		// Only fresh confirmations persist the guid, for later use by submitMileage in
		// PIN-less mode.
		if (storeGuid) {
			Preferences.putString(getContext(), "m_transaction_guid", transactionGuid);
		}
		proceedWithTransaction(transactionGuid);
	}

	/**
	 * The receipt fetch failed; the dialog lets the user go to the stations list or to receipt
	 * history.
	 */
	@Override
	public void onSelectionError(String errorMessage) {
		((LoadingOverlay) activity).hideLoading();
		receiptErrorDialog = AlertDialogs.createTwoButtonDialog(activity, getResources().getString(R.string.receipt_not_received_title), getResources().getString(R.string.receipt_not_received_message), getResources().getString(R.string.stations_header), v -> onStationsClicked(v), getResources().getString(R.string.share_receipts_subject), v -> onShareReceiptsClicked(v));
		receiptErrorDialog.show();
	}

	/**
	 * Parses the result like onTransactionResult but keeps the field text. Codes 1017 and 117
	 * retitle the dialog as a card authorization failure and keep the user on this screen after
	 * OK. Any other code, including -999 for JSON that does not parse, and any local result return
	 * to the stations list.
	 */
	@Override
	public void onTransactionError(String result, Boolean isLocal) {
		if (activity != null && isAdded()) {
			String dialogTitle = getResources().getString(R.string.transaction_aborted_title);
			returnToStations = true;
			String dialogMessage = result;

			if (!isLocal) {
				int code;
				try {
					JSONObject errorBody = new JSONObject(result);
					code = errorBody.getInt("Code");
				} catch (JSONException e) {
					e.printStackTrace();
					code = -999;
				}
				if (code == 1017 || code == 117) {
					dialogTitle = getResources().getString(R.string.message_title_fail_authorize_card);
					returnToStations = false;
				}
				dialogMessage = ApiErrorMessages.getErrorMessage(code, getContext());
			}
			if(activity!= null){
				authorizeErrorDialog = AlertDialogs.createTwoButtonDialog(activity, dialogTitle, dialogMessage, activity.getResources().getString(R.string.ok_text), v -> onAuthorizeErrorOk(v), null, null);
				authorizeErrorDialog.show();
			}
		}
		if(activity != null)
			((LoadingOverlay) activity).hideLoading();
	}

	/**
	 * Needs onCreateView to have run first, because the dialog is created there.
	 */
	public void showCancelDialog(){
		cancelDialog.show();
	}

	/**
	 * Skips the call when the dialog is already showing, so repeated offline polls do not stack
	 * dialogs.
	 */
	private void showConnectionDialog() {
		if (noConnectionDialog != null && !noConnectionDialog.isShowing()) {
			noConnectionDialog.show();
		}
	}

	/**
	 * Entry point for the timer thread: showing the dialog is posted to the activity's UI thread.
	 */
	private void showConnectionDialogOnUi() {
		if(activity != null)
			activity.runOnUiThread(this::showConnectionDialog);
	}
}
