/*
 * Binds two switches to pairs of biometric preference keys, one pair for login and one for the
 * PIN. Both switches are disabled when the device cannot authenticate biometrically, yet they
 * still show their stored state. Every toggle writes the new enabled value and sets the matching
 * checked key to true.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.polsat.stacjeneso.R;

import app.host.DrawerHost;
import app.util.BiometricAvailability;
import app.util.Preferences;

/**
 * Turns biometric login and the biometric PIN on or off. A choice made here counts as answered, so
 * the login and PIN screens do not ask again.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Availability is checked once, when the view is created, and the result applies to both
        // switches.
        boolean available = BiometricAvailability.canAuthenticate(requireContext());
        bindSwitch(view.findViewById(R.id.biometrics_login_switch), available,
                "login_biometrics_auth_enabled", "login_biometrics_authorization_checked");
        bindSwitch(view.findViewById(R.id.biometrics_pin_switch), available,
                "pin_biometrics_auth_enabled", "pin_biometrics_auth_checked");
        return view;
    }

    private void bindSwitch(CompoundButton button, boolean available, String enabledKey, String checkedKey) {
        // A disabled switch still shows the stored value, so the user can see the current setting
        // even when it cannot be changed.
        button.setEnabled(available);
        // The checked state is set before the listener is attached, so restoring it neither writes
        // preferences nor marks the question as answered.
        button.setChecked(Preferences.getBoolean(requireContext(), enabledKey));
        button.setOnCheckedChangeListener((view, isChecked) -> {
            Preferences.putBoolean(requireContext(), enabledKey, isChecked);
            // The checked key is set to true on any change, whether the switch is turned on or
            // off.
            Preferences.putBoolean(requireContext(), checkedKey, true);
        });
    }

    @Override
    public void onStart() {
        // The casts below require the host activity to implement DrawerHost; any other host throws
        // a ClassCastException here.
        super.onStart();
        ((DrawerHost) requireActivity()).setBackButtonVisibility(View.GONE);
        ((DrawerHost) requireActivity()).setToolbarTitle(getString(R.string.settings_screen_title_text));
    }
}
