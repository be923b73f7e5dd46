/*
 * Expands the fragment's bottom sheet when run, so a marker click can post that expansion to a
 * Handler with a delay.
 */
package app.stationmap;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class ExpandSheetRunnable implements Runnable {
    final StationMapFragment fragment;
    ExpandSheetRunnable(StationMapFragment mapFragment) {
        fragment = mapFragment;
    }
    @Override public void run() {
        fragment.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
