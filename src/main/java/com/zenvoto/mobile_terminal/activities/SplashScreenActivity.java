/*
 * Runs app startup and routes the user to the login screen or straight into a logged-in session.
 * onCreate loads settings, stores the device id and the mobile/landscape flag, prepares the update
 * manager and the biometric prompt, and subscribes to the view model's loginResult. Routing then
 * runs as a chain: the internet check, then the in-app update check, then routeUser. routeUser
 * opens login, shows the biometric prompt, or calls viewModel.autoLogin. An auto-login's outcome
 * reaches handleLoginResult through the loginResult observer. There it either stores the user
 * profile in Preferences and starts the status screen, or falls back to login.
 */
package com.zenvoto.mobile_terminal.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import app.login.StatusIntentFactory;
import app.util.AlertDialogs;
import app.util.ApplicationViewModelFactory;
import app.util.AppSettings;
import app.util.BiometricAvailability;
import app.util.KeyboardUtils;
import app.util.NetworkUtils;
import app.util.Preferences;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.polsat.stacjeneso.R;

import java.util.concurrent.Executor;

import app.model.LoginResponse;
import app.model.NewsResult;
import app.model.ResourceStatus;

import viewmodel.SplashViewModel;

public class SplashScreenActivity extends AppCompatActivity{

    /**
     * Pairs startUpdateFlowForResult with the check in onActivityResult.
     */
    private static int REQUEST_CODE_UPDATE = 123;

    private AppUpdateManager appUpdateManager;
    /**
     * Kept in a final field so onDestroy unregisters the same instance that onCreate registered.
     */
    private final InstallStateUpdatedListener installStateListener = state -> onInstallStateChanged(state);

    private AlertDialog noInternetDialog;

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private AlertDialog biometricDialog;

    private SplashViewModel viewModel;

    /**
     * With no network, the dialog offers only a retry button (the second button is null). Retry
     * re-runs this check, so routing waits until a connection is found.
     */
    private void checkInternetConnection() {

        if (!NetworkUtils.isNetworkAvailable(this)) {

            noInternetDialog = AlertDialogs.createTwoButtonDialog(this,
                    getResources().getString(R.string.no_internet_connection_title),
                    getResources().getString(R.string.no_internet_connection_alert_message),
                    getResources().getString(R.string.retry_text),
                    this::onRetryInternetClicked,
                    null,
                    null);
            noInternetDialog.show();
        }
        else {
            checkForUpdates();
        }
    }

    private void checkForUpdates() {

        // Asynchronous. routeUser is called from the failure path and from the success path,
        // except when the update flow is started. In that case routing waits for onActivityResult
        // or an INSTALLED install state.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> onUpdateInfoResult(appUpdateInfo)).addOnFailureListener(e -> onUpdateCheckFailed(e));
    }

    /**
     * Example routes: logged in, biometrics available, "enabled" and "checked" both true gives the
     * prompt. Logged in, biometrics available, "enabled" false and "checked" true gives autoLogin.
     * Logged in with biometrics unavailable gives autoLogin. Not logged in, or "checked" false,
     * gives login.
     */
    private void routeUser() {

        if (Preferences.getBoolean(this, "user_is_logged_in")) {
            if (!BiometricAvailability.canAuthenticate(this)) {
                viewModel.autoLogin();
            }
            else if (Preferences.getBoolean(this, "login_biometrics_auth_enabled") &&
                    Preferences.getBoolean(this, "login_biometrics_authorization_checked")) {
                biometricPrompt.authenticate(promptInfo);
            }
            else if (Preferences.getBoolean(this, "login_biometrics_authorization_checked")) {
                viewModel.autoLogin();
            } else {
                openLogin();
            }
        } else {
            openLogin();
        }
    }

    private void openLogin() {

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("parentActivity", "SplashScreen");
        // Clears the task and finishes, so back from the login screen does not return to the
        // splash.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void setupBiometrics() {

        // Main-thread executor, because the callbacks show toasts and dialogs and start
        // activities.
        Executor biometricExecutor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this, biometricExecutor, new BiometricPrompt.AuthenticationCallback() {

            private void retryAuthentication(View view) {

                biometricDialog.dismiss();
                biometricPrompt.authenticate(promptInfo);
            }

            private void cancelAuthentication(View view) {

                biometricDialog.dismiss();
                openLogin();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {

                super.onAuthenticationError(errorCode, errString);

                // A retry dialog appears only for a timeout whose message is exactly "No face
                // detected". Any other error shows its message and falls back to login.
                if ((errorCode == BiometricPrompt.ERROR_TIMEOUT) && (errString.toString().equals("No face detected"))) {

                    biometricDialog = AlertDialogs.createTwoButtonDialog(SplashScreenActivity.this,
                            SplashScreenActivity.this.getString(R.string.authentication_failed_message),
                            (String) errString, SplashScreenActivity.this.getString(R.string.retry_text),
                            view -> retryAuthentication(view), SplashScreenActivity.this.getString(R.string.cancel_text),
                            view -> cancelAuthentication(view));
                    biometricDialog.show();
                }
                else {

                    Toast.makeText(getApplicationContext(), errString, Toast.LENGTH_LONG).show();
                    openLogin();
                }
            }

            @Override
            public void onAuthenticationFailed() {

                // Only shows a toast and does not change the route.
                super.onAuthenticationFailed();

                Toast.makeText(getApplicationContext(),
                        SplashScreenActivity.this.getString(R.string.authentication_failed_message),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {

                super.onAuthenticationSucceeded(result);

                Toast.makeText(getApplicationContext(),
                        SplashScreenActivity.this.getString(R.string.authentication_succeeded_message),
                        Toast.LENGTH_LONG).show();
                // The login outcome arrives through the loginResult observer, not here.
                SplashScreenActivity.this.viewModel.autoLogin();
            }
        });

        // Setup prompt.

        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometrics_auth_title))
                .setSubtitle(getString(R.string.biometrics_auth_subtitle))
                .setConfirmationRequired(false)
                .setDeviceCredentialAllowed(true)
                .build();
    }

    /**
     * Dismisses the current dialog before re-checking, because the check may build and show a new
     * one.
     */
    private void onRetryInternetClicked(View view) {

        noInternetDialog.dismiss();
        checkInternetConnection();
    }

    private void onUpdateInfoResult(AppUpdateInfo appUpdateInfo) {

        // Only a flexible update is offered. Any other availability or update type goes straight
        // to routing.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, REQUEST_CODE_UPDATE);
            }
            catch (IntentSender.SendIntentException e) {
                Log.e("SplashScreenActivity", "CheckUpdates - send intent exception" + e.toString());
                e.printStackTrace();
                routeUser();
            }
        }
        else {
            routeUser();
        }
    }

    private void onUpdateCheckFailed(Exception e) {

        // A failed update check does not block startup.
        routeUser();
        Log.e("SplashScreenActivity", "CheckUpdates - Something went wrong" + e.toString());
    }

    private void completeUpdate(View view) {

        appUpdateManager.completeUpdate();
    }

    private void onInstallStateChanged(InstallState state) {

        // Once the download finishes, an indefinite snackbar offers "Install", which calls
        // completeUpdate.
        if (state.installStatus() == InstallStatus.DOWNLOADED){
            Snackbar.make(findViewById(android.R.id.content),
                            "Update downloaded!", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Install", view -> completeUpdate(view))
                    .show();
        }

        if (state.installStatus() == InstallStatus.INSTALLED){
            routeUser();
        }
    }

    /**
     * Falls back to login when the result is null, not SUCCESS, has no data, or its LoginResponse
     * result is not "success". Otherwise it stores the profile and opens the status screen.
     */
    private void handleLoginResult(NewsResult result) {

        if ((result == null) ||
            (result.getStatus() != ResourceStatus.SUCCESS) ||
            (result.getData() == null) ||
            (!((LoginResponse)result.getData()).getResult().equals("success"))) {

            openLogin();
        } else {
            LoginResponse response = (LoginResponse)result.getData();

            // Sets the flag to true when any module equals "Charging Point". This method never
            // sets it to false.
            for (int i = 0; i < response.getModules().size(); ++i) {
                if (response.getModules().get(i).equals("Charging Point")) {
                    Preferences.putBoolean(this, "charging_stations_available", true);
                }
            }

            Preferences.putBoolean(this, "has_news_flag", response.hasNews());

            Preferences.putString(this, "device_allow_notifications", String.valueOf(response.getAllowNotifications()));
            Preferences.putString(this, "mandator_guid_key", response.getMandatorGuid());
            Preferences.putBoolean(this, "multiple_cards", response.hasMultipleCards());

            // The mandator GUID list is stored as a JSON string.
            Preferences.putString(this, "mandator_guid_array_list_key", new Gson().toJson(response.getMandatorGuids()));

            // The server value for the alias is written only until "user_has_alias_checked"
            // becomes true.
            if (!Preferences.getBoolean(this, "user_has_alias_checked")) {
                Preferences.putBoolean(this, "user_has_alias", response.hasAlias());
            }

            Preferences.putString(this, "username_current_user", response.getUsername());
            Preferences.putString(this, "user_first_name", response.getFirstName());
            Preferences.putString(this, "user_last_name", response.getLastName());
            Preferences.putString(this, "user_email", response.getEmail());
            Preferences.putBoolean(this, "request_mileage", response.isRequestMileage());

            Preferences.putBoolean(this, "user_is_logged_in", true);

            // Called after every put and before the next activity starts.
            Preferences.commit(this);

            // The destination intent is built from the transaction fields of the login response.
            startActivity(StatusIntentFactory.buildIntent(this, response.getTransactionStatus(),
                    response.getTransactionGuid(), response.getTransactionMatchCode(), response.getStation(),
                    response.getPump(), response.getEvseId(), response.getDirectId()));
            finish();
        }
    }

    private void requestLogin() {

        // Observes with this activity as lifecycle owner. It is registered once, at the end of
        // onCreate.
        viewModel.loginResult.observe(this, result -> handleLoginResult(result));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Routes on when the update flow is declined or fails. With RESULT_OK, routing waits for
        // the install state listener.
        if ((requestCode == REQUEST_CODE_UPDATE) && (resultCode != Activity.RESULT_OK)) {
            routeUser();
        }
    }

    @SuppressLint({"SourceLockedOrientationActivity", "HardwareIds"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppSettings.load(this);

        // Sets a static flag on LoginActivity.
        LoginActivity.activityCreated = true;

        // Stores the platform ANDROID_ID as the device id.
        Preferences.putString(this, "device_id_key", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        viewModel = new ViewModelProvider(SplashScreenActivity.this,
                new ApplicationViewModelFactory(new Object[]{getApplication()})).get(SplashViewModel.class);

        // The resulting "is_mobile_device_key" preference is read by the payment and gallery
        // activities to fix their orientation.
        boolean isMobileDevice = KeyboardUtils.isMobileDevice(this);
        if (isMobileDevice) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Preferences.putBoolean(this, "is_mobile_device_key", true);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Preferences.putBoolean(this, "is_mobile_device_key", false);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Called before setContentView, as the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(isMobileDevice ? R.layout.activity_splash_screen : R.layout.activity_splash_screen_land);

        appUpdateManager = AppUpdateManagerFactory.create(this);
        // Registered before checkInternetConnection can start the update flow.
        appUpdateManager.registerListener(installStateListener);

        setupBiometrics();

        // Runs after the update manager and biometric prompt are ready, because routeUser may use
        // both.
        checkInternetConnection();

        requestLogin();
    }

    @Override
    protected void onDestroy() {

        appUpdateManager.unregisterListener(installStateListener);
        super.onDestroy();
    }
}
