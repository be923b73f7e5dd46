/*
 * The start, the device's part: runs the app from its launcher activity under
 * Robolectric as a phone would, follows the activities it starts, and does the user's steps:
 * type text into a view, click a view or a drawer menu item, back, read the screen, screenshot.
 * Views and menu items are named by their id (R.id names). Used by Start and by the tests.
 */
package start;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.navigation.NavigationView;
import com.zenvoto.mobile_terminal.activities.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.station.select.SelectStationFragment;
import app.stationmap.StationMapFragment;
import app.util.Preferences;

public class App {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> startIntents = new ArrayList<>();
    /** What the app asked another app to do (a link, a share chooser), oldest first. */
    public final List<Intent> elsewhere = new ArrayList<>();
    private int toastsSeen;
    private Bitmap frame;
    private static App last;

    /**
     * The phone as it is before the first start: it has a device id (ANDROID_ID), the login screen's
     * server URL setting points at serverUrl, and the user has allowed the app the phone's location (a
     * phone without Play services finds none).
     */
    public App(String serverUrl) {
        end();
        last = this;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-phone");
        Preferences.putString(app, "user_server_url", serverUrl);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The app's process ends (the phone turned off, or the end of a test): its activities are destroyed,
     * and the next start makes the stations screens' single instances anew.
     */
    public static void end() {
        if (last != null) {
            while (!last.stack.isEmpty()) last.close();
            last = null;
        }
        ReflectionHelpers.setStaticField(SelectStationFragment.class, "instance", null);
        ReflectionHelpers.setStaticField(StationMapFragment.class, "instance", null);
    }

    /** Taps the launcher icon: the app's process starts with the content providers its manifest declares. */
    public App start() {
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        return open(new Intent(app, SplashScreenActivity.class));
    }

    /** Starts an activity as the system would (a launcher icon, a link). */
    public App open(Intent intent) {
        launch(intent);
        settle();
        return this;
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Does one line of a steps file: type ID TEXT, click ID, choose ID TEXT, drag ID PART, finger [other], back, print, shot FILE. */
    public String step(String line) throws IOException {
        String[] words = line.trim().split("\\s+", 2);
        String[] idText = words.length > 1 ? words[1].split("\\s+", 2) : new String[]{""};
        switch (words[0]) {
            case "type": type(idText[0], idText.length > 1 ? idText[1] : ""); break;
            case "click": click(words[1]); break;
            case "choose": choose(idText[0], idText.length > 1 ? idText[1] : ""); break;
            case "drag": drag(idText[0], Float.parseFloat(idText[1])); break;
            case "finger": finger(!line.trim().endsWith("other")); break;
            case "back": back(); break;
            case "print": break;
            case "shot": shot(words[1]); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        return screen();
    }

    public App type(String id, String text) {
        think();
        ((EditText) view(id)).setText(text);
        settle();
        return this;
    }

    /** Clicks the shown view with this id (or else this text), or else the shown and enabled drawer menu item. */
    public App click(String id) {
        think();
        View view = find(id);
        while (view != null && !view.isClickable() && view.getParent() instanceof View
                && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();   // a finger reaches the ancestor that takes it
        if (view != null && view.getParent() instanceof AdapterView) {   // a row of a list
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), list.getItemIdAtPosition(list.getPositionForView(view)));
        } else if (view != null) {
            view.performClick();
        } else {
            NavigationView menuView = menuWith(id);
            if (menuView == null) throw new AssertionError("nothing to click named " + id + " on\n" + screen());
            menuView.getMenu().performIdentifierAction(idOf(id), 0);
        }
        settle();
        return this;
    }

    /** Picks the entry showing this text in the drop-down list (a spinner) with id ID. */
    public App choose(String id, String text) {
        think();
        AdapterView<?> list = (AdapterView<?>) view(id);
        for (int i = 0; i < list.getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                list.setSelection(i);
                settle();
                return this;
            }
        }
        throw new AssertionError("no entry " + text + " in " + id + " on\n" + screen());
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Drags a finger down (by > 0, from the top) or up (by < 0, from the bottom) the view with id ID,
     * by this part of its height, and lifts it: pulls a list to refresh it, or scrolls it on.
     */
    public App drag(String id, float by) {
        think();
        View view = view(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = by > 0 ? at[1] + 10 : at[1] + view.getHeight() - 10;
        long time = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x, y + i * by * view.getHeight() / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x, y + by * view.getHeight(), 0));
        // Robolectric runs a view's animation to its end without telling the view, as a phone's drawing
        // does (a list's refresh spinner asks for the refresh then): tell it.
        for (View moving : all(root, new ArrayList<>(), false)) {
            if (moving.getAnimation() != null) moving.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    reflector(ViewReflector.class, moving).onAnimationEnd();
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        settle();
        return this;
    }

    /**
     * Lays a finger on the sensor that the shown biometric prompt reads: one the phone knows (the
     * prompt succeeds), or else one it does not know (a failed match, the prompt stays).
     */
    public App finger(boolean known) {
        think();
        if (ShadowBiometricPrompt.getCurrentPrompt() == null) throw new AssertionError("no biometric prompt on\n" + screen());
        if (known) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.failCurrentSessionOnce();
        settle();
        return this;
    }

    @ForType(View.class)
    private interface ViewReflector {
        void onAnimationEnd();
    }

    /** Lets the app run, as the user waits, until it shows what is expected (a busy machine answers slowly). */
    public App until(int seconds, BooleanSupplier shown) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!shown.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("not shown in time on\n" + screen());
            settle();
        }
        return this;
    }

    /** Waits, as until does, for a text on the screen. */
    public App until(int seconds, String text) {
        return until(seconds, () -> screen().contains(text));
    }

    public App back() {
        think();
        Dialog dialog = topDialog();
        if (dialog != null) dialog.onBackPressed();
        else activity().onBackPressed();
        settle();
        return this;
    }

    /** A second passes before each action, as with a person at the phone. */
    private static void think() {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
    }

    /** The shown view with this id, in the top dialog or else in the activity. */
    public View view(String id) {
        View view = find(id);
        if (view == null) throw new AssertionError("no shown view " + id + " on\n" + screen());
        return view;
    }

    private View find(String id) {
        int viewId = idOf(id);
        for (View root : roots()) {
            for (View view : all(root, new ArrayList<>(), false)) {
                if (viewId != 0 ? view.getId() == viewId : view instanceof TextView && ((TextView) view).getText().toString().equals(id)) {
                    return view;
                }
            }
        }
        return null;
    }

    /** The id of this R.id name, or 0 (a number or text is no id name). */
    private int idOf(String name) {
        return name.matches("[A-Za-z_]\\w*") ? app.getResources().getIdentifier(name, "id", app.getPackageName()) : 0;
    }

    private NavigationView menuWith(String id) {
        int itemId = idOf(id);
        for (View view : all(activity().getWindow().getDecorView(), new ArrayList<>(), false)) {
            if (view instanceof NavigationView && itemId != 0) {
                MenuItem item = ((NavigationView) view).getMenu().findItem(itemId);
                if (item != null && item.isVisible() && item.isEnabled()) return (NavigationView) view;
            }
        }
        return null;
    }

    /** What the user sees: the activity, its texts and ids, drawer menus, the dialog on top and new toasts. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (activity() == null) return "(app closed)\n";
        out.append("== ").append(activity().getClass().getSimpleName()).append('\n');
        for (View root : roots()) {
            if (root != activity().getWindow().getDecorView()) out.append("-- dialog\n");
            List<View> views = all(root, new ArrayList<>(), true);
            for (View view : views) describe(view, out);
        }
        while (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen++;
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof NavigationView) {
            out.append("menu").append(name != null ? " " + name : "").append(':');
            for (int i = 0; i < ((NavigationView) view).getMenu().size(); i++) {
                MenuItem item = ((NavigationView) view).getMenu().getItem(i);
                if (item.isVisible()) {
                    out.append(" [").append(app.getResources().getResourceEntryName(item.getItemId()))
                            .append(item.isChecked() ? "*" : "").append("] ").append(item.getTitle());
                }
            }
            out.append('\n');
        } else if (view instanceof TextView && (name != null || ((TextView) view).getText().length() > 0)) {
            out.append(name != null ? name + ": " : "").append(((TextView) view).getText()).append('\n');
        } else if (name != null && view.isClickable()) {
            out.append('(').append(name).append(")\n");
        }
    }

    /** The shown views (only those on the screen when onScreen), and the drawer menus, shown or not. */
    private static List<View> all(View view, List<View> into, boolean onScreen) {
        if (view instanceof NavigationView) return add(into, view);
        if (view.isShown() && (!onScreen || view.getGlobalVisibleRect(new Rect()))) into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), into, onScreen);
        }
        return into;
    }

    private static List<View> add(List<View> into, View view) {
        into.add(view);
        return into;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = topDialog();
        if (dialog != null) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity().getWindow().getDecorView());
        return roots;
    }

    private static Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i);
        }
        return null;
    }

    /** Saves the screen, with the dialog on top, as a PNG file. */
    public App shot(String file) throws IOException {
        View decor = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            dialogView.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
            dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
            canvas.drawColor(0x88000000);
            canvas.translate(decor.getWidth() / 20f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return this;
    }

    /**
     * Lets the app run until the screen has been still for a while with no loading overlay: runs
     * the main looper with its clock, follows started and finished activities.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 20_000, stillSince = System.currentTimeMillis();
        String last = null;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(10));
            followActivities();
            if (activity() != null) draw(activity().getWindow().getDecorView());
            int seen = toastsSeen;   // the toasts are the step's output, printed once after it
            String now = activity() == null ? "" : screen().replaceAll("toast: .*\n", "") + loading();
            toastsSeen = Math.min(seen, ShadowToast.shownToastCount());
            if (!now.equals(last)) {
                last = now;
                stillSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stillSince > 400 && (!loading() || topDialog() != null)) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws a frame of the screen, as the display would: scrolls and pager swipes move on as frames are drawn. */
    private void draw(View decor) {
        if (decor.getWidth() == 0) return;
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
            frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // at the time it is shown, so a view's animation (a screen sliding in) moves on with the frames
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        decor.draw(new Canvas(frame));
    }

    private boolean loading() {
        Activity activity = activity();
        return activity != null && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    private void followActivities() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {   // a link to open elsewhere, a share chooser
                elsewhere.add(next);
                continue;
            }
            boolean clearTask = (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            while (!stack.isEmpty() && (clearTask || activity().isFinishing())) close();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
            launch(next);
        }
        while (!stack.isEmpty() && activity().isFinishing()) {
            Activity finished = activity();
            Intent startIntent = close();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart();
                try {
                    shadowOf(activity()).receiveResult(startIntent, shadowOf(finished).getResultCode(),
                            shadowOf(finished).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without asking for a result
                }
                stack.get(stack.size() - 1).resume();
            }
        }
    }

    private void launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            startIntents.add(intent);
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the top activity (resumed) or one below it (stopped); returns the intent that started it. */
    private Intent close() {
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        if (top.get().isResumed()) top.pause();
        if (((LifecycleOwner) top.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) top.stop();
        top.destroy();
        return startIntents.remove(startIntents.size() - 1);
    }
}
