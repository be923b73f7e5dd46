/*
 * Inflates the about layout through data binding and fills its version text from the installed
 * package; each start hides the host's back button and sets the toolbar title.
 */
package app.about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.polsat.stacjeneso.R;

import app.host.DrawerHost;
import databinding.FragmentAboutBinding;

/**
 * Technical support page: the app version and whom to ask for help.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentAboutBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_about, container, false);
        try {
            // The text is the package's versionName formatted into about_version_text; flags 0 ask
            // getPackageInfo for no extra data.
            binding.setVersion(getString(R.string.about_version_text,
                    requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is checked, so it must be caught; in that case the binding
            // shows an empty version.
            binding.setVersion("");
        }
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((DrawerHost) requireActivity()).setBackButtonVisibility(View.GONE);
        ((DrawerHost) requireActivity()).setToolbarTitle(getString(R.string.about_screen_title_text));
    }
}
