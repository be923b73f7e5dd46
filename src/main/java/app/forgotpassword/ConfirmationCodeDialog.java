/*
 * newInstance stores the username and the server's message as arguments. The view shows the
 * message and sends the trimmed code to VerificationApi.checkCode, with this dialog as both result
 * listeners. A rejected code puts the message in the error text; an accepted one dismisses the
 * dialog and asks the host to show ChangePasswordFragment with OLD_PASSWORD_NEEDED false.
 */
package app.forgotpassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.polsat.stacjeneso.R;

import app.api.VerificationApi;
import app.host.NavigationCallback;
import password.ChangePasswordFragment;

/**
 * Forgotten password, second step: the mailed code, typed in or handed over by the link in the
 * mail (setConfirmationCode). An accepted code opens ChangePasswordFragment to set a new password
 * for the user without the old one.
 */
public class ConfirmationCodeDialog extends DialogFragment implements ConfirmationCodeListener, ResetListener {
    /**
     * codeField and errorText are null until onCreateView, so setConfirmationCode must not be
     * called before the view exists, or it throws NullPointerException.
     */
    private EditText codeField;
    private TextView errorText;

    public static ConfirmationCodeDialog newInstance(String username, String message) {
        Bundle arguments = new Bundle();
        arguments.putString("USERNAME", username);
        arguments.putString("MESSAGE", message);
        ConfirmationCodeDialog dialog = new ConfirmationCodeDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirmation_code, container, false);
        ((TextView) view.findViewById(R.id.confirmation_code_message)).setText(requireArguments().getString("MESSAGE"));
        codeField = view.findViewById(R.id.confirmation_code_field);
        errorText = view.findViewById(R.id.confirmation_code_error);
        view.findViewById(R.id.confirm_code_button).setOnClickListener(v -> checkCode());
        return view;
    }

    public void setConfirmationCode(String code) {
        codeField.setText(code);
        // Filling in the field submits it at once, so a code from the mail link needs no button
        // press.
        checkCode();
    }

    private void checkCode() {
        // Clears an earlier error before each check, so an old message does not stay next to a new
        // attempt.
        errorText.setText("");
        new VerificationApi(null, requireContext()).checkCode(this, this, codeField.getText().toString().trim(),
                requireArguments().getString("USERNAME"));
    }

    @Override
    public void onCodeInvalid(String message) {
        // The answer may arrive after the dialog has been removed; isAdded stops writes to a
        // detached view.
        if (isAdded()) {
            errorText.setText(message);
        }
    }

    @Override
    public void onResetSucceeded(String message) {
        if (!isAdded()) {
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putBoolean("OLD_PASSWORD_NEEDED", false);
        arguments.putString("USERNAME", requireArguments().getString("USERNAME"));
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        fragment.setArguments(arguments);
        // The server's message is not used; the dialog is dismissed and the host shows the
        // password screen under the tag CHANGE_PASSWORD_FRAGMENT.
        dismiss();
        ((NavigationCallback) requireActivity()).showFragment(fragment, "CHANGE_PASSWORD_FRAGMENT");
    }
}
