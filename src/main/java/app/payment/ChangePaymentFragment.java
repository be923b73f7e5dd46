/*
 * Lets the user pick between fuel card and other payment, preselected from the stored
 * payment_type_value. Saving stores the choice locally first. For a logged-in user it then shows
 * the host's loading overlay and asks PaymentMethodApi to switch; the answer arrives in
 * onPaymentMethodUpdated, which hides the overlay and shows a result dialog. The host activity
 * must implement both LoadingOverlay and DrawerHost, since the fragment casts it to each.
 */
package app.payment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.polsat.stacjeneso.R;

import app.api.PaymentMethodApi;
import app.host.LoadingOverlay;
import app.host.DrawerHost;
import app.model.ChangePaymentMethodResponse;
import app.model.ErrorInfo;
import app.util.AlertDialogs;
import app.util.PaymentState;
import app.util.Preferences;

/**
 * Choice between paying with the fuel card and the other payment methods. The choice is stored as
 * payment_type_value; a logged-in user's session is then switched on the server too. When done
 * the screen leaves as with the back key.
 */
public class ChangePaymentFragment extends Fragment implements UpdatePaymentMethodCallback {
    private RadioGroup paymentTypeGroup;
    private AlertDialog resultDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_payment, container, false);
        paymentTypeGroup = view.findViewById(R.id.payment_type_group);
        // Only an exact OTHER_PAYMENT name selects other payment. Any other stored value selects
        // fuel card.
        paymentTypeGroup.check(Preferences.getString(requireContext(), "payment_type_value")
                .equals(PaymentState.PaymentType.OTHER_PAYMENT.name()) ? R.id.other_payment_button : R.id.fuel_card_payment_button);
        view.findViewById(R.id.save_payment_type_button).setOnClickListener(v -> savePaymentType());
        return view;
    }

    private void savePaymentType() {
        // Any checked id other than other_payment_button, including none, maps to fuel card.
        PaymentState.PaymentType type = paymentTypeGroup.getCheckedRadioButtonId() == R.id.other_payment_button
                ? PaymentState.PaymentType.OTHER_PAYMENT : PaymentState.PaymentType.FUEL_CARD_PAYMENT;
        // These are written before any server call, so the local choice stays even if that call
        // fails.
        Preferences.putBoolean(requireContext(), "payment_type_initialized", true);
        Preferences.putString(requireContext(), "payment_type_value", type.name());
        // A guest leaves at once. A logged-in user waits for onPaymentMethodUpdated.
        if (Preferences.getBoolean(requireContext(), "user_is_logged_in")) {
            ((LoadingOverlay) requireActivity()).showLoading();
            PaymentMethodApi.changePaymentMethod(requireContext(), this);
        } else {
            requireActivity().onBackPressed();
        }
    }

    /**
     * Reports whether the fragment is still attached to its activity.
     */
    @Override
    public boolean isActive() {
        return isAdded();
    }

    @Override
    public void onPaymentMethodUpdated(ChangePaymentMethodResponse response, ErrorInfo errorInfo) {
        ((LoadingOverlay) requireActivity()).hideLoading();
        // A null response marks failure and picks the failure title and text. requireActivity
        // throws if the fragment is already detached.
        resultDialog = AlertDialogs.createTwoButtonDialog(requireActivity(),
                getString(response != null ? R.string.payment_type_changed_title : R.string.server_error_title),
                getString(response != null ? R.string.payment_type_changed_body : R.string.payment_type_change_failed_body),
                getString(R.string.ok_text), v -> onResultOk(response != null), null, null);
        resultDialog.show();
    }

    private void onResultOk(boolean changed) {
        resultDialog.dismiss();
        // After a failure the screen stays open. After a success it leaves only if still attached.
        if (changed && isAdded()) {
            requireActivity().onBackPressed();
        }
    }

    @Override
    public void onStart() {
        // The back button is hidden and the title set again each time the screen starts.
        super.onStart();
        ((DrawerHost) requireActivity()).setBackButtonVisibility(View.GONE);
        ((DrawerHost) requireActivity()).setToolbarTitle(getString(R.string.change_payment_screen_title_text));
    }
}
