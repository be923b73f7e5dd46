/*
 * Reads the username, shows the host's loading overlay and asks VerificationApi to mail a reset
 * code, with this fragment as the callbacks. Both callbacks hide the overlay first. onCodeSent
 * then opens ConfirmationCodeDialog with the same trimmed username and the server's message, while
 * onError shows the message in an alert dialog. The host activity must implement DrawerHost and
 * LoadingOverlay.
 */
package app.forgotpassword;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.polsat.stacjeneso.R;

import app.api.VerificationApi;
import app.host.LoadingOverlay;
import app.host.DrawerHost;
import app.util.AlertDialogs;

/**
 * Forgotten password, first step: asks the server to mail a reset code to the user, then opens
 * ConfirmationCodeDialog to enter it.
 */
public class ForgotPasswordFragment extends Fragment implements ForgotPasswordCallbacks {
    private EditText usernameField;
    private AlertDialog errorDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        ((DrawerHost) requireActivity()).setDrawerEnabled(false, false);
        usernameField = view.findViewById(R.id.forgot_password_username_field);
        view.findViewById(R.id.send_code_button).setOnClickListener(v -> sendCode());
        return view;
    }

    private void sendCode() {
        ((LoadingOverlay) requireActivity()).showLoading();
        new VerificationApi(this, requireContext()).sendForgotPasswordEmail(usernameField.getText().toString().trim());
    }

    @Override
    public boolean isActive() {
        // isAdded is the gate for delivering results: once the fragment is removed, no callback
        // should reach it.
        return isAdded();
    }

    @Override
    public void onCodeSent(String message) {
        ((LoadingOverlay) requireActivity()).hideLoading();
        // The username is read from the field again and trimmed, so an edit made while the request
        // was running changes what the dialog receives.
        ConfirmationCodeDialog.newInstance(usernameField.getText().toString().trim(), message)
                .show(getParentFragmentManager(), "CONFIRMATION_CODE_DIALOG");
    }

    @Override
    public void onError(String message) {
        ((LoadingOverlay) requireActivity()).hideLoading();
        // Kept in a field so that the OK listener can dismiss the dialog it belongs to.
        errorDialog = AlertDialogs.createTwoButtonDialog(requireActivity(), getString(R.string.forgot_password_fail_title),
                message, getString(R.string.ok_text), v -> errorDialog.dismiss(), null, null);
        errorDialog.show();
    }

    @Override
    public void onStart() {
        // Unlike the drawer screens, this one shows the back button, so the user can leave this
        // step.
        super.onStart();
        ((DrawerHost) requireActivity()).setBackButtonVisibility(View.VISIBLE);
        ((DrawerHost) requireActivity()).setToolbarTitle(getString(R.string.forgot_password_screen_title_text));
    }
}
