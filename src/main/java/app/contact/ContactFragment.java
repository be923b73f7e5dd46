/*
 * Shows a fixed contact layout and, on each start, hides the host's back button and sets the
 * toolbar title; the activity must implement DrawerHost.
 */
package app.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.polsat.stacjeneso.R;

import app.host.DrawerHost;

/**
 * The customer service's phone number and e-mail address; both open the phone or mail app.
 */
public class ContactFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((DrawerHost) requireActivity()).setBackButtonVisibility(View.GONE);
        ((DrawerHost) requireActivity()).setToolbarTitle(getString(R.string.contact_screen_title_text));
    }
}
