/*
 * Tablet container for the receipt history. Creating its view adds a new ReceiptHistoryFragment to
 * the master container and sets the host activity's toolbar and drawer. Destroying the view
 * removes the master and detail fragments, but only when both are found.
 */
package app.receipt;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.polsat.stacjeneso.R;

import app.host.DrawerHost;

/**
 * Tablet master-detail container for the receipt history.
 */
public class ReceiptMasterDetailFragment extends Fragment {

    private Activity activity;

    /**
     * Caches getActivity() for the DrawerHost calls in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_master_detail_tablet, container, false);
        // The fragment manager of this fragment's host, not a child manager.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            // commit() runs the add later, not during this call.
            transaction.add(R.id.master_fragment_container, new ReceiptHistoryFragment()).commit();
        }
        // The casts require the host activity to implement DrawerHost, otherwise
        // ClassCastException is thrown.
        if (activity != null) {
            ((DrawerHost) activity).setBackButtonVisibility(View.GONE);
            ((DrawerHost) activity).setToolbarTitle(getString(R.string.receipt_history_activity_title));
            ((DrawerHost) activity).setDrawerEnabled(true, true);
            ((DrawerHost) activity).setMenuItemChecked(1, true);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment master = fm.findFragmentById(R.id.master_fragment_container);
            Fragment detail = fm.findFragmentById(R.id.detail_fragment_container);
            if (detail != null && master != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                // onDestroyView can run after state is saved, where commit() would throw
                // IllegalStateException.
                transaction.remove(detail).remove(master).commitAllowingStateLoss();
            }
        }
    }
}
