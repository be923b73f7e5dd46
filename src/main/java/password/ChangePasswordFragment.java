/*
 * Lets a user enter a new password twice, and in one mode the current password too. It checks the
 * new password locally, with a rule check and then a match check; a failed check opens a dialog
 * that returns focus to the offending field. Requests go through a lazily created PasswordApi,
 * which reports back through the PasswordChangeCallback methods. Each result hides the host's
 * loading overlay, then shows either a success dialog or an error dialog chosen by code.
 * Dismissing the success dialog either opens the login screen or clears the fields and stored
 * login preferences and logs out. Whether this navigation runs depends on the paused flag kept by
 * onStart and onStop.
 */
package password;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.polsat.stacjeneso.R;

import app.host.LoadingOverlay;
import app.host.DrawerHost;
import app.host.NavigationCallback;

import app.util.AlertDialogs;
import app.util.AppSettings;
import app.util.Preferences;

import app.login.LoginFragment;

import app.api.PasswordApi;

/**
 * Works in two modes set by the OLD_PASSWORD_NEEDED argument: changing a known password, or
 * setting a new one for the given username without the old one. The host activity must implement
 * LoadingOverlay, DrawerHost and NavigationCallback, or the casts below throw
 * ClassCastException.
 */
public class ChangePasswordFragment extends Fragment implements PasswordChangeCallback {
    /**
     * Stays true when the fragment has no arguments bundle.
     */
    private boolean oldPasswordNeeded = true;
    /**
     * Null without arguments, or "" when the bundle lacks the key. Only the forgot-password
     * request sends it.
     */
    private String username;
    /**
     * Captured once in onCreate. Every host cast and dialog is guarded on it being non-null.
     */
    private Activity activity;
    private EditText oldPasswordEt, passwordEt, confirmPasswordEt;
    /**
     * Each field holds the most recently built dialog of its kind, so that dialog's own click
     * listener can dismiss it.
     */
    private AlertDialog invalidPasswordDialog, mismatchDialog, successDialog, errorDialog;
    private PasswordApi passwordService;
    /**
     * Set in onStop and cleared in onStart. While it is set, the success dialog's button only dismisses the
     * dialog.
     */
    private boolean paused;

    /**
     * The request is sent only when both checks pass. The host's showLoading runs right after
     * sending, and hideLoading follows later in the result callbacks.
     */
    private void submitNewPassword(String password, String confirmPassword) {
        // && short-circuits, so when the password rule fails the match check and its dialog are
        // skipped. At most one validation dialog appears per click.
        if (validatePassword(password, false) && validatePasswordMatch(password, confirmPassword)) {
            // The service is created on first use and reused. onDestroyView drops it, so the next submit
            // builds a new one.
            if (passwordService == null) {
                passwordService = new PasswordApi(this, getContext());
            }
            passwordService.changeForgotPassword(username, password, confirmPassword);
            if (activity != null) {
                ((LoadingOverlay) activity).showLoading();
            }
        }
    }

    /**
     * Only the new password is checked locally. A wrong current password comes back as
     * WRONG_PASSWORD in onPasswordChangeError.
     */
    private void submitPasswordChange(String oldPassword, String password, String confirmPassword) {
        if (validatePassword(password, false) && validatePasswordMatch(password, confirmPassword)) {
            if (passwordService == null) {
                passwordService = new PasswordApi(this, getContext());
            }
            passwordService.editPasswordWithoutEmail(oldPassword, password, confirmPassword);
            if (activity != null) {
                ((LoadingOverlay) activity).showLoading();
            }
        }
    }

    /**
     * The flag picks which field regains focus after the dialog closes. Both callers pass false,
     * so focus goes to the new-password field.
     */
    private boolean validatePassword(String password, final boolean oldPassword) {
        if (!AppSettings.isValidPassword(password)) {
            if (activity != null) {
                invalidPasswordDialog = AlertDialogs.createTwoButtonDialog(activity,
                        getResources().getString(R.string.invalid_password_title),
                        getResources().getString(R.string.invalid_password_body),
                        getResources().getString(R.string.ok_text),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                invalidPasswordDialog.dismiss();
                                EditText field = oldPassword ? oldPasswordEt : passwordEt;
                                // Waits 100 ms, then focuses the field and asks for the soft
                                // keyboard.
                                field.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        field.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                                        }
                                    }
                                }, 100);
                            }
                        }, null, null);
                invalidPasswordDialog.show();
            }
        }
        return AppSettings.isValidPassword(password);
    }

    /**
     * TextUtils.equals treats two nulls as equal. A mismatch sends focus to the confirmation
     * field.
     */
    private boolean validatePasswordMatch(String password, String confirmPassword) {
        if (!TextUtils.equals(password, confirmPassword)) {
            if (activity != null) {
                mismatchDialog = AlertDialogs.createTwoButtonDialog(activity,
                        getResources().getString(R.string.passwords_do_not_match_title),
                        getResources().getString(R.string.passwords_do_not_match_body),
                        getResources().getString(R.string.ok_text),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mismatchDialog.dismiss();
                                confirmPasswordEt.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        confirmPasswordEt.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            imm.showSoftInput(confirmPasswordEt, InputMethodManager.SHOW_IMPLICIT);
                                        }
                                    }
                                }, 100);
                            }
                        }, null, null);
                mismatchDialog.show();
            }
        }
        return TextUtils.equals(password, confirmPassword);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Defaults apply when keys are missing: true for the mode, "" for the username.
            oldPasswordNeeded = arguments.getBoolean("OLD_PASSWORD_NEEDED", true);
            username = arguments.getString("USERNAME", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_password, container, false);

        oldPasswordEt = v.findViewById(R.id.old_password_et);
        passwordEt = v.findViewById(R.id.password_et);
        confirmPasswordEt = v.findViewById(R.id.confirm_password_et);
        TextView passwordCheckTv = v.findViewById(R.id.change_password_info_tv);

        // The old-password field is hidden only in new-password mode and only when both fields
        // were found. INVISIBLE keeps its layout space. The else branch hides the info text in
        // change mode, or when a field is missing.
        if (!oldPasswordNeeded && oldPasswordEt != null && passwordEt != null) {
            oldPasswordEt.setVisibility(View.INVISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) passwordEt.getLayoutParams();
            // Layout margins are in pixels, so this is 40 px, not 40 dp.
            params.topMargin = 40;
        } else {
            if (passwordCheckTv != null) {
                passwordCheckTv.setVisibility(View.INVISIBLE);
            }
        }

        Button changePasswordBtn = v.findViewById(R.id.change_password_button);
        if (changePasswordBtn != null) {
            changePasswordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode is read at click time, so each click uses the value set in
                    // onCreate.
                    if (!oldPasswordNeeded) {
                        submitNewPassword(passwordEt.getText().toString(), confirmPasswordEt.getText().toString());
                    } else {
                        submitPasswordChange(oldPasswordEt.getText().toString(), passwordEt.getText().toString(), confirmPasswordEt.getText().toString());
                    }
                }
            });
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        passwordService = null;
    }

    @Override
    public boolean isAttached() {
        return isAdded();
    }

    @Override
    public void onPasswordChangeSuccess(String msg) {
        // The overlay is hidden even when the fragment is detached, so the spinner shown at submit
        // time does not stay up.
        if (activity != null) {
            ((LoadingOverlay) activity).hideLoading();
        }

        // isAdded is required because getResources throws IllegalStateException on a fragment that
        // is not attached.
        if (activity != null && isAdded()) {
            successDialog = AlertDialogs.createTwoButtonDialog(activity,
                    getResources().getString(R.string.password_change_success_title),
                    getResources().getString(R.string.password_change_success_body),
                    getResources().getString(R.string.ok_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            successDialog.dismiss();
                            // While stopped, the OK button only closes the dialog. Navigation and
                            // logout are skipped.
                            if (!paused) {
                                if (!oldPasswordNeeded) {
                                    LoginFragment newFragment = new LoginFragment();
                                    // The static flag is cleared before the login screen is shown.
                                    LoginFragment.canAutoLogin = false;
                                    ((NavigationCallback) activity).showFragment(newFragment, "LOGIN_FRAGMENT");
                                } else {
                                    if (oldPasswordEt != null){
                                        oldPasswordEt.setText("", TextView.BufferType.EDITABLE);
                                    }
                                    if (passwordEt != null){
                                        passwordEt.setText("", TextView.BufferType.EDITABLE);
                                    }
                                    if (confirmPasswordEt != null){
                                        confirmPasswordEt.setText("", TextView.BufferType.EDITABLE);
                                    }
                                    // The three stored login keys are removed before logOut runs.
                                    Preferences.remove(getContext(), "login_biometrics_authorization_checked");
                                    Preferences.remove(getContext(), "login_biometrics_auth_enabled");
                                    Preferences.remove(getContext(), "username_current_user");
                                    ((DrawerHost) activity).logOut(false);
                                }
                            }
                        }
                    }, null, null);
            successDialog.show();
        }
    }

    @Override
    public void onPasswordChangeError(String code) {
        if (activity != null) {
            ((LoadingOverlay) activity).hideLoading();
        }

        if (activity != null && isAdded()) {
            String title;
            String body;
            // Switching on a null String throws NullPointerException. Any unrecognised code falls
            // to the generic failure text.
            switch (code) {
                case "WRONG_PASSWORD":
                    title = getResources().getString(R.string.invalid_old_password_title);
                    body = getResources().getString(R.string.invalid_old_password_body);
                    break;
                case "INVALID_MODEL":
                    title = getResources().getString(R.string.invalid_password_title);
                    body = getResources().getString(R.string.invalid_password_body);
                    break;
                case "WRONG_CONFIRM_PASSWORD":
                    title = getResources().getString(R.string.passwords_do_not_match_title);
                    body = getResources().getString(R.string.passwords_do_not_match_body);
                    break;
                case "INVALID_CODE":
                    title = getResources().getString(R.string.invalid_code_title);
                    body = getResources().getString(R.string.confirmation_code_not_valid_error);
                    break;
                case "NO_USERNAME":
                    title = getResources().getString(R.string.user_not_found_title);
                    body = getResources().getString(R.string.user_not_found_body);
                    break;
                default:
                    title = getResources().getString(R.string.password_change_fail_title);
                    body = getResources().getString(R.string.password_change_fail_body);
                    break;
            }
            errorDialog = AlertDialogs.createTwoButtonDialog(activity,
                    title,
                    body,
                    getResources().getString(R.string.ok_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialog.dismiss();
                        }
                    }, null, null);
            errorDialog.show();
        }
    }

    @Override
    public void onStart() {
        // Clears paused so the success dialog can navigate again, and passes View.GONE and this
        // screen's title to the host.
        super.onStart();
        if(activity != null) {
            ((DrawerHost) activity).setBackButtonVisibility(View.GONE);
            ((DrawerHost) activity).setToolbarTitle(getString(R.string.change_password_screen_title_text));
        }
        // Cleared after the host updates, so a success dialog dismissed from now on navigates
        // again.
        paused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set on every stop, so a success dialog dismissed while stopped does nothing beyond
        // closing.
        paused = true;
    }
}
