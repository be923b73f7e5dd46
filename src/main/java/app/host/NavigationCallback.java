/*
 * Lets a screen ask its host to show a session-expired dialog or switch to another fragment.
 */
package app.host;

import androidx.fragment.app.Fragment;

public interface NavigationCallback {
    void showSessionExpiredDialog();
    void showFragment(Fragment targetFragment, String type);
}
