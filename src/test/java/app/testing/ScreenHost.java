package app.testing;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.polsat.stacjeneso.R;

import java.util.ArrayList;
import java.util.List;

import app.host.ConfirmationCallback;
import app.host.FormListener;
import app.host.NavigationCallback;

/**
 * Test host for one screen in its content container: the host callbacks the app's main activity
 * offers, each call recorded as its name and first argument.
 */
public class ScreenHost extends AppCompatActivity implements FormListener, NavigationCallback, ConfirmationCallback {
    public final List<String> calls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.content);
        setContentView(content);
    }

    @Override public void onStepChanged(int step, boolean isSkipped) { calls.add("onStepChanged " + step); }
    @Override public void onPageSelected(int position) { calls.add("onPageSelected " + position); }
    @Override public void onError(String message) { calls.add("onError " + message); }
    @Override public void onRetry() { calls.add("onRetry"); }
    @Override public void onToggled(boolean isChecked, boolean on) { calls.add("onToggled " + isChecked); }
    @Override public void onVisibilityChanged(boolean isVisible) { calls.add("onVisibilityChanged " + isVisible); }
    @Override public void onBack() { calls.add("onBack"); }
    @Override public void onConfirm() { calls.add("onConfirm"); }
    @Override public void onCancel() { calls.add("onCancel"); }

    @Override public void showFragment(Fragment targetFragment, String type) { calls.add("showFragment " + type); }
}
