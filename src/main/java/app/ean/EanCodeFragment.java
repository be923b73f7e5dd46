/*
 * Fills the code field from the stored "ean_code", checks the trimmed text with Ean13Validator
 * when save is pressed, and shows a saved or invalid dialog. A rejected code leaves the stored
 * value unchanged.
 */
package app.ean;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.polsat.stacjeneso.R;

import app.host.DrawerHost;
import app.util.AlertDialogs;
import app.util.Ean13Validator;
import app.util.Preferences;

/**
 * Entry of the customer's EAN-13 code (e.g. of a loyalty card). Only a code with the right check
 * digit is kept, under "ean_code".
 */
public class EanCodeFragment extends Fragment {
    /**
     * Kept in a field so that the OK button's listener can dismiss the dialog it belongs to.
     */
    private AlertDialog resultDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ean_code, container, false);
        EditText codeField = view.findViewById(R.id.ean_code_field);
        codeField.setText(Preferences.getString(requireContext(), "ean_code"));
        // The text is trimmed first, so leading or trailing spaces do not make a code invalid.
        view.findViewById(R.id.save_ean_code_button).setOnClickListener(v -> saveCode(codeField.getText().toString().trim()));
        return view;
    }

    private void saveCode(String code) {
        boolean valid = Ean13Validator.isValidEan13(code);
        if (valid) {
            Preferences.putString(requireContext(), "ean_code", code);
        }
        // One dialog serves both outcomes: valid picks both the title and the body string.
        resultDialog = AlertDialogs.createTwoButtonDialog(requireActivity(),
                getString(valid ? R.string.ean_code_saved_title : R.string.invalid_ean_code_title),
                getString(valid ? R.string.ean_code_saved_body : R.string.invalid_ean_code_body),
                getString(R.string.ok_text), v -> resultDialog.dismiss(), null, null);
        resultDialog.show();
    }

    @Override
    public void onStart() {
        // Runs on every start, so coming back to this screen restores the hidden back button and
        // its title.
        super.onStart();
        ((DrawerHost) requireActivity()).setBackButtonVisibility(View.GONE);
        ((DrawerHost) requireActivity()).setToolbarTitle(getString(R.string.ean_code_screen_title_text));
    }
}
