/*
 * A tap on the send button reads all seven inputs and passes them to submitRegistration. Its &&
 * chain stops at the first failed check, so each tap shows at most one error dialog. When every
 * check passes, the request is started and the host's loading overlay is shown.
 * onRegistrationSuccess or onRegistrationError later hides the overlay and, if the fragment is
 * still added, opens the result dialog. hostActivity is captured once in onCreate and reused by
 * every dialog and host call, paused gates navigation to the login screen, and registrationApi is
 * dropped with the view and rebuilt on the next valid submit.
 */
package app.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.polsat.stacjeneso.R;

import app.host.LoadingOverlay;
import app.host.DrawerHost;

import app.util.AlertDialogs;
import app.util.AppSettings;
import app.util.PaymentState;
import app.util.Preferences;

import app.login.LoginFragment;

import app.api.CustomerRegistration;

/**
 * Registration form screen. It validates the inputs in a fixed order, sends them through
 * CustomerRegistration and shows the outcome in dialogs. The host activity must implement both
 * DrawerHost and LoadingOverlay, because it is cast to each without a check.
 */
public class RegistrationFragment extends Fragment implements RegistrationCallbacks {

    /**
     * Bound in onCreateView and read by the send button's click handler; the error dialogs of the
     * validators each move focus back to one of these fields.
     */
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText cardNumberField;
    private EditText additionalInfoField;

    /**
     * One dialog per failure kind. Each is rebuilt on every failing check and reassigned here, so
     * the OK listener, which reads the field only when clicked, dismisses the newest instance.
     */
    private AlertDialog emailErrorDialog;
    private AlertDialog passwordErrorDialog;
    private AlertDialog passwordMismatchDialog;
    private AlertDialog firstNameErrorDialog;
    private AlertDialog lastNameErrorDialog;
    private AlertDialog cardNumberErrorDialog;
    private AlertDialog successDialog;
    private AlertDialog errorDialog;
    private AlertDialog termsErrorDialog;

    /**
     * Bound at the end of onCreateView and read only when a send tap reaches
     * validateTermsAccepted.
     */
    private CheckBox acceptTermsCheck;
    /**
     * Captured in onCreate rather than looked up each time; many call sites skip their dialog or
     * host call when it is null.
     */
    private FragmentActivity hostActivity;
    /**
     * True between onPause and onResume; the success dialog's OK button checks it so no fragment
     * transaction is started while the fragment is paused.
     */
    private boolean paused = false;

    /**
     * Created in onCreate, set to null in onDestroyView and rebuilt by submitRegistration when
     * null, so a form whose view was recreated still has a client.
     */
    private CustomerRegistration registrationApi;

    /**
     * elapsedRealtime of the last accepted send tap; it starts at 0, so the first tap passes the
     * one-second check unless the device booted less than a second ago.
     */
    private long lastClickTime = 0;


    /**
     * An empty value or one longer than 15 characters fails; only the length is checked, not which
     * characters were typed. For example, 16 digits give a length of 16, which is over 15, and the
     * invalid-number dialog, while exactly 15 digits pass.
     */
    private boolean validateCardNumber(String cardNumber) {

        // Read again on each validation rather than taken from onCreateView, so the check follows
        // the stored payment type at tap time.
        String typeOfPayment = Preferences.getString(getContext(), "payment_type_value");

        // OTHER_PAYMENT skips the check entirely, matching the card field that onCreateView hides
        // in that case.
        if (typeOfPayment.equals(PaymentState.PaymentType.OTHER_PAYMENT.name())) return true;

        // Empty and too-long values get different message bodies but share the
        // cardNumberErrorDialog field.
        if (TextUtils.isEmpty(cardNumber)) {
            if (hostActivity != null) {
                cardNumberErrorDialog = AlertDialogs.createTwoButtonDialog(
                        hostActivity,
                        getResources().getString(R.string.invalid_card_number_title),
                        getResources().getString(R.string.empty_card_number_body),
                        getResources().getString(R.string.ok_text),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dismiss happens at once; focus and the keyboard request run
                                // 100 ms later from the card field's message queue, not inside
                                // this click.
                                cardNumberErrorDialog.dismiss();
                                cardNumberField.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        cardNumberField.requestFocus();
                                        // getSystemService can return null, hence the check;
                                        // SHOW_IMPLICIT marks the keyboard request as implicit
                                        // rather than forced by the user.
                                        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null)
                                            imm.showSoftInput(cardNumberField, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }, 100 );
                            }
                        },
                        null,
                        null
                );
                // The null test covers a null result from createTwoButtonDialog.
                if (cardNumberErrorDialog != null && !cardNumberErrorDialog.isShowing()) cardNumberErrorDialog.show();
            }
        } else if (cardNumber.length() > 15) {
            // Reached for lengths of 16 and more; this branch uses the invalid-number body instead
            // of the empty-number one.
            if (hostActivity != null) {
                cardNumberErrorDialog = AlertDialogs.createTwoButtonDialog(
                        hostActivity,
                        getResources().getString(R.string.invalid_card_number_title),
                        getResources().getString(R.string.invalid_card_number_body),
                        getResources().getString(R.string.ok_text),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cardNumberErrorDialog.dismiss();
                                cardNumberField.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        cardNumberField.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null)
                                            imm.showSoftInput(cardNumberField, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }, 100 );
                            }
                        },
                        null,
                        null
                );
                if (cardNumberErrorDialog != null && !cardNumberErrorDialog.isShowing()) cardNumberErrorDialog.show();
            }
        }

        // The result is recomputed from the same two conditions, so it does not depend on the
        // dialog branches. With hostActivity null, nothing is shown but false is still returned.
        if (cardNumber.length() > 15 || TextUtils.isEmpty(cardNumber)) return false;
        else return true;
    }

    /**
     * The email rule lives in AppSettings.isValidEmail. It is called once to decide on the dialog
     * and again for the return value, and the dialog's OK refocuses the email field.
     */
    private boolean validateEmail(String email) {
        if (!AppSettings.isValidEmail(email)) {
            if (hostActivity != null) {
                emailErrorDialog = AlertDialogs.createTwoButtonDialog(
                        hostActivity,
                        getResources().getString(R.string.invalid_email_title),
                        getResources().getString(R.string.invalid_email_body),
                        getResources().getString(R.string.ok_text),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                emailErrorDialog.dismiss();

                                emailField.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        emailField.requestFocus();

                                        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null)
                                            imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }, 100);

                            }
                        },
                        null,
                        null
                );
                if (emailErrorDialog != null && !emailErrorDialog.isShowing()) emailErrorDialog.show();
            }
        }
        return AppSettings.isValidEmail(email);
    }

    /**
     * Only emptiness is tested (null or ""), so a name made only of spaces passes; failure
     * refocuses the first-name field.
     */
    private boolean validateFirstName(String firstName) {
        if (TextUtils.isEmpty(firstName)) {
            if (hostActivity != null) {
                firstNameErrorDialog = AlertDialogs.createTwoButtonDialog(
                        hostActivity,
                        getResources().getString(R.string.invalid_first_name_title),
                        getResources().getString(R.string.invalid_first_name_body),
                        getResources().getString(R.string.ok_text),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                firstNameErrorDialog.dismiss();
                                firstNameField.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        firstNameField.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null)
                                            imm.showSoftInput(firstNameField, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }, 100);
                            }
                        },
                        null,
                        null
                );
                if (firstNameErrorDialog != null && !firstNameErrorDialog.isShowing()) firstNameErrorDialog.show();
            }
        }
        return !TextUtils.isEmpty(firstName);
    }

    /**
     * Same emptiness rule as validateFirstName, so whitespace-only text passes; failure refocuses
     * the last-name field.
     */
    private boolean validateLastName(String lastName) {
        if (TextUtils.isEmpty(lastName)) {
            if (hostActivity != null) {
                lastNameErrorDialog = AlertDialogs.createTwoButtonDialog(
                        hostActivity,
                        getResources().getString(R.string.invalid_last_name_title),
                        getResources().getString(R.string.invalid_last_name_body),
                        getResources().getString(R.string.ok_text),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lastNameErrorDialog.dismiss();
                                lastNameField.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        lastNameField.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null)
                                            imm.showSoftInput(lastNameField, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }, 100);

                            }
                        },
                        null,
                        null
                );
                if (lastNameErrorDialog != null && !lastNameErrorDialog.isShowing()) lastNameErrorDialog.show();
            }
        }
        return !TextUtils.isEmpty(lastName);
    }

    /**
     * The password rules come from AppSettings.isValidPassword; this method only adds the dialog
     * and moves focus back to the password field.
     */
    private boolean validatePassword(String password) {
        if (!AppSettings.isValidPassword(password)) {
            if (hostActivity != null) {
                passwordErrorDialog = AlertDialogs.createTwoButtonDialog(
                        hostActivity,
                        getResources().getString(R.string.invalid_password_title),
                        getResources().getString(R.string.invalid_password_body),
                        getResources().getString(R.string.ok_text),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                passwordErrorDialog.dismiss();
                                passwordField.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        passwordField.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null)
                                            imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }, 100);

                            }
                        },
                        null,
                        null
                );
                if (passwordErrorDialog != null && !passwordErrorDialog.isShowing()) passwordErrorDialog.show();
            }
        }
        return AppSettings.isValidPassword(password);
    }

    /**
     * TextUtils.equals compares content and treats two nulls as equal, so "abc" against "abc"
     * passes and "abc" against "abC" fails. On failure, focus goes to the confirmation field, not
     * the first password field.
     */
    private boolean validatePasswordConfirmation(String password, String confirmPassword) {
        if (!TextUtils.equals(password, confirmPassword)) {
            if (hostActivity != null) {
                passwordMismatchDialog = AlertDialogs.createTwoButtonDialog(
                        hostActivity,
                        getResources().getString(R.string.passwords_do_not_match_title),
                        getResources().getString(R.string.passwords_do_not_match_body),
                        getResources().getString(R.string.ok_text),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                passwordMismatchDialog.dismiss();

                                confirmPasswordField.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        confirmPasswordField.requestFocus();
                                        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null)
                                            imm.showSoftInput(confirmPasswordField, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }, 100);

                            }
                        },
                        null,
                        null
                );
                if (passwordMismatchDialog != null && !passwordMismatchDialog.isShowing()) passwordMismatchDialog.show();
            }
        }
        return TextUtils.equals(password, confirmPassword);
    }

    /**
     * Runs last in the chain, so its dialog appears only when every field is already valid. Its OK
     * button only dismisses, since no text field is involved.
     */
    private boolean validateTermsAccepted(){

        // Unlike the other validators, the dialog is built here with no hostActivity test.
        if (!acceptTermsCheck.isChecked()) {
            termsErrorDialog = AlertDialogs.createTwoButtonDialog(
                    hostActivity,
                    getResources().getString(R.string.terms_not_accepted_title),
                    getResources().getString(R.string.terms_not_accepted_body),
                    getResources().getString(R.string.ok_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            termsErrorDialog.dismiss();
                        }
                    },
                    null,
                    null
            );
            if (termsErrorDialog != null && !termsErrorDialog.isShowing()) termsErrorDialog.show();
        }

        return acceptTermsCheck.isChecked();
    }

    /**
     * The chain checks card, first name, last name, email, password, confirmation and terms, in
     * that order. For example, a form with a bad email and unticked terms shows only the email
     * dialog, because && stops at validateEmail.
     */
    private void submitRegistration(final String cardNumber, final String email,
                                    final String firstName, final String lastName,
                                    final String password, final String confirmPassword, final String additionalInfo) {
        if (validateCardNumber(cardNumber) && validateFirstName(firstName) && validateLastName(lastName) && validateEmail(email) && validatePassword(password) &&
                validatePasswordConfirmation(password, confirmPassword) && validateTermsAccepted()) {
            // Needed because onDestroyView nulls the client, while onCreate, the other place that
            // builds one, does not run again when only the view is recreated.
            if (registrationApi == null) {
                registrationApi = new CustomerRegistration(this, getContext());
            }
            // All seven values go out as typed; the card number is sent even when its field is
            // hidden for OTHER_PAYMENT.
            registrationApi.registerCustomer(cardNumber, email, firstName, lastName, password, confirmPassword, additionalInfo);

            // showLoading is sent to the host right after the request is started. The success and
            // error callbacks later send hideLoading.
            if (hostActivity != null) ((LoadingOverlay) hostActivity).showLoading();
        }
    }

    /**
     * hostActivity is cached here, before any view exists, and the client is built with this
     * fragment and its context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        registrationApi = new CustomerRegistration(this, getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment manager adds the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.fragment_register_customer, container, false);

        // Runs on every view creation, so coming back to this screen disables the drawer again.
        if (hostActivity != null) {
            ((DrawerHost) hostActivity).setDrawerEnabled(false, false);
        }

        //WYNEUTRALIZOWANIE numeru karty

        String typeOfPayment = Preferences.getString(getContext(), "payment_type_value");

        // Same test as the early return in validateCardNumber, so a hidden card field is never
        // validated.
        boolean neutralization = typeOfPayment.equals(PaymentState.PaymentType.OTHER_PAYMENT.name());

        // end of WYNEUTRALIZOWANIE numeru karty

        emailField = rootView.findViewById(R.id.email_field);
        passwordField = rootView.findViewById(R.id.password_text_field);
        confirmPasswordField = rootView.findViewById(R.id.confirm_password_text_field);
        firstNameField = rootView.findViewById(R.id.first_name_field);
        lastNameField = rootView.findViewById(R.id.last_name_field);
        cardNumberField = rootView.findViewById(R.id.card_number_field);
        additionalInfoField = rootView.findViewById(R.id.additional_info_text_field);

        //WYNEUTRALIZOWANIE numeru karty
        if (neutralization) cardNumberField.setVisibility(View.GONE);

        // The click listener is set only if the layout provides the button.
        Button registrationButton = rootView.findViewById(R.id.send_registration_button);
        if (registrationButton != null) {
            registrationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ignore repeated taps within one second
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        // A rejected tap returns before lastClickTime is updated, so the window is
                        // measured from the last accepted tap.
                        return;
                    }
                    // For example, taps 300 ms apart starting at 5000 ms are accepted at 5000,
                    // ignored at 5300, 5600 and 5900, and accepted again at 6200.
                    lastClickTime = SystemClock.elapsedRealtime();
                    // Text is read fresh on every accepted tap, so edits made after an error
                    // dialog are used by the next tap.
                    String email = emailField.getText().toString();
                    String firstName = firstNameField.getText().toString();
                    String lastName = lastNameField.getText().toString();
                    String password = passwordField.getText().toString();
                    String confirmPassword = confirmPasswordField.getText().toString();

                    // Read even when the card field is hidden; validateCardNumber then ignores it.
                    String cardNumber = cardNumberField.getText().toString();

                    String additionalInfo = additionalInfoField.getText().toString();

                    submitRegistration(cardNumber, email, firstName, lastName, password, confirmPassword, additionalInfo);
                }
            });
        }

        // Opens the terms URL from resources in whatever activity handles ACTION_VIEW. If none
        // exists, startActivity throws ActivityNotFoundException, and the catch turns that into a
        // toast.
        rootView.findViewById(R.id.terms_and_cont_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getResources().getString(R.string.TERMS_AND_CONDITIONS_URL);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(i);
                }catch (Exception e){
                    Toast.makeText(hostActivity, "Cannot open URL", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Bound after the listeners; nothing reads it until a send tap reaches
        // validateTermsAccepted.
        acceptTermsCheck = rootView.findViewById(R.id.accept_t_and_c);

        return rootView;
    }

    /**
     * Dropping the client here means submitRegistration builds a new one once the view is
     * recreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        registrationApi = null;
    }

    /**
     * Answers with isAdded, so the result callbacks skip their dialogs once the fragment is no
     * longer added to an activity.
     */
    @Override
    public boolean isFragmentActive() {
        return isAdded();
    }

    @Override
    public void onResume() {
        // Runs on every resume, including a return from another screen, so the back button and
        // toolbar title are set again each time.
        super.onResume();
        if (hostActivity != null) {
            ((DrawerHost) hostActivity).setBackButtonVisibility(View.VISIBLE);
            ((DrawerHost) hostActivity).setToolbarTitle(getString(R.string.simple_registration_screen_title_text));
        }
        // Cleared here so the success dialog's OK button may navigate again.
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A success dialog confirmed while paused is dismissed but does not start the move to the
        // login screen.
        paused = true;
    }

    /**
     * The host gets hideLoading even if the fragment is no longer added. The dialog is shown only
     * while it is still attached.
     */
    @Override
    public void onRegistrationSuccess(String msg) {
        if (hostActivity != null) ((LoadingOverlay) hostActivity).hideLoading();

        // getResources needs an attached fragment and throws IllegalStateException otherwise, so
        // the dialog is built only inside this test.
        if (hostActivity != null && isFragmentActive()) {
            String successTitle = getResources().getString(R.string.simple_registration_success_title);
            String successMessage = getResources().getString(R.string.simple_registration_success_message);
            String ok = getResources().getString(R.string.ok_text);
            successDialog = AlertDialogs.createTwoButtonDialog(
                    hostActivity,
                    successTitle,
                    successMessage,
                    ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            successDialog.dismiss();
                            // While paused the dialog still closes, but the user stays on the
                            // form.
                            if (!paused) {
                                Fragment fragment = new LoginFragment();
                                // Set on the class rather than on the new instance, before any
                                // navigation happens.
                                LoginFragment.canAutoLogin = false;
                                // Flag 0 pops down to an existing LOGIN_FRAGMENT entry and keeps
                                // it. Only when the pop returns false is the new instance used, so
                                // a fresh LoginFragment is built each time but committed only in
                                // that case.
                                if (!hostActivity.getSupportFragmentManager().popBackStackImmediate("LOGIN_FRAGMENT", 0)) {
                                    // replace swaps the contents of R.id.content for the login
                                    // screen and records the step as LOGIN_FRAGMENT, so a later
                                    // pop can find it; the four animations cover enter, exit,
                                    // pop-enter and pop-exit.
                                    hostActivity.getSupportFragmentManager().beginTransaction()
                                            .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
                                                    R.anim.pull_in_left, R.anim.push_out_right)
                                            .replace(R.id.content, fragment, "LOGIN_FRAGMENT")
                                            .addToBackStack("LOGIN_FRAGMENT")
                                            .commit();
                                }
                            }
                        }
                    },
                    null,
                    null
            );
            successDialog.show();
        }
    }

    @Override
    public void onRegistrationError(final String errorCode) {
        // As in onRegistrationSuccess, the overlay is hidden whenever a host exists, even when no
        // dialog can follow.
        if (hostActivity != null) ((LoadingOverlay) hostActivity).hideLoading();

        if (hostActivity != null && isFragmentActive()) {
            // Only ok is assigned here; errorTitle and errorMessage are final and must be assigned
            // exactly once on every switch path, which each case does.
            final String errorTitle, errorMessage, ok = getResources().getString(R.string.ok_text);
            // A switch on a String calls hashCode first, so a null errorCode throws
            // NullPointerException. INVALID_MODEL reuses the invalid-password texts,
            // WRONG_CONFIRM_PASSWORD reuses the mismatch texts, and any unlisted code gets the
            // generic failure message.
            switch (errorCode) {
                case "MANDATOR_NOT_FOUND":
                    errorTitle = getResources().getString(R.string.simple_registration_fail_title);
                    errorMessage = getResources().getString(R.string.mandator_not_found_message);
                    break;
                case "EMAIL_IN_USE":
                    errorTitle = getResources().getString(R.string.simple_registration_email_in_use_title);
                    errorMessage = getResources().getString(R.string.simple_registration_email_in_use_message);
                    break;
                case "WRONG_CONFIRM_PASSWORD":
                    errorTitle = getResources().getString(R.string.passwords_do_not_match_title);
                    errorMessage = getResources().getString(R.string.passwords_do_not_match_body);
                    break;
                case "INVALID_MODEL":
                    errorTitle = getResources().getString(R.string.invalid_password_title);
                    errorMessage = getResources().getString(R.string.invalid_password_body);
                    break;
                default:
                    errorTitle = getResources().getString(R.string.simple_registration_fail_title);
                    errorMessage = getResources().getString(R.string.simple_registration_fail_message);
                    break;
            }
            // Built anew for each error and stored in errorDialog, so the OK listener dismisses
            // this instance.
            errorDialog = AlertDialogs.createTwoButtonDialog(
                    hostActivity,
                    errorTitle,
                    errorMessage,
                    ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialog.dismiss();
                        }
                    },
                    null,
                    null
            );
            if (errorDialog != null && !errorDialog.isShowing()) errorDialog.show();
        }
    }
}
