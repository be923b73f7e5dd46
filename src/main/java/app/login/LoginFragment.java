/*
 * Runs the login screen. It reads a username and password, sends them through LoginApi, and
 * handles the SessionCallback results in onLoginResult and onGuestLoginResult. A successful result
 * is saved to Preferences. The user may then be asked once about biometric login, after which
 * StatusIntentFactory builds the next activity and the host activity finishes. Static fields hold
 * the transaction details and a pending-success flag, so a result that arrives while the fragment
 * is paused is finished from onResume. Guest sessions, registration, password recovery, a help
 * bottom sheet and a "LoginData" local broadcast that fills in credentials all feed into this same
 * flow.
 */
package app.login;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.polsat.stacjeneso.R;

import java.util.concurrent.Executor;

import app.registration.RegistrationFragment;
import app.host.LoadingOverlay;
import app.host.DrawerHost;
import app.host.ResultCallback;
import app.util.AlertDialogs;
import app.util.AppSettings;
import app.util.BiometricAvailability;
import app.util.KeyboardUtils;
import app.util.NetworkUtils;
import app.util.PaymentState;
import app.util.Preferences;
import app.model.ErrorInfo;
import app.model.LoginResponse;
import app.model.Pump;
import app.model.Station;
import app.forgotpassword.ForgotPasswordFragment;
import app.api.LoginApi;

/**
 * Passes itself to LoginApi, so the login and guest-login results come back through the
 * SessionCallback methods here.
 */
public class LoginFragment extends Fragment implements SessionCallback {

    /**
     * Dialogs are kept in fields so their button handlers can dismiss them. Each one is built when
     * its case first comes up, not in advance.
     */
    private AlertDialog lockedOutDialog, noInternetDialog, emptyFieldsDialog, loginFailedDialog, serverErrorDialog, usernameInfoDialog, guestWarningDialog;

    /**
     * Each icon shows an info image while its field is empty and a close image once text is typed.
     * The text watchers set up further down do the swap.
     */
    private AppCompatImageView usernameInfoIcon, passwordInfoIcon;
    /**
     * Created in onCreate and set to null in onDestroyView. attemptLogin and startSession rebuild
     * it when it is null and a context is available.
     */
    private LoginApi loginPresenter;
    private AlertDialog biometricsAskDialog, biometricsErrorDialog;
    private EditText usernameField, passwordField;
    /**
     * True means a tap on the username icon opens help. False means the field holds text and a tap
     * clears it instead.
     */
    private boolean hasUsernameInfo;
    private boolean hasPasswordInfo;
    /**
     * A new prompt is built by setupBiometrics on every tap of the biometrics button.
     */
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo biometricPromptInfo;
    private Button guestButton;
    /**
     * Overlays that darken the screen and toolbar as the help sheet slides up, plus the shadow
     * drawn above the sheet.
     */
    private View darkerView, toolbarDarkerView, bottomSheetShadow;

    /**
     * Cached in onCreate. It is later cast to DrawerHost, LoadingOverlay and ResultCallback, so
     * the host activity must implement all three.
     */
    private FragmentActivity activityHost;

    /**
     * Cleared when registration is opened. While it is false, onResume does not finish a login
     * that succeeded during a pause.
     */
    public static Boolean canAutoLogin = true;

    /**
     * Static. Set in onPause and onStop, cleared in onStart and onResume. Result handlers read it
     * to decide whether to finish the login now or leave it for onResume.
     */
    private static boolean isPaused = false;
    /**
     * Static. True only while a successful result waits to be finished. onCreateView,
     * checkBiometricsPrompt and both failure handlers reset it.
     */
    private static boolean loginSucceeded = false;

    /**
     * Static copies of the transaction details from the last login response. finishLogin reads
     * them to build the next activity's intent.
     */
    private static String transactionStatus, transactionGuid, transactionMatchCode, evseId, directId;
    private static Station station;
    private static Pump pump;

    /**
     * Built once per view in onCreateView and shown only when the server answers with
     * "OpenSession".
     */
    private AlertDialog openSessionDialog;

    @Override
    public void onGuestLoginResult(final LoginResponse response, ErrorInfo errorInfo) {
        // A guest result is read the same way as a normal one. An ErrorInfo carrying an error
        // means the login was rejected, one without an error means a server failure, and no
        // ErrorInfo means success.
        if (errorInfo != null) {
            if (errorInfo.getError() != null)
                handleLoginFailure();
            else handleServerError();
        } else {
            saveLoginResult(response);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityHost = getActivity();
        // LoginApi is only created when a context exists. Later calls rebuild it if it is still
        // null.
        if (getContext() != null)
            loginPresenter = new LoginApi(this, getContext());
        // Every new fragment starts logged out. Only a successful login or guest result sets this
        // flag back to true.
        Preferences.putBoolean(getContext(), "user_is_logged_in", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // Enables the host's drawer; the cast fails if the host activity is not a DrawerHost.
        if (activityHost != null)
            ((DrawerHost) activityHost).setDrawerEnabled(true, true);

        // Clears state left by an earlier view, so onResume cannot finish a login that belonged to
        // a previous screen.
        transactionStatus = "";
        loginSucceeded = false;

        usernameField = rootView.findViewById(R.id.username_text_field);

        // Registered for every new view and unregistered in onDestroyView. The receiver also
        // unregisters itself after its first complete pair of credentials.
        LocalBroadcastManager.getInstance(activityHost).registerReceiver(loginDataReceiver, new IntentFilter("LoginData"));

        passwordField = rootView.findViewById(R.id.password_text_field);
        // The keyboard's Done action on the password field starts a normal login, the same as the
        // login button.
        passwordField.setOnEditorActionListener(this::onPasswordEditorAction);

        Button loginBtn = rootView.findViewById(R.id.login_button);
        if (loginBtn != null)
            loginBtn.setOnClickListener(this::onLoginClick);

        Button registerBtn = rootView.findViewById(R.id.register_user_button);
        if (registerBtn != null)
            registerBtn.setOnClickListener(this::openRegister);

        TextView forgotPasswordTv = rootView.findViewById(R.id.forgotten_password_label_id);
        if (forgotPasswordTv != null)
            forgotPasswordTv.setOnClickListener(this::openForgotPassword);

        ImageButton biometricsBtn = rootView.findViewById(R.id.use_biometrics_login_button);
        if (biometricsBtn != null) {
            // The button is shown only when biometrics were turned on, the user has answered the
            // biometrics question, and a last username is stored. The click handler is attached
            // either way, and loginWithBiometrics checks the two flags again.
            if (Preferences.getBoolean(activityHost, "login_biometrics_auth_enabled") && Preferences.getBoolean(activityHost, "login_biometrics_authorization_checked")) {
                String prevLoggedUser = Preferences.getString(activityHost, "last_login_username");
                if (!prevLoggedUser.isEmpty())
                    biometricsBtn.setVisibility(View.VISIBLE);
            }
            biometricsBtn.setOnClickListener(this::onBiometricsClick);
        }

        final TextView infoTv = rootView.findViewById(R.id.info_tv);
        final ImageView infoIv = rootView.findViewById(R.id.info_image);

        View bottomSheet = rootView.findViewById(R.id.bottom_sheet_layout);
        // One behavior object is shared by the overlay, the close button and both help icons, so
        // each of them can open or collapse the same sheet.
        final BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        darkerView = rootView.findViewById(R.id.darker_view);
        if (darkerView != null)
            darkerView.setOnClickListener(v -> collapseSheetDarker(sheetBehavior, v));
        bottomSheetShadow = rootView.findViewById(R.id.bottom_sheet_shadow);

        if (activityHost != null)
            toolbarDarkerView = activityHost.findViewById(R.id.toolbar_darker_layout);

        usernameInfoIcon = rootView.findViewById(R.id.info_username_iv);
        if (usernameInfoIcon != null) {
            // The resource string picks the help mode. "none" hides the icon, and other values
            // give it the info image and a tap handler. showUsernameInfo then tells "dialog" from
            // "bottom_sheet".
            if (getString(R.string.username_login_info_type).equals("none"))
                usernameInfoIcon.setVisibility(View.GONE);
            else {
                hasUsernameInfo = true;
                usernameInfoIcon.setImageResource(R.mipmap.ic_info);
                usernameInfoIcon.setOnClickListener(v -> showUsernameInfo(infoTv, infoIv, sheetBehavior, v));
            }
        }
        passwordInfoIcon = rootView.findViewById(R.id.pass_helper_icon);
        if (passwordInfoIcon != null) {
            if (getString(R.string.password_login_info_type).equals("none"))
                passwordInfoIcon.setVisibility(View.GONE);
            else {
                hasPasswordInfo = true;
                passwordInfoIcon.setImageResource(R.mipmap.ic_info);
                passwordInfoIcon.setOnClickListener(v -> showPasswordInfo(infoTv, infoIv, sheetBehavior, v));
            }
        }

        TextView closeTv = rootView.findViewById(R.id.ok_btn);
        if (closeTv != null)
            closeTv.setOnClickListener(v -> collapseSheet(sheetBehavior, v));

        // Only sliding is handled. The state changes need no extra work because onSlide already
        // runs for every position.
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
            }

            @Override
            public void onSlide(View view, float slideOffset) {
                // Any movement of the sheet closes the soft keyboard first, so the keyboard does
                // not cover the help text.
                if (activityHost != null)
                    KeyboardUtils.hideKeyboard(activityHost);

                // A positive offset means the sheet is above its collapsed height. Overlay alpha
                // is half the offset: a half-open sheet at 0.5 gives 0.25, and a fully expanded
                // sheet at 1.0 gives 0.5. At zero or below, the shadow and both overlays are
                // hidden.
                if (slideOffset > 0) {
                    bottomSheetShadow.setVisibility(View.VISIBLE);
                    setDarkerVisible(true, slideOffset / 2);
                } else {
                    bottomSheetShadow.setVisibility(View.GONE);
                    setDarkerVisible(false, 0);
                }
            }
        });

        // Whether this button is visible is decided in onResume from the stored payment type, not
        // here.
        guestButton = rootView.findViewById(R.id.guest_user_button);
        if (guestButton != null)
            guestButton.setOnClickListener(this::onGuestClick);

        AppSettings.load(getContext());

        RelativeLayout serverUrlLayout = rootView.findViewById(R.id.server_url_container);

        // The server address editor appears only when the configured base address is empty. In
        // that case it is prefilled with the address the user saved before.
        if (TextUtils.isEmpty("https://mppa.paystation.example/MPPAWebAPI")) {
            serverUrlLayout.setVisibility(View.VISIBLE);
            EditText serverUrlEt = rootView.findViewById(R.id.server_url_edit_text);
            Button saveServerUrlBtn = rootView.findViewById(R.id.set_server_url_btn);
            if (saveServerUrlBtn != null && serverUrlEt != null) {
                // Set server url
                serverUrlEt.setText(Preferences.getString(getContext(), "user_server_url"));
                saveServerUrlBtn.setOnClickListener(v -> saveServerUrl(serverUrlEt, v));
            }
        } else
            serverUrlLayout.setVisibility(View.GONE);

        // The text watchers are added only when help is enabled, because all they do is swap the
        // help icon and its tap behaviour.
        if (!getString(R.string.username_login_info_type).equals("none"))
            setupUsernameWatcher();

        if (!getString(R.string.password_login_info_type).equals("none"))
            setupPasswordWatcher();

        // Builds the open-session dialog ahead of time without showing it; resumeOpenSession shows
        // it later.
        showOpenSessionDialog();

        // Stored location data is dropped whenever the login view is built.
        clearLocationPrefs();

        return rootView;
    }

    @Override
    public void onLoginResult(final LoginResponse response, final ErrorInfo errorInfo) {

        if (errorInfo != null) {
            if (errorInfo.getError() != null)
                handleLoginFailure();
            else handleServerError();
        } else {

            final String result = response.getResult();

            // Switches on the server's result string. "OpenSession", "success" and "LockedOut"
            // have their own branches, and every other value is treated as a failed login.
            switch (result) {
                case "OpenSession":
                    // The server reports a session that is already open. The user is asked whether
                    // to continue, and confirming resends the login with isSessionOpen set to
                    // true.
                    resumeOpenSession();
                    break;
                case "success":
                    // Enable charging stations when the account has the charging point module
                    for (int i = 0; i < response.getModules().size(); i++)
                        if (response.getModules().get(i).equals("Charging Point"))
                            Preferences.putBoolean(getContext(), "charging_stations_available", true);

                    String allowNotifications = Preferences.getString(getContext(), "device_allow_notifications");
                    // An empty or missing notification choice is stored as the text "null", so
                    // later reads see one fixed marker.
                    if (allowNotifications.isEmpty() || allowNotifications.equals("null"))
                        Preferences.putString(getContext(), "device_allow_notifications", "null");

                    Preferences.putBoolean(getContext(), "has_news_flag", response.hasNews());

                    Preferences.putBoolean(getContext(), "ignore_pin_flag", response.isIgnorePin());

                    Preferences.putString(getContext(), "mandator_guid_key", response.getMandatorGuid());

                    // The list of mandator ids is saved as a single JSON string made by Gson.
                    final String mandatorGuids = new Gson().toJson(response.getMandatorGuids());
                    Preferences.putString(getContext(), "mandator_guid_array_list_key", mandatorGuids);

                    Preferences.putString(getContext(), "user_guid_key", response.getUserGuid());

                    // The alias flag is copied only until "user_has_alias_checked" is set, so a
                    // later response does not overwrite a value that was already confirmed.
                    if (!Preferences.getBoolean(getContext(), "user_has_alias_checked"))
                        Preferences.putBoolean(getContext(), "user_has_alias", response.hasAlias());

                    Preferences.putString(getContext(), "user_first_name", response.getFirstName());
                    Preferences.putString(getContext(), "user_last_name", response.getLastName());
                    Preferences.putString(getContext(), "user_email", response.getEmail());
                    Preferences.putString(getContext(), "refresh_token", response.getRefreshToken());
                    Preferences.putString(getContext(), "access_token", response.getAccessToken());
                    Preferences.putString(getContext(), "account_type", response.getAccountType());
                    Preferences.putBoolean(getContext(), "request_mileage", response.isRequestMileage());
                    Preferences.putBoolean(getContext(), "user_is_logged_in", true);
                    Preferences.putBoolean(getContext(), "guest_mode_active", false);
                    Preferences.putBoolean(getContext(), "is_car_e_wallet_user", response.isCarEWalletUser());

                    // A null distance turns the reservation distance check off and stores 0. Any
                    // value turns the check on and stores that value.
                    if (response.getReserveStationDistance() != null) {
                        Preferences.putBoolean(getContext(), "is_distance_check_on", true);
                        Preferences.putInt(getContext(), "reserve_station_distance", response.getReserveStationDistance());
                    } else {
                        Preferences.putBoolean(getContext(), "is_distance_check_on", false);
                        Preferences.putInt(getContext(), "reserve_station_distance", 0);
                    }

                    Preferences.putBoolean(getContext(), "multiple_cards", response.hasMultipleCards());

                    // Kept in static fields so finishLogin can use them, even when it runs later
                    // from onResume.
                    transactionStatus = response.getTransactionStatus();
                    transactionGuid = response.getTransactionGuid();
                    transactionMatchCode = response.getTransactionMatchCode();
                    station = response.getStation();
                    pump = response.getPump();
                    evseId = response.getEvseId();
                    directId = response.getDirectId();

                    Preferences.putString(getContext(), "username_current_user", response.getUsername());

                    // Hands the username to the host's ResultCallback on a background thread
                    // through AsyncTask.execute.
                    AsyncTask.execute(() -> notifyUsername(response));

                    // Marked as pending first. When the fragment is not paused,
                    // checkBiometricsPrompt runs at once and clears the flag. Otherwise the flag
                    // stays set and onResume carries the login on.
                    loginSucceeded = true;

                    if (!isPaused)
                        checkBiometricsPrompt();
                    break;
                case "LockedOut":
                    // The server's current lock count and maximum count are passed on for the
                    // locked-out message.
                    showLockedOut(response.getLockCount(), response.getMaxCount());
                    break;
                default:
                    handleLoginFailure();
                    break;
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Hides the keyboard, drops the presenter and stops listening for "LoginData" broadcasts
        // for this view.
        hideKeyboard();

        loginPresenter = null;
        LocalBroadcastManager.getInstance(activityHost).unregisterReceiver(loginDataReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public boolean isActive() {
        // Reports whether the fragment is currently attached to its activity.
        return isAdded();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activityHost != null)
            ((DrawerHost) activityHost).setMenuItemChecked(0, true);

        String paymentType = Preferences.getString(getContext(), "payment_type_value");
        // The guest button is shown only when the stored payment type equals the OTHER_PAYMENT
        // name. An empty or different value hides it.
        if (paymentType.equals(PaymentState.PaymentType.OTHER_PAYMENT.name())) {
            guestButton.setVisibility(View.VISIBLE);
        } else {
            guestButton.setVisibility(View.GONE);
        }

        isPaused = false;

        // A login that succeeded while paused is finished here, through the biometrics check,
        // unless canAutoLogin was cleared. Otherwise the screen gets its back-key and network
        // checks.
        if (loginSucceeded && canAutoLogin)
            checkBiometricsPrompt();
        else {
            // Stops early when there is no view or the fragment is detached, because everything
            // below works on the view and its resources.
            if (getView() == null || !isAdded())
                return;

            if (getView() != null) {
                // The root view must be focusable and hold focus, or its key listener will never
                // get the back key.
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                getView().setOnKeyListener((view, keyCode, keyEvent) -> onBackKey(view, keyCode, keyEvent));
            }

            // With no network, shows a two-button dialog. Settings opens the system settings
            // screen and Cancel just closes the dialog. onStop also dismisses it.
            if (!NetworkUtils.isNetworkAvailable(activityHost)) {

                final Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);

                if (activityHost != null) {
                    noInternetDialog = AlertDialogs.createTwoButtonDialog(activityHost, getResources().getString(R.string.no_internet_connection_title), getResources().getString(R.string.no_internet_connection_alert_message), getResources().getString(R.string.settings_text), v -> openSettings(settingsIntent, v), getResources().getString(R.string.cancel_text), v -> dismissNoInternet(v));
                    noInternetDialog.show();
                }

            }

        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Clears the pause flag here as well as in onResume, so a result that arrives between
        // start and resume is finished right away.
        isPaused = false;

        // Hides the toolbar back button and sets the toolbar title through the DrawerHost host.
        if (activityHost != null) {
            ((DrawerHost) activityHost).setBackButtonVisibility(View.GONE);
            ((DrawerHost) activityHost).setToolbarTitle("FUEL POINT");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // From here on, results are left for onResume to finish, and a visible no-network dialog
        // is closed.
        isPaused = true;

        if (noInternetDialog != null && noInternetDialog.isShowing())
            noInternetDialog.dismiss();
    }

    /**
     * Removes the stored latitude, longitude and the flag that says coordinates were saved.
     */
    private void clearLocationPrefs() {
        Preferences.remove(getContext(), "user_latitude");
        Preferences.remove(getContext(), "user_longitude");
        Preferences.remove(getContext(), "user_coordinates_saved");
    }

    /**
     * Stores the typed address and makes it the active base address. Empty text falls back to a
     * fixed built-in address instead.
     */
    private void saveServerUrl(EditText serverUrlEt, View v) {
        // Save server url
        Preferences.putString(getContext(), "user_server_url", serverUrlEt.getText().toString());
        String url = serverUrlEt.getText().toString();
        PaymentState.baseUrl = url.equals("") ? "https://mppatest.paystation.example:8443/MPPAWebAPI" : url;
    }

    /**
     * While the field is empty (hasUsernameInfo true), a tap shows help. Once text is typed, the
     * same tap clears the field.
     */
    private void showUsernameInfo(TextView infoTv, ImageView infoIv, BottomSheetBehavior sheetBehavior, View v) {
        if (hasUsernameInfo) {
            if (getString(R.string.username_login_info_type).equals("dialog")) {
                // Built on first use and reused. If card_info_images has no first image,
                // getResourceId returns -1 and a plain OK dialog is used instead of the image
                // dialog.
                if (usernameInfoDialog == null) { // Dialog with username helper info
                    TypedArray arr = getResources().obtainTypedArray(R.array.card_info_images);
                    final int imageId = arr.getResourceId(0, -1);
                    arr.recycle();
                    if (imageId != -1)
                        usernameInfoDialog = AlertDialogs.createInfoDialog(getContext(), getString(R.string.username_info_title), getString(R.string.username_info_message), imageId);
                    else
                        usernameInfoDialog = AlertDialogs.createTwoButtonDialog(activityHost, getResources().getString(R.string.username_info_title),
                                getResources().getString(R.string.username_info_message),
                                getResources().getString(R.string.ok_text), this::onUsernameInfoOk, null, null);
                }
                usernameInfoDialog.show();
            } else if (getString(R.string.username_login_info_type).equals("bottom_sheet")) {
                // Bottom-sheet mode opens the sheet only when a card image exists. Without one the
                // tap does nothing.
                TypedArray arr = getResources().obtainTypedArray(R.array.card_info_images);
                final int imageId = arr.getResourceId(0, -1);
                arr.recycle();
                if (imageId != -1) {
                    infoTv.setText(getString(R.string.login_card_number_info));
                    infoIv.setVisibility(View.VISIBLE);
                    infoIv.setImageResource(imageId);
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        } else
            usernameField.setText("");
    }

    /**
     * Only "bottom_sheet" mode shows password help, without an image. In any other enabled mode, a
     * tap does nothing while the field is empty.
     */
    private void showPasswordInfo(TextView infoTv, ImageView infoIv, BottomSheetBehavior sheetBehavior, View v) {
        if (hasPasswordInfo) {
            if (getString(R.string.password_login_info_type).equals("bottom_sheet")) {
                infoTv.setText(getString(R.string.login_pass_info));
                infoIv.setVisibility(View.GONE);
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } else
            passwordField.setText("");
    }
    /**
     * Confirm resends the login marked as continuing the open session. Cancel only closes the
     * dialog.
     */
    private void showOpenSessionDialog() {
        openSessionDialog = AlertDialogs.createTwoButtonDialog(activityHost, getResources().getString(R.string.open_session_title),
                getResources().getString(R.string.open_session_message),
                getResources().getString(R.string.open_session_button_text), this::onOpenSessionConfirm,
                getResources().getString(R.string.cancel_text), this::onOpenSessionCancel);
    }

    /**
     * Hides the loading overlay that the login request put up, then shows the dialog unless it is
     * already on screen.
     */
    private void resumeOpenSession() {
        // Calls hideLoading() to dismiss the progress dialog
        if (activityHost != null)
            ((LoadingOverlay) activityHost).hideLoading();

        if (openSessionDialog != null && !openSessionDialog.isShowing())
            openSessionDialog.show();
    }

    /**
     * Saves a guest login: tokens and account type, logged-in true, and guest mode true. The guest
     * username is taken from the stored device id and reported to the host on a background thread.
     */
    private void saveLoginResult(final LoginResponse response) {
        Preferences.putString(getContext(), "refresh_token", response.getRefreshToken());
        Preferences.putString(getContext(), "access_token", response.getAccessToken());
        Preferences.putString(getContext(), "account_type", response.getAccountType());
        Preferences.putBoolean(getContext(), "user_is_logged_in", true);
        Preferences.putBoolean(getContext(), "guest_mode_active", true);

        String guestUsername = Preferences.getString(getContext(), "device_id_key");
        Preferences.putString(getContext(), "guest_username", guestUsername);

        AsyncTask.execute(() -> notifyHostUsername(guestUsername));

        transactionStatus = response.getTransactionStatus();
        transactionGuid = response.getTransactionGuid();
        transactionMatchCode = response.getTransactionMatchCode();
        station = response.getStation();
        pump = response.getPump();
        evseId = response.getEvseId();
        directId = response.getDirectId();

        // The same deferral as the normal login. When paused, onResume later calls
        // checkBiometricsPrompt, which goes straight to finishLogin because guest mode skips the
        // biometrics question.
        if (!isPaused)
            finishLogin();
        else
            loginSucceeded = true; // onResume finishes the login
    }

    /**
     * Removes the access token and current username and marks the user logged out. The dialog only
     * appears while the fragment is attached, but the loading overlay is hidden in every case.
     */
    private void handleLoginFailure() {
        if (activityHost != null && isAdded()) {
            loginSucceeded = false;
            Preferences.remove(getContext(), "access_token");
            Preferences.putBoolean(getContext(), "user_is_logged_in", false);
            Preferences.remove(getContext(), "username_current_user");
            if (activityHost != null)
                loginFailedDialog = AlertDialogs.createTwoButtonDialog(activityHost, getResources().getString(R.string.login_failed_title), getResources().getString(R.string.login_failed_body), getResources().getString(R.string.ok_text), this::dismissLoginFailed, null, null);
            if (loginFailedDialog != null)
                loginFailedDialog.show();
        }
        if (activityHost != null)
            ((LoadingOverlay) activityHost).hideLoading(); // Calls hideLoading() to dismiss the progress dialog
    }

    /**
     * Unlike a rejected login, a server error leaves the stored tokens in place; it only clears
     * the pending flag and shows the error.
     */
    private void handleServerError() {
        if (activityHost != null && isAdded()) {
            loginSucceeded = false;
            if (activityHost != null)
                serverErrorDialog = AlertDialogs.createTwoButtonDialog(activityHost, getResources().getString(R.string.server_error_title), getResources().getString(R.string.server_error_login), getResources().getString(R.string.ok_text), this::onServerErrorOk, null, null);

            if (serverErrorDialog != null)
                serverErrorDialog.show();

        }
        if (activityHost != null)
            ((LoadingOverlay) activityHost).hideLoading(); // Calls hideLoading() to dismiss the progress dialog
    }

    private void showLockedOut(int lockCount, int maxCount) {
        if (activityHost != null)
            ((LoadingOverlay) activityHost).hideLoading(); // Calls hideLoading() to dismiss the progress dialog

        // The two counts fill the placeholders of the locked-out message in order, so lockCount 3
        // and maxCount 5 fill the first and second values with 3 and 5.
        String message = String.format(getResources().getString(R.string.user_locked_out_message),
                lockCount,
                maxCount);

        lockedOutDialog = AlertDialogs.createTwoButtonDialog(activityHost, getResources().getString(R.string.user_locked_out_title), message, getResources().getString(R.string.cancel_text), this::onLockedOutCancel, null, null);

        lockedOutDialog.show();
    }

    /**
     * Commits the stored preferences before the next activity starts. It then builds that
     * activity's intent from the static transaction fields, finishes the host, hides loading and
     * closes any dialogs still open.
     */
    private void finishLogin() {
        Preferences.commit(getContext());
        final Intent intent = StatusIntentFactory.buildIntent(activityHost, transactionStatus, transactionGuid, transactionMatchCode, station, pump, evseId, directId);
        startActivity(intent);
        activityHost.finish();
        if (activityHost != null)
            ((LoadingOverlay) activityHost).hideLoading();
        dismissDialogs();
    }

    /**
     * Clears the pending flag first, so onResume cannot run this twice. It asks only when the
     * device can authenticate, the question has not been answered, and this is not a guest
     * session. Otherwise the login finishes at once.
     */
    private void checkBiometricsPrompt() {
        loginSucceeded = false;

        if (BiometricAvailability.canAuthenticate(activityHost) && !Preferences.getBoolean(getContext(), "login_biometrics_authorization_checked")
                && !Preferences.getBoolean(getContext(), "guest_mode_active")) {
            // Before asking, removes every earlier biometric and PIN-biometric setting so the new
            // answer starts from a blank state.
            Preferences.remove(getContext(), "login_biometrics_authorization_checked");
            Preferences.remove(getContext(), "login_biometrics_auth_enabled");
            Preferences.remove(getContext(), "biometrics_pin_val_key");
            Preferences.remove(getContext(), "pin_biometrics_auth_checked");
            Preferences.remove(getContext(), "pin_biometrics_auth_enabled");
            biometricsAskDialog = AlertDialogs.createTwoButtonDialog(activityHost, getResources().getString(R.string.ask_biometrics_auth_title),
                    getResources().getString(R.string.ask_biometrics_auth_message),
                    getResources().getString(R.string.yes_text), this::onBiometricsYes,
                    getResources().getString(R.string.no_text), this::onBiometricsNo);
            biometricsAskDialog.show();
        } else finishLogin();
    }

    /**
     * Consumes only the release of the back key and finishes the host activity. Every other key
     * event is passed on.
     */
    private boolean onBackKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (activityHost != null)
                activityHost.finish();
            return true;
        }
        return false;
    }

    /**
     * Both overlays get the same alpha. Visibility is changed only when it differs, while alpha is
     * updated on every slide step.
     */
    private void setDarkerVisible(final boolean enabled, final float alpha) {
        if (darkerView != null) {
            if (enabled) {
                if (darkerView.getVisibility() != View.VISIBLE)
                    darkerView.setVisibility(View.VISIBLE);
                darkerView.setAlpha(alpha);

                if (toolbarDarkerView.getVisibility() != View.VISIBLE)
                    toolbarDarkerView.setVisibility(View.VISIBLE);
                toolbarDarkerView.setAlpha(alpha);
            } else {
                darkerView.setVisibility(View.GONE);
                toolbarDarkerView.setVisibility(View.GONE);
            }
        }
    }

    private static void collapseSheetDarker(BottomSheetBehavior sheetBehavior, View v) {
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    private static void collapseSheet(BottomSheetBehavior sheetBehavior, View v) {
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Closes the dialog, then opens the system settings screen through the host activity.
     */
    private void openSettings(Intent intent, View v) {
        noInternetDialog.dismiss();
        activityHost.startActivity(intent);
    }

    private void dismissNoInternet(View v) {
        noInternetDialog.dismiss();
    }

    private void dismissEmptyFields(View v) {
        emptyFieldsDialog.dismiss();
    }

    private void dismissLoginFailed(View v) {
        loginFailedDialog.dismiss();
    }

    /**
     * Returns silently when there is no network. Otherwise it saves the typed values as the
     * last-login pair used by biometric login, even when one of them is empty, before the
     * empty-field check.
     */
    private void attemptLogin(final boolean isSessionOpen) {

        if (!NetworkUtils.isNetworkAvailable(activityHost))
            return;

        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();

        Preferences.putString(activityHost, "last_login_username", username);
        Preferences.putString(activityHost, "last_login_password", password);

        // Both fields must be non-empty. Then the request is sent and the loading overlay is shown
        // until a result handler hides it. Otherwise a dialog asks the user to fill both fields.
        if (username.length() > 0 && password.length() > 0) {
            if (loginPresenter == null && getContext() != null)
                loginPresenter = new LoginApi(this, getContext());
            loginPresenter.logIn(username, password, isSessionOpen);
            if (activityHost != null)
                ((LoadingOverlay) activityHost).showLoading(); // Shows the progress dialog
        } else {
            if (activityHost != null) {
                emptyFieldsDialog = AlertDialogs.createTwoButtonDialog(activityHost, getResources().getString(R.string.login_empty_fields_title), getResources().getString(R.string.login_empty_fields_message), getResources().getString(R.string.ok_text), this::dismissEmptyFields, null, null);
                emptyFieldsDialog.show();
            }

        }
    }

    /**
     * Reports the guest username to the host, which must implement ResultCallback.
     */
    private void notifyHostUsername(final String guestUsername) {
        if (activityHost != null)
            ((ResultCallback) activityHost).onResult(guestUsername);
    }

    /**
     * Reports the logged-in username from the response to the host's ResultCallback.
     */
    private void notifyUsername(final LoginResponse response) {
        if (activityHost != null)
            ((ResultCallback) activityHost).onResult(response.getUsername());
    }

    /**
     * Hides the soft keyboard for whichever view in the host currently has focus; it does nothing
     * when no view is focused.
     */
    private void hideKeyboard() {
        if (activityHost != null) {
            View view = activityHost.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activityHost.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Closes only the open-session, locked-out and no-internet dialogs, and skips them all once
     * the host activity is destroyed.
     */
    private void dismissDialogs() {
        if (activityHost != null && !activityHost.isDestroyed()) {
            if (openSessionDialog != null && openSessionDialog.isShowing())
                openSessionDialog.dismiss();
            if (lockedOutDialog != null && lockedOutDialog.isShowing())
                lockedOutDialog.dismiss();
            if (noInternetDialog != null && noInternetDialog.isShowing())
                noInternetDialog.dismiss();
        }
    }

    /**
     * Starts a guest login. Its result comes back through onGuestLoginResult, which hides the
     * loading overlay on failure.
     */
    private void startSession() {
        if (loginPresenter == null && getContext() != null) {
            loginPresenter = new LoginApi(this, getContext());
        }
        loginPresenter.logInGuest();

        // Shows the progress dialog
        if (activityHost != null)
            ((LoadingOverlay) activityHost).showLoading();
    }

    private void setupUsernameWatcher() {

        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // start 0 with count 0 is what clearing the field reports, so the info icon and
                // help come back. Typing the first character reports start 0 and count 1, so the
                // close icon appears and a tap clears the field.
                if (start == 0 && count == 0) {
                    usernameInfoIcon.setImageResource(R.mipmap.ic_info);
                    hasUsernameInfo = true;
                } else {
                    usernameInfoIcon.setImageResource(R.drawable.ic_close);
                    hasUsernameInfo = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setupPasswordWatcher() {

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same icon rule as the username field, applied to the password field and its
                // help icon.
                if (start == 0 && count == 0) {
                    passwordInfoIcon.setImageResource(R.mipmap.ic_info);
                    hasPasswordInfo = true;
                } else {
                    passwordInfoIcon.setImageResource(R.drawable.ic_close);
                    hasPasswordInfo = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Attaches the same Done-key listener that onCreateView already set on this field.
        passwordField.setOnEditorActionListener(this::onPasswordEditorAction);
    }

    private void onServerErrorOk(View v) {
        serverErrorDialog.dismiss();
    }

    private void onUsernameInfoOk(View v) {
        usernameInfoDialog.dismiss();
    }

    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only the Done action starts a login. Returning false leaves the editor's default
        // handling of the action in place.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptLogin(false);
        }
        return false;
    }

    private void onLoginClick(View v) {
        attemptLogin(false);
    }

    /**
     * Saves biometrics as enabled and the question as answered, so the biometrics button shows on
     * later visits, then finishes the login.
     */
    private void onBiometricsYes(View v) {
        biometricsAskDialog.dismiss();
        Preferences.putBoolean(getContext(), "login_biometrics_auth_enabled", true);
        Preferences.putBoolean(getContext(), "login_biometrics_authorization_checked", true);
        finishLogin();
    }

    /**
     * Saves the question as answered with biometrics off, so it is not asked again, then finishes
     * the login.
     */
    private void onBiometricsNo(View v) {
        biometricsAskDialog.dismiss();
        Preferences.putBoolean(getContext(), "login_biometrics_auth_enabled", false);
        Preferences.putBoolean(getContext(), "login_biometrics_authorization_checked", true);
        finishLogin();
    }

    private void onOpenSessionConfirm(View v) {
        openSessionDialog.dismiss();
        // Resends the same typed credentials, this time marked as continuing the open session.
        attemptLogin(true);
    }

    private void onOpenSessionCancel(View v) {
        openSessionDialog.dismiss();
    }

    private void onLockedOutCancel(View v) {
        lockedOutDialog.dismiss();
    }

    private void onBiometricsClick(View v) {
        loginWithBiometrics();
    }

    /**
     * Warns before a guest session. Next starts the guest login, and the other button opens
     * registration instead.
     */
    private void onGuestClick(final View v) {

        guestWarningDialog = AlertDialogs.createTwoButtonDialog(activityHost, getResources().getString(R.string.username_info_title),
                getResources().getString(R.string.guest_user_warning_message),
                getResources().getString(R.string.next_button_label), this::onGuestNext,
                getResources().getString(R.string.send_simple_registration_button_text), this::onGuestRegister);

        guestWarningDialog.show();

    }

    private void onGuestNext(View v) {
        guestWarningDialog.dismiss();
        startSession();
    }

    private void onGuestRegister(View v) {
        guestWarningDialog.dismiss();
        // Turned off so that, on return to this screen, a login that succeeded while paused is not
        // finished automatically.
        canAutoLogin = false;

        final RegistrationFragment regFragment = new RegistrationFragment();
        // Replaces the content area with the registration screen and adds it to the back stack, so
        // Back returns here.
        activityHost.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                .replace(R.id.content, regFragment, "REGISTER_CUSTOMER_FRAGMENT")
                .addToBackStack("REGISTER_CUSTOMER_FRAGMENT")
                .commit();

    }

    private void openRegister(View v) {
        // The same as the guest warning's registration path, without the dialog in front of it.
        canAutoLogin = false;

        final RegistrationFragment regFragment = new RegistrationFragment();
        activityHost.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                .replace(R.id.content, regFragment, "REGISTER_CUSTOMER_FRAGMENT")
                .addToBackStack("REGISTER_CUSTOMER_FRAGMENT")
                .commit();

    }

    /**
     * Opens password recovery in the content area on the back stack, but only while a host
     * activity exists.
     */
    private void openForgotPassword(View v) {

        if (activityHost != null) {
            final ForgotPasswordFragment forgotFragment = new ForgotPasswordFragment();
            activityHost.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                    .replace(R.id.content, forgotFragment, "FORGOT_PASSWORD_FRAGMENT")
                    .addToBackStack("FORGOT_PASSWORD_FRAGMENT")
                    .commit();
        }

    }

    /**
     * Fills both fields from the "username" and "password" extras and logs in. This happens only
     * when both extras are present, and the receiver then unregisters itself, so later broadcasts
     * are ignored until a new view registers it again.
     */
    private final BroadcastReceiver loginDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            if (intent != null) {
                final String username = intent.getStringExtra("username");
                final String password = intent.getStringExtra("password");
                if (username != null && password != null) {
                    usernameField.setText(username);
                    passwordField.setText(password);
                    attemptLogin(false);
                    LocalBroadcastManager.getInstance(activityHost).unregisterReceiver(loginDataReceiver);
                }
            }
        }
    };

    private void setupBiometrics() {
        // Uses the main-thread executor, so all the callbacks below can touch views and show
        // dialogs directly.
        Executor executor = ContextCompat.getMainExecutor(activityHost);
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // A timeout whose message is exactly "No face detected" offers Retry and Cancel in
                // a dialog. Any other error is shown as a long toast.
                if (errorCode == BiometricPrompt.ERROR_TIMEOUT && errString.toString().equals("No face detected")) {
                    biometricsErrorDialog = AlertDialogs.createTwoButtonDialog(activityHost, getString(R.string.authentication_failed_message), (String) errString,
                            getString(R.string.retry_text), this::onRetryClick,
                            getString(R.string.cancel_text), this::onCancelClick);
                    biometricsErrorDialog.show();
                } else
                    Toast.makeText(activityHost, errString, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // A single failed attempt only shows a toast; the prompt itself stays open.
                Toast.makeText(activityHost, getString(R.string.authentication_failed_message), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(activityHost, getString(R.string.authentication_succeeded_message), Toast.LENGTH_LONG).show();
                // On success, fills both fields with the stored last-login pair and sends them
                // through the normal login path.
                usernameField.setText(Preferences.getString(activityHost, "last_login_username"));
                passwordField.setText(Preferences.getString(activityHost, "last_login_password"));
                attemptLogin(false);
            }

            private void onRetryClick(View v) {
                biometricsErrorDialog.dismiss();
                // Retries with the same prompt settings after closing the error dialog.
                biometricPrompt.authenticate(biometricPromptInfo);
            }

            private void onCancelClick(View v) {
                biometricsErrorDialog.dismiss();
            }

        });

        // No explicit confirmation step after a match is needed, and the device credential is
        // allowed as a way to authenticate.
        biometricPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometrics_auth_title))
                .setSubtitle(getString(R.string.biometrics_auth_subtitle))
                .setConfirmationRequired(false)
                .setDeviceCredentialAllowed(true)
                .build();

    }

    /**
     * Builds a fresh prompt on every tap, then asks for authentication only if biometrics were
     * enabled and the question was answered.
     */
    private void loginWithBiometrics() {
        setupBiometrics();
        {
            if (Preferences.getBoolean(activityHost, "login_biometrics_auth_enabled") && Preferences.getBoolean(activityHost, "login_biometrics_authorization_checked")) {
                biometricPrompt.authenticate(biometricPromptInfo);
            }
        }
    }
}
